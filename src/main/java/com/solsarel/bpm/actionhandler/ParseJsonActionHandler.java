/*
 * Extracts values from JSON text with Jayway JsonPath and stores each one as a string process
 * variable on the root token, updating the variable index through setVariable. jsonPath, after
 * substitution, is a JSON array of entries with a "path" (written without the leading "$."), a
 * "resultVariable" and an optional "depth". In single mode each entry stores one value. In multi
 * mode list results are stored as var[0], var[1] and so on, or as var[j][k] when depth is set.
 * Entries are processed in order, so values stored before a failing entry remain stored.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.base.beans.impl.SystemManagerImpl;
import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.User;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.VariablesHelper;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;

import jakarta.persistence.EntityManager;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.context.exe.variableinstances.StringInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;
import org.json.JSONArray;
import org.json.JSONObject;

public class ParseJsonActionHandler implements ActionHandler {

	private static final long serialVersionUID = 1L;

	private final static Log logger = LogFactory
			.getLog(ParseJsonActionHandler.class);


	private String jsonText;
	private String jsonPath;

	// default values

	private String throwException = "true";
	private String saveMultiVariable = "false";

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

		User engineUser = null;
		try {
			identityManager = (IdentityManager) JNDIHelper.getJNDIObject(
					IdentityManager.class, jndiContext);
			engineUser = identityManager
					.getUserByName(SystemManagerImpl.DEFAULT_ENGINE_USER);
		} catch (NamingException e) {
			e.printStackTrace();
		}

		EntityManager entityManager = JNDIHelper.getEntityManager();

		// render input text
		String renderedJsonText = VariablesHelper
				.replaceVariablesFromProperties(jsonText, context, map, true);
		String renderedJsonPath = VariablesHelper
				.replaceVariablesFromProperties(jsonPath, context, map, true);

		// Example: [{"path":"order.id","resultVariable":"orderId"}] reads "$.order.id" into
		// orderId.
		JSONArray jsonPaths = new JSONArray(renderedJsonPath);

		// The JSON text is parsed once and reused for every path.
		Object text = Configuration.defaultConfiguration().jsonProvider()
				.parse(renderedJsonText);

		logger.info("Parsing " + renderedJsonPath);

		for (int i = 0; i < jsonPaths.length(); i++) {
			try {
				JSONObject object = jsonPaths.getJSONObject(i);
				if (!saveMultiVariable.equals("true")) {
					// String.valueOf turns numbers, objects and arrays into text and a null result
					// into "null".
					String value = String.valueOf((Object) JsonPath.read(text,
							"$." + object.getString("path")));

					setVariable(object.getString("resultVariable"), value,
							processInstance, token, executionContext,
							engineUser, entityManager);
				} else {
					try{
						// Depth is treated as false when the key is absent.
						boolean depth = object.has("depth") && object.getBoolean("depth");
						if(!depth){
							// Example: "items[*].name" returning ["a","b"] stores var[0]="a" and
							// var[1]="b". The list is read as strings; a non-string element fails
							// at iter.next() and is sent to the fallback below.
							List<String> list = JsonPath.read(text,
									"$." + object.getString("path"));
							Iterator<String> iter = list.iterator();
							String returnVariable = object
									.getString("resultVariable");
							int j = 0;
							while (iter.hasNext()) {
								String value = iter.next();
								setVariable(returnVariable + "[" + j + "]", value,
										processInstance, token, executionContext,
										engineUser, entityManager);
								j++;
							}
						}else{
							String path= "$." + object.getString("path");
							String returnVariable = object
							.getString("resultVariable");
							// The path must contain two "[*]" markers. For
							// "$.orders[*].lines[*].sku" the split gives "$.orders", ".lines" and
							// ".sku", so every "$.orders[j].lines[k].sku" is stored as var[j][k].
							// With only one marker, reading splitPath[2] throws and the fallback
							// applies.
							String[] splitPath = path.split("\\[\\*\\]", -1);
							int length = JsonPath.read(text,
									splitPath[0]+".length()");
							for(int j = 0; j < length; j++){
								int lengthSmall = JsonPath.read(text,
										splitPath[0]+"["+j+"]"+splitPath[1]+".length()");
								for(int k = 0; k < lengthSmall; k++){
									String value = JsonPath.read(text,
											splitPath[0]+"["+j+"]"+splitPath[1]+"["+k+"]"+splitPath[2]);
									setVariable(returnVariable + "[" + j + "][" + k + "]", value,
											processInstance, token, executionContext,
											engineUser, entityManager);
								}
							}
						}
					}catch(Exception ex){
						String value = JsonPath.read(text,"$." + object.getString("path"));
						setVariable(object.getString("resultVariable"), value,
								processInstance, token, executionContext,
								engineUser, entityManager);
					}
					
				}
			} catch (Exception ex) {
				// Only the exact string "true" rethrows; with any other value the failing entry is
				// skipped and the remaining entries are still processed.
				if (throwException.equals("true")) {
					throw ex;
				}
			}
		}
	}

	/**
	 * Stores the value on the root token with the engine user as the one in charge, then updates
	 * the variable index. A GenericException from storage gets the handler and node name added, is
	 * logged and is rethrown, and then the index is not updated.
	 */
	private void setVariable(String variable, String value,
			ProcessInstance processInstance, Token token,
			ExecutionContext executionContext, User engineUser,
			EntityManager entityManager) {
		logger.info("ParseJsonHandler set variabale " + variable
				+ " to value " + value);

		// save value to output variable
		try {
			StringInstance processVariable = (StringInstance) processInstance
					.getContextInstance().createVariable(variable, value,
							token.getProcessInstance().getRootToken());

			processVariable.setUserInChargeOfChange(engineUser);

		} catch (GenericException e) {
			e.addParameter("handler", this.getClass().getSimpleName());
			e.addParameter("nodeName", executionContext.getNodeInstance()
					.getName());
			logger.warn("found error, throwing error", e);
			throw e;
		}

		EntityHelper.updateVariableIndex(variable, value, processInstance,
				entityManager);

	}
}
