// Stand-in for the platform's variable helper: maps of process variables and the filling of
// ${name} placeholders from such a map, the process variables and the EXT. settings.
package com.solsarel.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;

import com.solsarel.DefaultConfiguration;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.identity.entities.Client;

public class VariablesHelper {
	/** A placeholder that holds no other: the innermost ones are filled first. */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^${}]*)\\}");

	/** A new map with every variable of the process instance under "${name}", as a String. */
	public static Map<String, String> fillVariablesMap(ProcessInstance processInstance) {
		Map<String, String> map = new HashMap<>();
		processInstance.getContextInstance().getVariables().forEach((name, value) -> map.put("${" + name + "}", Objects.toString(value, "")));
		return map;
	}

	public static Map<String, String> fillVariablesMap(NodeInstance nodeInstance) {
		return fillVariablesMap(nodeInstance.getProcessInstance());
	}

	public static Map<String, String> fillVariablesMap(ExecutionContext executionContext) {
		return fillVariablesMap(executionContext.getProcessInstance());
	}

	public static Map<String, String> fillVariablesMap(Token token) {
		return fillVariablesMap(token.getProcessInstance());
	}

	public static String replaceVariablesFromProperties(String text, ContextInstance contextInstance, Map<String, String> map) {
		return replaceVariablesFromProperties(text, contextInstance, map, null, true);
	}

	public static String replaceVariablesFromProperties(String text, ContextInstance contextInstance, Map<String, String> map, boolean removeUnresolved) {
		return replaceVariablesFromProperties(text, contextInstance, map, null, removeUnresolved);
	}

	public static String replaceVariablesFromProperties(String text, Map<String, String> map, ContextInstance contextInstance, boolean removeUnresolved) {
		return replaceVariablesFromProperties(text, contextInstance, map, null, removeUnresolved);
	}

	public static String replaceVariablesFromProperties(String text, Map<String, String> map, ExecutionContext executionContext) {
		return replaceVariablesFromProperties(text, executionContext.getContextInstance(), map, null, true);
	}

	public static String replaceVariablesFromProperties(String text, Client client) {
		return replaceVariablesFromProperties(text, null, null, client, true);
	}

	/**
	 * Fills each ${name} from the map's "${name}", else the process variable name, else, for names
	 * starting with EXT., the setting (under the client's path where a client is known), again and
	 * again so that ${a[${i}]} works. Unresolved placeholders become empty when removeUnresolved.
	 */
	public static String replaceVariablesFromProperties(String text, ContextInstance contextInstance, Map<String, String> map, Client client,
			boolean removeUnresolved) {
		if (text == null) {
			return null;
		}
		if (client == null && contextInstance != null) {
			client = contextInstance.getProcessInstance().getClient();
		}
		String previous;
		do {
			previous = text;
			Matcher matcher = PLACEHOLDER.matcher(text);
			StringBuilder result = new StringBuilder();
			while (matcher.find()) {
				String value = resolve(matcher.group(1), contextInstance, map, client);
				if (value == null) {
					value = removeUnresolved ? "" : matcher.group();
				}
				matcher.appendReplacement(result, Matcher.quoteReplacement(value));
			}
			matcher.appendTail(result);
			text = result.toString();
		} while (!text.equals(previous));
		return text;
	}

	private static String resolve(String name, ContextInstance contextInstance, Map<String, String> map, Client client) {
		if (map != null && map.containsKey("${" + name + "}")) {
			return map.get("${" + name + "}");
		}
		if (contextInstance != null && contextInstance.getVariable(name) != null) {
			return contextInstance.getVariable(name).toString();
		}
		if (name.toUpperCase().startsWith("EXT.")) {
			String value = client == null ? null : DefaultConfiguration.getPropertyValueByPath(new String[] { name, client.getName() });
			return value != null ? value : DefaultConfiguration.getPropertyValue(name);
		}
		return null;
	}
}
