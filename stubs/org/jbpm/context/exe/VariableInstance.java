// Stand-in for the process engine's variable instance: a named value and who changed it last.
package org.jbpm.context.exe;

import com.solsarel.identity.entities.User;

public class VariableInstance {
	private final String name;
	private Object value;
	private User userInChargeOfChange;

	public VariableInstance(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public User getUserInChargeOfChange() {
		return userInChargeOfChange;
	}

	public void setUserInChargeOfChange(User userInChargeOfChange) {
		this.userInChargeOfChange = userInChargeOfChange;
	}
}
