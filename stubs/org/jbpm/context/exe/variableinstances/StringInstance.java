// Stand-in for the process engine's variable instance of a String value.
package org.jbpm.context.exe.variableinstances;

import org.jbpm.context.exe.VariableInstance;

public class StringInstance extends VariableInstance {
	public StringInstance(String name, String value) {
		super(name, value);
	}
}
