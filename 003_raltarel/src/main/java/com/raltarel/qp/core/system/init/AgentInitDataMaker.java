/*
 * Seeds four agent system parameters, each as a definition plus a value stored under the shared
 * default system parameter id. Every add method first asks the central system manager whether the
 * parameter already exists and creates nothing if it does. Running createInitData again therefore
 * only fills in parameters that are missing. Each method persists the definition before it creates
 * the value that references it.
 */
package com.raltarel.qp.core.system.init;

import com.raltarel.qp.constants.QPConstants;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa;
import com.raltarel.qp.core.domain.param.SystemParameterJpa;
import com.raltarel.qp.core.qagent.AgentActivityJanitorManagerBean;
import com.raltarel.qp.exception.QException;

public class AgentInitDataMaker {
	/**
	 * Each add method is independent of the others, so their order only fixes the order in which
	 * missing rows are written.
	 */
	public void createInitData(CentralSystemManager systemManager) throws QException {
		addAgentHideCentralApplicationsParam(systemManager);
		addAgentCentralHttpPortParam(systemManager);
		addAgentCentralHttpProtocolParam(systemManager);
		addAgentActivityLogThresholdParam(systemManager);
	}
	
	/**
	 * Creates the {@code agent.runtime.applications.hideCentralApplications} system parameter in the database with
	 * the default value {@code true}.
	 * 
	 * @param systemManager The central system manager.
	 * @throws QException 
	 */
	private void addAgentHideCentralApplicationsParam(CentralSystemManager systemManager) throws QException {
		// The check is by parameter key under the default system parameter id. It returns true
		// only when that value row exists, and then both creations are skipped.
		boolean parameterExists = systemManager.checkIfSystemParameterExists(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "agent.runtime.applications.hideCentralApplications");
		
		if(!parameterExists) {
			SystemParameterDefinitionJpa paramDef = new SystemParameterDefinitionJpa();
			paramDef.setId("agent.runtime.applications.hideCentralApplications");
			paramDef.setDefaultValue("true");
			paramDef.setOverride(true);
			paramDef.setValidation("^(true|false)$");
			paramDef.setType(SystemParameterDefinitionJpa.ValueType.BOOLEAN);
			// View index 0 is shared with the hidden activity threshold parameter; both are set
			// not visible.
			paramDef.setViewIndex(0);
			paramDef.setVisible(false);

			// The definition is saved first because the value created next references it.
			systemManager.createSystemParameterDefinitionJpa(paramDef);
			
			SystemParameterJpa param = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "true", paramDef);
			systemManager.createSystemParameterJpa(param);
		}
	}
	
	/**
	 * Creates the {@code agent.runtime.central.http.port} system parameter in the database with
	 * the default value {@code 8080}.
	 * 
	 * @param systemManager The central system manager.
	 * @throws QException 
	 */
	private void addAgentCentralHttpPortParam(CentralSystemManager systemManager) throws QException {
		boolean parameterExists = systemManager.checkIfSystemParameterExists(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "agent.runtime.central.http.port");
		
		if(!parameterExists) {
			SystemParameterDefinitionJpa paramDef = new SystemParameterDefinitionJpa();
			paramDef.setId("agent.runtime.central.http.port");
			paramDef.setDefaultValue("8080");
			paramDef.setOverride(true);
			// The pattern accepts positive integers with no leading zero, so "8080" passes while
			// "0" and "08080" fail. It sets no upper bound.
			paramDef.setValidation("^[1-9][0-9]*$");
			paramDef.setType(SystemParameterDefinitionJpa.ValueType.INTEGER);
			paramDef.setViewIndex(1);
			paramDef.setVisible(true);

			systemManager.createSystemParameterDefinitionJpa(paramDef);
			
			SystemParameterJpa param = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "8080", paramDef);
			systemManager.createSystemParameterJpa(param);
		}
	}
	
	/**
	 * Creates the {@code agent.runtime.central.http.protocol} system parameter in the database with
	 * the default value {@code http}.
	 * 
	 * @param systemManager The central system manager.
	 * @throws QException 
	 */
	private void addAgentCentralHttpProtocolParam(CentralSystemManager systemManager) throws QException {
		boolean parameterExists = systemManager.checkIfSystemParameterExists(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "agent.runtime.central.http.protocol");
		
		if(!parameterExists) {
			SystemParameterDefinitionJpa paramDef = new SystemParameterDefinitionJpa();
			paramDef.setId("agent.runtime.central.http.protocol");
			paramDef.setDefaultValue("http");
			paramDef.setOverride(true);
			paramDef.setValidation("^(http|https)$");
			// OPTION type with the pattern "^(http|https)$" limits the value to exactly those two
			// words.
			paramDef.setType(SystemParameterDefinitionJpa.ValueType.OPTION);
			paramDef.setViewIndex(2);
			paramDef.setVisible(true);

			systemManager.createSystemParameterDefinitionJpa(paramDef);
			
			SystemParameterJpa param = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "http", paramDef);
			systemManager.createSystemParameterJpa(param);
		}	
	}
	
	/**
	 * Creates the {@code agent.activity.log.threshold} system parameter in the database with
	 * the default value {@link AgentActivityJanitorManagerBean#DEFAULT_THRESHOLD}.
	 * 
	 * @param systemManager The central system manager.
	 * @throws QException 
	 */
	private void addAgentActivityLogThresholdParam(CentralSystemManager systemManager) throws QException {
		boolean parameterExists = systemManager.checkIfSystemParameterExists(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "agent.activity.log.threshold");
		
		if(!parameterExists) {
			SystemParameterDefinitionJpa paramDef = new SystemParameterDefinitionJpa();
			paramDef.setId("agent.activity.log.threshold");
			// The same DEFAULT_THRESHOLD string is used as the definition default and as the
			// stored value in the value row below.
			paramDef.setDefaultValue(AgentActivityJanitorManagerBean.DEFAULT_THRESHOLD.toString());
			paramDef.setOverride(true);
			// "^[0-9]*$" also accepts the empty string and zero, unlike the port pattern.
			paramDef.setValidation("^[0-9]*$");
			paramDef.setType(SystemParameterDefinitionJpa.ValueType.INTEGER);
			paramDef.setViewIndex(0);
			paramDef.setVisible(false);

			systemManager.createSystemParameterDefinitionJpa(paramDef);
			
			SystemParameterJpa param = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, AgentActivityJanitorManagerBean.DEFAULT_THRESHOLD.toString(), paramDef);
			systemManager.createSystemParameterJpa(param);
		}	
	}
	
}
