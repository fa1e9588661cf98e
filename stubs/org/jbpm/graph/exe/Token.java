// Stand-in for the process engine's token: the path of execution inside a process instance.
package org.jbpm.graph.exe;

public class Token {
	private final ProcessInstance processInstance;

	public Token(ProcessInstance processInstance) {
		this.processInstance = processInstance;
	}

	public ProcessInstance getProcessInstance() {
		return processInstance;
	}
}
