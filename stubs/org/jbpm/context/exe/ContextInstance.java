// Stand-in for the process engine's context instance: the variables of one process instance, kept
// in memory in the order they were created.
package org.jbpm.context.exe;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jbpm.context.exe.variableinstances.StringInstance;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;

public class ContextInstance {
	private final ProcessInstance processInstance;
	private final Map<String, VariableInstance> variableInstances = new LinkedHashMap<>();

	public ContextInstance(ProcessInstance processInstance) {
		this.processInstance = processInstance;
	}

	public ProcessInstance getProcessInstance() {
		return processInstance;
	}

	/** Creates the variable, replacing one of the same name, and returns its instance. */
	public VariableInstance createVariable(String name, Object value, Token token) {
		VariableInstance instance = value instanceof String ? new StringInstance(name, (String) value) : new VariableInstance(name, value);
		variableInstances.put(name, instance);
		return instance;
	}

	public VariableInstance createVariable(String name, Object value) {
		return createVariable(name, value, processInstance.getRootToken());
	}

	public void setVariable(String name, Object value) {
		VariableInstance instance = variableInstances.get(name);
		if (instance == null) {
			createVariable(name, value);
		} else {
			instance.setValue(value);
		}
	}

	public Object getVariable(String name) {
		VariableInstance instance = variableInstances.get(name);
		return instance == null ? null : instance.getValue();
	}

	public Map<String, Object> getVariables() {
		Map<String, Object> variables = new LinkedHashMap<>();
		variableInstances.forEach((name, instance) -> variables.put(name, instance.getValue()));
		return variables;
	}

	public Map<String, VariableInstance> getVariableInstances() {
		return variableInstances;
	}
}
