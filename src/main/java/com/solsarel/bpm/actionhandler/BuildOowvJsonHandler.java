/*
 * Builds a JSON string from a template and stores it as a string variable on the root token, then
 * updates the variable index. First, a template that starts with "$" may be swapped for a node
 * variable or an "EXT." configuration property named by its first ${...}. Next,
 * $${key,iterator,template$} repeat blocks are expanded recursively by replaceBlocksRec,
 * findBlockIndex and computeBlock. The remaining placeholders are then substituted, decimal commas
 * are turned into points and empty properties are stripped. computeBlock writes iterator values
 * into the shared variable map, so those entries are still present when the later substitutions
 * run.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.beans.impl.SystemManagerImpl;
import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.User;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.VariablesHelper;

import jakarta.persistence.EntityManager;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.context.exe.variableinstances.StringInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;

public class BuildOowvJsonHandler implements ActionHandler {
	private static final long serialVersionUID = -6440044192923749259L;
	private final static Log logger = LogFactory.getLog(BuildOowvJsonHandler.class);
	private String outputVariable;
	private String jsonTemplate;

	@Override
	public void execute(ExecutionContext executionContext) throws Exception {

		ProcessInstance processInstance = executionContext.getProcessInstance();
		ContextInstance context = processInstance.getContextInstance();
		Token token = executionContext.getToken();
		Map<String, String> map = VariablesHelper
				.fillVariablesMap(executionContext.getNodeInstance());

		Context jndiContext = JNDIHelper
				.getJNDIContext(executionContext);
		IdentityManager identityManager;

		// If the JNDI lookup fails, this stays null and null is still recorded as the user in
		// charge of the change.
		User engineUser = null;
		try {
			identityManager = (IdentityManager) JNDIHelper.getJNDIObject(
					IdentityManager.class, jndiContext);
			engineUser = identityManager
					.getUserByName(SystemManagerImpl.DEFAULT_ENGINE_USER);
		} catch (NamingException e) {
			e.printStackTrace();
		}

		
		String renderedJsonTemplate ="";
		// Only the first ${...} is looked at. group(0) includes the braces, matching how keys are
		// stored in the map, for example "${i}" from computeBlock. A template that opens with a
		// $${ block usually matches neither branch and is kept unchanged.
		if(jsonTemplate.startsWith("$")){
			// try to find variables in text
			Pattern pat = Pattern.compile("\\$\\{([^\\}]+)\\}");
			Matcher m = pat.matcher(jsonTemplate);
			if(m.find()){
				if(map.containsKey(m.group(0))){
					renderedJsonTemplate = map.get(m.group(0));
					logger.info("token: "+m.group(1)+" gave result: "+renderedJsonTemplate);
				} else if(m.group(1).toUpperCase().startsWith("EXT.")){
					
					// The property is resolved using the property name, the process definition
					// name and the client name, in that order.
					renderedJsonTemplate = DefaultConfiguration.getPropertyValueByPath(new String[] { 
							m.group(1),
							context.getProcessInstance().getProcessDefinition().getName(),
							context.getProcessInstance().getClient().getName()
						});
					logger.info("property: "+m.group(1)+" gave result: "+renderedJsonTemplate); 
				} else {
					// neither a variable nor a setting: the text is the template itself
					renderedJsonTemplate= jsonTemplate;
				}
			} else {
				logger.info("Failed to match anything in "+jsonTemplate);
				renderedJsonTemplate= jsonTemplate;
			}
		} else {
			renderedJsonTemplate= jsonTemplate;
		}
		logger.info("rendered: "+renderedJsonTemplate+" from: " +jsonTemplate);

		// Blocks are expanded before general substitution so that each copy of a block body sees
		// its own iterator value during the inner replacement.
		String output = replaceBlocksRec(renderedJsonTemplate, executionContext, map, context);

		// render the other variables now
		output = VariablesHelper.replaceVariablesFromProperties(output, context, map, true);

		// replace , decimal separator with . in a number that stands as a property's value; numbers
		// in lists and digits in text keep their commas
		final Pattern pattern = Pattern.compile("(:\\s*-?\\d+),(\\d+)(?=\\s*[,}])");
		// Example: ` "sum": 12,50}` becomes ` "sum": 12.50}`. A number must follow a colon and be
		// followed by a comma or "}", so `[1,2]` is left unchanged.
		output = pattern.matcher(output).replaceAll("$1.$2");

		// remove empty properties
		Pattern pattern2 = Pattern
				.compile("(?:\"[^\"]+\"\\s*:\\s*\"\"\\s*,)|(?:,\\s*\"[^\"]+\"\\s*:\\s*\"\"\\s*)|(?:\"[^\"]+\"\\s*:\\s*,)");
		// The three alternatives remove `"a":"",` when a property is followed by a comma,
		// `,"a":""` when it is last, and `"a": ,` when a substitution left no value. For example,
		// `{"a":"", "b":1}` becomes `{ "b":1}`.
		output = pattern2.matcher(output).replaceAll("");

logger.info("output: "+output);

		// save json result to output variable
		try {
			// Creating the variable on the root token makes it visible to the whole process. The
			// cast relies on a String value being stored as a StringInstance.
			StringInstance processVariable = (StringInstance)processInstance.getContextInstance()
			.createVariable(outputVariable, output,
					token.getProcessInstance().getRootToken());

			processVariable.setUserInChargeOfChange(engineUser);

		} catch (GenericException e) {
        	e.addParameter("handler", this.getClass().getSimpleName());
        	e.addParameter("nodeName", executionContext.getNodeInstance().getName());

            throw e;
		}

		EntityManager entityManager = JNDIHelper.getEntityManager();
		EntityHelper.updateVariableIndex(outputVariable, output,
				processInstance, entityManager);

	}

	/**
	 * Expands the first $${ block, then recurses on the text after its closing "$}" to handle
	 * later blocks at the same level; nested blocks are expanded when computeBlock calls back into
	 * this method. Example: "a$${list,i,X$}b" gives "a" + computeBlock("list","i","X") + "b". The
	 * key and iterator parts cannot contain commas, but the body can, since it runs from the
	 * second comma onward.
	 */
	private String replaceBlocksRec(String template,
			ExecutionContext executionContext, Map<String, String> map,
			ContextInstance context) {
		int index = template.indexOf("$${");
		if (index > -1) {
			int closeIndex = findBlockIndex(template);
			String block = template.substring(index + 3, closeIndex);
			int comma1 = block.indexOf(',');
			int comma2 = block.indexOf(',', comma1 + 1);
			String keyVar = block.substring(0, comma1);
			String iterator = block.substring(comma1 + 1, comma2);
			String recTemplate = block.substring(comma2 + 1);
			return template.substring(0, index)
					+ computeBlock(keyVar, iterator, recTemplate,
							executionContext, map, context)
					+ replaceBlocksRec(template.substring(closeIndex + 2),
							executionContext, map, context);
		}
		return template;
	}

	/**
	 * Tracks nesting depth to find the "$}" that closes the first "$${". Example: in
	 * "$${a,i,$${b,j,X$}$}", the inner open at 7 raises the depth to 2, the close at 15 lowers it
	 * to 1, and the close at 17 lowers it to 0, so 17 is returned.
	 */
	private int findBlockIndex(String searchedString) {
		int counter = 1;
		int index = searchedString.indexOf("$${") + 3;
		int closeIndex = 0;
		while (counter > 0) {
			int openIndex = searchedString.indexOf("$${", index);
			closeIndex = searchedString.indexOf("$}", index);
			if (openIndex >= 0 && openIndex <= closeIndex) {
				index = openIndex + 3;
				counter++;
			} else {
				index = closeIndex + 2;
				counter--;
			}
		}
		return closeIndex;

	}

	/**
	 * Repeats the body once for each existing variable "<key>[0]", "<key>[1]", and so on, stopping
	 * at the first one that is missing or empty. The key is re-resolved on every pass, so it may
	 * refer to an outer iterator. Example: if list[0] and list[1] exist and list[2] does not, two
	 * expanded copies are joined by a comma. With no items, the result is "".
	 */
	private String computeBlock(String jsonValue, String iterator,
			String jsonTemplate, ExecutionContext executionContext,
			Map<String, String> map, ContextInstance context) {
		int i = 0;
		StringBuilder sb = new StringBuilder();
		Object item = executionContext.getVariable(VariablesHelper
				.replaceVariablesFromProperties(jsonValue, context, map, true)
				+ "[" + i + "]");
		while (item != null && !StringUtils.isEmpty(item.toString())) {
			// Both ${iterator} (0-based) and ${iterator+1} (1-based) are set in the caller's map
			// and left there after the loop, holding the last index.
			map.put("${" + iterator + "}", Integer.toString(i));
			map.put("${" + iterator + "+1" + "}", Integer.toString(i + 1));
			String replacedBlocks = replaceBlocksRec(jsonTemplate,
					executionContext, map, context);
			sb.append(
					VariablesHelper.replaceVariablesFromProperties(
							replacedBlocks, context, map, true)).append(',');
			i++;
			item = executionContext.getVariable(VariablesHelper
					.replaceVariablesFromProperties(jsonValue, context, map,
							true) + "[" + i + "]");
		}
		// Removes the trailing comma added after the last copy; when no copies were made there is
		// no comma to remove.
		if (i > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}

}
