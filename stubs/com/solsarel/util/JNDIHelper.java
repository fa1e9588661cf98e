// Stand-in for the platform's JNDI lookups: it hands out the one instance of each manager and the
// entity manager, which records what is persisted.
package com.solsarel.util;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.jbpm.graph.exe.ExecutionContext;

import jakarta.persistence.EntityManager;

public class JNDIHelper {
	private static final Map<Class<?>, Object> managers = new HashMap<>();
	private static final List<Object> persisted = new ArrayList<>();
	private static final EntityManager entityManager = (EntityManager) Proxy.newProxyInstance(
			EntityManager.class.getClassLoader(), new Class<?>[] { EntityManager.class }, (proxy, method, args) -> {
				if (!method.getName().equals("persist")) {
					throw new UnsupportedOperationException(method.getName());
				}
				persisted.add(args[0]);
				return null;
			});

	public static Context getJNDIContext(ExecutionContext executionContext) throws NamingException {
		return new InitialContext();
	}

	public static Object getJNDIObject(Class<?> type, Context context) throws NamingException {
		return getManager(type);
	}

	public static EntityManager getEntityManager() {
		return entityManager;
	}

	/** The one instance of the manager class, created on first use. */
	@SuppressWarnings("unchecked")
	public static synchronized <T> T getManager(Class<T> type) {
		return (T) managers.computeIfAbsent(type, t -> {
			try {
				return t.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("No manager " + t.getName(), e);
			}
		});
	}

	public static List<Object> getPersisted() {
		return persisted;
	}

	/** Forgets every manager and record, as a new start of the platform would. */
	public static synchronized void reset() {
		managers.clear();
		persisted.clear();
	}
}
