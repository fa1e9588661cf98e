// Stand-in for the process engine's process definition; only its name is used.
package org.jbpm.graph.def;

public class ProcessDefinition {
	private final String name;

	public ProcessDefinition(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
