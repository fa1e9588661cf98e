// Stand-in for the platform's lookup of managers through the session bean an action runs in.
package com.solsarel.util;

import jakarta.persistence.EntityManager;

public class SessionBeanHelper {
	public static Object getManagerBean(Object sessionBean, Class<?> type) {
		return type == EntityManager.class ? JNDIHelper.getEntityManager() : JNDIHelper.getManager(type);
	}
}
