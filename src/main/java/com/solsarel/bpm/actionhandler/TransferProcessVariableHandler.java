package com.solsarel.bpm.actionhandler;

import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.SessionBeanHelper;
import com.solsarel.util.VariablesHelper;

import jakarta.persistence.EntityManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.naming.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;

/**
 * transfers ProcessVariables
 * from current process instance to super process instance (upwards)
 * or from super process instance to all sub process instances(downwards) in jpdl: &lt;action type="transferProcessVariable"&gt;
 * &lt;includedVariables&gt;#{COMMA SEPARATED LIST OF VARIABLES TO BE TRANSFERRED: variable1,variable2}&lt;/includedVariables&gt;
 * &lt;excludedVariables&gt;#{COMMA SEPARATED LIST OF VARIABLES TO BE EXCLUDED: variable3,variable4}&lt;/excludedVariables&gt; &lt;/action&gt;
 */
public class TransferProcessVariableHandler implements ActionHandler {
	
	private final Log logger = LogFactory.getLog(this.getClass());

	private static final long serialVersionUID = -1843091861707042919L;

	/**
	 * if not provided, this configuration element will transfer ALL variables except the ones that are excluded
	 */
	private String excludedVariables;

	/**
	 * if not provided, this configuration element will transfer ALL variables except the ones that are excluded
	 */
	private String includedVariables;

	/**
	 * valid values: 'upwards', 'downwards'
	 */
	private String transferDirection;

	/**
	 * valid values: 'push' (only for 'downwards'), 'pull' (only for 'downwards')
	 */
	private String transferType;

	@Override
	public void execute(ExecutionContext executionContext) throws Exception
	{
		// The manager is looked up through the JNDI context belonging to this execution.
		Context jndiContext = JNDIHelper.getJNDIContext(executionContext);
		ProcessInstanceManager processInstanceManager = (ProcessInstanceManager) JNDIHelper.getJNDIObject(ProcessInstanceManager.class, jndiContext);

		ProcessInstance mainProcess = null;
		List<ProcessInstance> subProcessInstances = null;

		// Placeholders in the include and exclude lists are expanded from this map before the
		// lists are split.
		Map<String, String> v = VariablesHelper.fillVariablesMap(executionContext);

		// replace variables inside variable names!
		Collection<String> includes = replaceVariables(includedVariables, v, executionContext); 
		// A list that is not configured becomes empty. An empty include list lets every variable
		// through, and an empty exclude list excludes nothing.
		Collection<String> excludes = replaceVariables(excludedVariables, v, executionContext); 

		// The direction is matched ignoring case. Any other value, null included, only logs a
		// warning and transfers nothing.
		if ("upwards".equalsIgnoreCase(transferDirection)) {
			// === upwards - (super) main process instance ===
			mainProcess = processInstanceManager.findMainProcess(executionContext.getToken().getProcessInstance().getId());
			if (mainProcess == null) {
				logger.warn("TransferProcessVariableHandler can't transfer variables " + transferDirection + " due to missing main process");
			} else {
				// Upwards copies from the current instance (source) into its main process
				// (target).
				updateVariables(executionContext.getToken().getProcessInstance(), mainProcess, executionContext, excludes, includes);
			}
		} else if ("downwards".equalsIgnoreCase(transferDirection)) {
			// "pull" copies from the main process into the current instance. Any other
			// transferType, null included, pushes from the current instance into every sub process
			// instance.
			if ("pull".equalsIgnoreCase(this.transferType)) {
				// === downwards - (super) main process instance ===
				mainProcess = processInstanceManager.findMainProcess(executionContext.getToken().getProcessInstance().getId());
				if (mainProcess == null) {
					logger.warn("TransferProcessVariableHandler can't transfer variables " + transferDirection + " due to missing main process");
				} else {
					updateVariables(mainProcess, executionContext.getToken().getProcessInstance(), executionContext, excludes, includes);
				}				
			} else {
				// === downwards - for each sub process instance ===
				mainProcess = executionContext.getToken().getProcessInstance();
				subProcessInstances = processInstanceManager.getSubProcessInstances(mainProcess);
				if (subProcessInstances == null || subProcessInstances.isEmpty()) {
					logger.warn("TransferProcessVariableHandler can't transfer variables " + transferDirection + " due to missing sub processes/softlinks");
				} else {
					for (ProcessInstance foundSubProcessInstance : subProcessInstances) {
						updateVariables(mainProcess, foundSubProcessInstance, executionContext, excludes, includes);
					}
				}
			}
		} else {
			logger.warn("TransferProcessVariableHandler missing parameter: transferDirection. Use 'upwards' to transfer Variables to main process or 'downwards' for the other direction in process instance " + executionContext.getToken().getProcessInstance().getId());
		}
	}
	
	/**
	 * Copies each selected variable from source to target as its toString() form, with null values
	 * becoming "". "processInstanceId" is never copied, in any case. Include and exclude names are
	 * compared case-sensitively.
	 */
	private void updateVariables(ProcessInstance instanceSource, ProcessInstance instanceTarget, ExecutionContext executionContext, Collection<String> excludes, Collection<String> includes) {
		Map<String, Object> mapVariables = instanceSource.getContextInstance().getVariables();
		EntityManager entityManager = (EntityManager) SessionBeanHelper.getManagerBean(executionContext.getJbpmContext().getCurrentSessionBean(), EntityManager.class);

		// iterate over variables and set to target process instance
		for (Map.Entry<String, Object> mapSingle : mapVariables.entrySet()) {
			if (!mapSingle.getKey().equalsIgnoreCase("processInstanceId") &&
						(includes.isEmpty() || includes.contains(mapSingle.getKey())) &&
						(excludes.isEmpty() || (!excludes.contains(mapSingle.getKey()))) ) {
				String variableValue = "";
				if (mapSingle.getValue() != null) {
					variableValue = mapSingle.getValue().toString();
				}
				logger.debug("TransferProcessVariableHandler - copy variable '" + mapSingle.getKey() + "' from instance " + instanceSource.getId() + " to " + instanceTarget.getId());
				instanceTarget.getContextInstance().setVariable(mapSingle.getKey(), variableValue);
				// The target's variable index gets the variable's name with the string just written.
				EntityHelper.updateVariableIndex(mapSingle.getKey(), variableValue, instanceTarget, entityManager);
			}
		}
	}

	private Collection<String> replaceVariables(String property, Map<String, String> v, ExecutionContext executionContext) {
		// replace variables inside variable names!
		if (property != null) {
			property = VariablesHelper.replaceVariablesFromProperties(property, v, executionContext); 
		}
		
		Collection<String> variablesCollection = null;
		if (property == null) {
			variablesCollection = Collections.emptyList();
		} else {
			// Entries are not trimmed, so "a, b" yields "a" and " b", and " b" will not match a
			// variable named "b".
			variablesCollection = Arrays.asList(property.split(","));
		}
		return variablesCollection;
	}
}
