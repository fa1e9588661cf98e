// Stand-in for the platform's process instance manager: the process instances in memory with their
// main and sub processes. calculateCPM is the platform's scheduler and is not rebuilt: this plain
// stand-in only records the request.
package com.solsarel.bpm.beans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jbpm.graph.exe.ProcessInstance;

public class ProcessInstanceManager {
	private final Map<Long, ProcessInstance> processInstances = new HashMap<>();
	private final List<Long> cpmRequests = new ArrayList<>();

	public void register(ProcessInstance processInstance) {
		processInstances.put(processInstance.getId(), processInstance);
	}

	public ProcessInstance findProcessInstance(long id) {
		return processInstances.get(id);
	}

	public ProcessInstance findMainProcess(long id) {
		return findProcessInstance(id).getMainProcess();
	}

	public List<ProcessInstance> getSubProcessInstances(ProcessInstance processInstance) {
		return processInstance.getSubProcessInstances();
	}

	public void calculateCPM(long id) {
		cpmRequests.add(id);
	}

	public List<Long> getCpmRequests() {
		return cpmRequests;
	}
}
