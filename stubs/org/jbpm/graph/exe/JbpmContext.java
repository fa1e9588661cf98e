// Stand-in for the process engine's context; it hands out the session bean the action runs in.
package org.jbpm.graph.exe;

public class JbpmContext {
	public Object getCurrentSessionBean() {
		return this;
	}
}
