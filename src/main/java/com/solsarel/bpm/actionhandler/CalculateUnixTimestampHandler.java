/*
 * Converts a date string, with its placeholders filled, into milliseconds since the epoch and
 * stores the number as a string variable on the root token, then updates the variable index. If
 * formatString is set, SimpleDateFormat parses the input; otherwise it is read as an ISO-8601
 * instant, so one second past the epoch written as an instant with "Z" gives "1000". Parse errors
 * and storage errors both go through the same outer catch.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.base.beans.impl.SystemManagerImpl;
import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.User;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.VariablesHelper;

import jakarta.persistence.EntityManager;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.commons.lang3.StringUtils;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.context.exe.variableinstances.StringInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;

public class CalculateUnixTimestampHandler implements ActionHandler {
	private static final long serialVersionUID = -6440044192923749259L;
	private String inputDate;
	private String outputVariable;
	private String formatString = null;
	/**
	 * Only the exact string "true" makes failures propagate; any other value ends the handler
	 * silently and leaves the variable unset.
	 */
	private String throwExeption = "true";
	
	@Override
	public void execute(ExecutionContext executionContext) throws Exception {
		
	    ProcessInstance processInstance = executionContext.getProcessInstance();
		ContextInstance context = processInstance.getContextInstance();
		Token token = executionContext.getToken();
		Map<String, String> map = VariablesHelper.fillVariablesMap(executionContext.getNodeInstance());
		String renderedInput = VariablesHelper.replaceVariablesFromProperties(inputDate, context, map);

		Context jndiContext = JNDIHelper.getJNDIContext(executionContext);
		IdentityManager identityManager;

		// Stays null if the JNDI lookup fails, and null is then recorded as the user in charge.
		User engineUser = null;
		try {
			identityManager = (IdentityManager)JNDIHelper.getJNDIObject(IdentityManager.class, jndiContext);
			engineUser = identityManager.getUserByName(SystemManagerImpl.DEFAULT_ENGINE_USER);
		} catch (NamingException e) {
			e.printStackTrace();
		}

		try {
			String outputString;
			if (StringUtils.isNotBlank(formatString)) {
				SimpleDateFormat formatter = new SimpleDateFormat(formatString);
				// When the pattern has no zone field, SimpleDateFormat uses the JVM default time
				// zone, so the result depends on the server setting.
				outputString = Long.toString(formatter.parse(renderedInput).getTime());
			} else {
				// Instant.parse needs a full instant with a "Z" or an offset; a bare date throws
				// DateTimeParseException.
				Instant outputInstant = Instant.parse(renderedInput);
				outputString = Long.toString(outputInstant.toEpochMilli());
			}

			// save value to output variable
			try {
				StringInstance processVariable = (StringInstance)processInstance.getContextInstance().createVariable(outputVariable, outputString, token.getProcessInstance().getRootToken());

				processVariable.setUserInChargeOfChange(engineUser);
			} catch(GenericException ge) {
				ge.addParameter("handler", this.getClass().getSimpleName());
				ge.addParameter("nodeName", executionContext.getNodeInstance().getName());

				throw ge;
			}

			EntityManager entityManager = JNDIHelper.getEntityManager();
			EntityHelper.updateVariableIndex(outputVariable, outputString, processInstance, entityManager);
		} catch(Exception ex) {
			if(throwExeption.equals("true")) {
				throw ex;
			}
		}
	}
}
