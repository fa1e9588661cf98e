/*
 * Sets the date of every milestone node instance in the current process whose name matches a
 * configured name. The name, date text and date pattern are read from fields after
 * process-variable replacement. The date text is parsed before any node is touched, so a parse
 * failure throws out of execute with nothing changed. Each match is merged through the generic
 * entity manager. A critical-path recalculation runs afterwards only if the flag is set and at
 * least one milestone matched.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.base.beans.GenericEntityManager;
import com.solsarel.bpm.beans.NodeManager;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.VariablesHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.naming.Context;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.jpdl.exe.MilestoneInstance;

public class SetMilestoneDateByVariable implements ActionHandler {

	private static final long serialVersionUID = -2952602435800673430L;
	
	private String mileStoneName = "";
	private String mileStoneDate = "";
	/**
	 * A SimpleDateFormat pattern that must fit the resolved date text, such as "dd.MM.yyyy" for
	 * day.month.year input.
	 */
	private String mileStoneDateFormat = "";
	
	private boolean callCPMCalculation = false;

	@Override
	public void execute(ExecutionContext executionContext) throws Exception {
		boolean changed = false;
		Context jndiContext = JNDIHelper.getJNDIContext(executionContext);
		ProcessInstanceManager processInstanceManager = (ProcessInstanceManager) JNDIHelper.getJNDIObject(ProcessInstanceManager.class, jndiContext);
		NodeManager nodeManager = (NodeManager) JNDIHelper.getJNDIObject(NodeManager.class, jndiContext);
		GenericEntityManager genManager = (GenericEntityManager) JNDIHelper.getJNDIObject(GenericEntityManager.class, jndiContext);
  
		List<NodeInstance> nodeList = nodeManager.findNodeInstancesByProcessInstanceID(executionContext.getProcessInstance().getId());
		
		Map<String, String> variablesMap = VariablesHelper.fillVariablesMap(executionContext);
		String mileStoneDateResolved = VariablesHelper.replaceVariablesFromProperties(mileStoneDate, variablesMap, executionContext);
		String mileStoneNameResolved = VariablesHelper.replaceVariablesFromProperties(mileStoneName, variablesMap, executionContext);
		String mileStoneDateFormatResolved = VariablesHelper.replaceVariablesFromProperties(mileStoneDateFormat, variablesMap, executionContext);
		
		SimpleDateFormat sdf = new SimpleDateFormat(mileStoneDateFormatResolved);
		Date date = sdf.parse(mileStoneDateResolved);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		for (NodeInstance inst : nodeList) {
			if (inst instanceof MilestoneInstance) {
				// Matching is exact and case-sensitive; all matching milestones receive the same
				// Calendar instance.
				if (inst.getName().equals(mileStoneNameResolved)) {
					changed = true;
					((MilestoneInstance) inst).setMilestoneDate(cal);
					genManager.merge(inst);
				}
			}
		}
		if (changed && callCPMCalculation)
		{
			processInstanceManager.calculateCPM(executionContext.getProcessInstance().getId());
		}
	}

}
