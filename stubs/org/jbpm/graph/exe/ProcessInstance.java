// Stand-in for the platform's process instance: variables, a folder of documents, node instances,
// its main process and sub processes, and the platform's search index of its variables.
package org.jbpm.graph.exe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ProcessDefinition;

import com.solsarel.base.entities.Folder;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.identity.entities.Client;

public class ProcessInstance {
	private final long id;
	private final String name;
	private final ProcessDefinition processDefinition;
	private final Client client;
	private final ContextInstance contextInstance = new ContextInstance(this);
	private final Token rootToken = new Token(this);
	private final Folder parentFolder;
	private final List<NodeInstance> nodeInstances = new ArrayList<>();
	private final List<ProcessInstance> subProcessInstances = new ArrayList<>();
	private final Map<String, String> variableIndex = new TreeMap<>();
	private ProcessInstance mainProcess;

	public ProcessInstance(long id, String name, ProcessDefinition processDefinition, Client client) {
		this.id = id;
		this.name = name;
		this.processDefinition = processDefinition;
		this.client = client;
		this.parentFolder = new Folder(name);
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ProcessDefinition getProcessDefinition() {
		return processDefinition;
	}

	public Client getClient() {
		return client;
	}

	public ContextInstance getContextInstance() {
		return contextInstance;
	}

	public Token getRootToken() {
		return rootToken;
	}

	public Folder getParentFolder() {
		return parentFolder;
	}

	/** SharePoint is an outside service: the instance has no folder there. */
	public String getSharepointOnlineRootFolderId() {
		return null;
	}

	public List<NodeInstance> getNodeInstances() {
		return nodeInstances;
	}

	public List<ProcessInstance> getSubProcessInstances() {
		return subProcessInstances;
	}

	public ProcessInstance getMainProcess() {
		return mainProcess;
	}

	public void addSubProcessInstance(ProcessInstance subProcess) {
		subProcess.mainProcess = this;
		subProcessInstances.add(subProcess);
	}

	public Map<String, String> getVariableIndex() {
		return variableIndex;
	}
}
