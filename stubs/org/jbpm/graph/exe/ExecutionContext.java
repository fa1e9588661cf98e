// Stand-in for the process engine's execution context: what an action handler sees of the running
// process instance. Variables are those of the token's process instance.
package org.jbpm.graph.exe;

import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.Action;

import com.solsarel.bpm.entities.NodeInstance;

public class ExecutionContext {
	private final Token token;
	private final NodeInstance nodeInstance;
	private final Action action;
	private final JbpmContext jbpmContext = new JbpmContext();

	public ExecutionContext(Token token, NodeInstance nodeInstance, Action action) {
		this.token = token;
		this.nodeInstance = nodeInstance;
		this.action = action;
	}

	public Token getToken() {
		return token;
	}

	public ProcessInstance getProcessInstance() {
		return token.getProcessInstance();
	}

	public ContextInstance getContextInstance() {
		return getProcessInstance().getContextInstance();
	}

	public NodeInstance getNodeInstance() {
		return nodeInstance;
	}

	public Action getAction() {
		return action;
	}

	public JbpmContext getJbpmContext() {
		return jbpmContext;
	}

	public Object getVariable(String name) {
		return getContextInstance().getVariable(name);
	}

	public void setVariable(String name, Object value) {
		getContextInstance().setVariable(name, value);
	}
}
