// Stand-in for the platform's node instance: a node of a running process instance.
package com.solsarel.bpm.entities;

import org.jbpm.graph.exe.ProcessInstance;

public class NodeInstance {
	private final String name;
	private final ProcessInstance processInstance;

	public NodeInstance(String name, ProcessInstance processInstance) {
		this.name = name;
		this.processInstance = processInstance;
	}

	public String getName() {
		return name;
	}

	public ProcessInstance getProcessInstance() {
		return processInstance;
	}
}
