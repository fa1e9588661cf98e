// Stand-in for the process engine's action handler interface (the BPM platform is the host).
package org.jbpm.graph.def;

import java.io.Serializable;

import org.jbpm.graph.exe.ExecutionContext;

public interface ActionHandler extends Serializable {
	void execute(ExecutionContext executionContext) throws Exception;
}
