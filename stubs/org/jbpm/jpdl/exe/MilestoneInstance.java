// Stand-in for the platform's milestone: a node instance that carries a date.
package org.jbpm.jpdl.exe;

import java.util.Calendar;

import org.jbpm.graph.exe.ProcessInstance;

import com.solsarel.bpm.entities.NodeInstance;

public class MilestoneInstance extends NodeInstance {
	private Calendar milestoneDate;

	public MilestoneInstance(String name, ProcessInstance processInstance) {
		super(name, processInstance);
	}

	public Calendar getMilestoneDate() {
		return milestoneDate;
	}

	public void setMilestoneDate(Calendar milestoneDate) {
		this.milestoneDate = milestoneDate;
	}
}
