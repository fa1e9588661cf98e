// Stand-in for the platform's node manager: node instances of the process instances in memory.
package com.solsarel.bpm.beans;

import java.util.List;

import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.util.JNDIHelper;

public class NodeManager {
	public List<NodeInstance> findNodeInstancesByProcessInstanceID(long id) {
		return JNDIHelper.getManager(ProcessInstanceManager.class).findProcessInstance(id).getNodeInstances();
	}
}
