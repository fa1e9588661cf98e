// Stand-in for the process engine's action: the <action name="…"> element of a process definition.
package org.jbpm.graph.def;

public class Action {
	private final String name;

	public Action(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
