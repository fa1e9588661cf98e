// Stand-in for the platform's search index of process variables, kept on each process instance.
package com.solsarel.util;

import org.jbpm.graph.exe.ProcessInstance;

import jakarta.persistence.EntityManager;

public class EntityHelper {
	public static void updateVariableIndex(String name, String value, ProcessInstance processInstance, EntityManager entityManager) {
		processInstance.getVariableIndex().put(name, value);
	}
}
