/*
 * Seeds four fault-upload system parameters under the shared default system parameter id, with
 * view indexes 0 to 3. Each add method checks whether the parameter exists and, only if it is
 * missing, persists a definition and then a value row referencing it. Repeated runs leave existing
 * parameters untouched.
 */
package com.raltarel.qp.core.system.init;

import com.raltarel.qp.constants.QPConstants;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa;
import com.raltarel.qp.core.domain.param.SystemParameterJpa;
import com.raltarel.qp.exception.QException;

public class FaultInitDataMaker {
	/**
	 * Each call is self-contained; a QException from one stops the calls after it, and the
	 * parameters already created remain.
	 */
	public void createInitData(CentralSystemManager systemManager) throws QException {
		addFaultUploadLevelParam(systemManager);
		addFaultResendIntervalMinutesParam(systemManager);
		addFaultUploadScheduleParam(systemManager);
		addFaultUploadEnabledParam(systemManager);
	}
	
	/**
	 * Creates the {@code fault.upload.level} system parameter in the database with
	 * the default value {@code WARN}.
	 * 
	 * @param systemManager The central system manager.
	 * @throws QException 
	 */
	private void addFaultUploadLevelParam(CentralSystemManager systemManager) throws QException {
		// When the parameter already exists, the rest of the method is skipped and the existing
		// definition and value stay as they are.
		boolean parameterExists = systemManager.checkIfSystemParameterExists(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "fault.upload.level");
		
		if(!parameterExists) {
			SystemParameterDefinitionJpa paramDef = new SystemParameterDefinitionJpa();
			paramDef.setId("fault.upload.level");
			paramDef.setDefaultValue("WARN");
			paramDef.setOverride(true);
			paramDef.setValidation("^WARN|ERROR*$");
			paramDef.setType(SystemParameterDefinitionJpa.ValueType.STRING);
			paramDef.setViewIndex(0);
			paramDef.setVisible(true);

			systemManager.createSystemParameterDefinitionJpa(paramDef);
			
			SystemParameterJpa param = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "WARN", paramDef);
			systemManager.createSystemParameterJpa(param);
		}
	}
	
	/**
	 * Creates the {@code fault.upload.resendIntervalMinutes} system parameter in the database with
	 * the default value {@code 60}.
	 * 
	 * @param systemManager The central system manager.
	 * @throws QException 
	 */
	private void addFaultResendIntervalMinutesParam(CentralSystemManager systemManager) throws QException {
		boolean parameterExists = systemManager.checkIfSystemParameterExists(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "fault.upload.resendIntervalMinutes");
		
		if(!parameterExists) {
			SystemParameterDefinitionJpa paramDef = new SystemParameterDefinitionJpa();
			paramDef.setId("fault.upload.resendIntervalMinutes");
			paramDef.setDefaultValue("60");
			paramDef.setOverride(true);
			// Allows positive integers with no leading zero, such as "60", even though the type is
			// STRING.
			paramDef.setValidation("^[1-9][0-9]*$");
			paramDef.setType(SystemParameterDefinitionJpa.ValueType.STRING);
			paramDef.setViewIndex(1);
			paramDef.setVisible(true);

			systemManager.createSystemParameterDefinitionJpa(paramDef);
			
			SystemParameterJpa param = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "60", paramDef);
			systemManager.createSystemParameterJpa(param);
		}
	}
	
	/**
	 * Creates the {@code fault.upload.schedule} system parameter in the database with
	 * the default value {@code [{"days":["Mon", "Tue","Wed","Thu","Fri","Sat","Sun"],"time":"00:00-23:59"}]}.
	 * 
	 * @param systemManager The central system manager.
	 * @throws QException 
	 */
	private void addFaultUploadScheduleParam(CentralSystemManager systemManager) throws QException {
		boolean parameterExists = systemManager.checkIfSystemParameterExists(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "fault.upload.schedule");
		
		if(!parameterExists) {
			SystemParameterDefinitionJpa paramDef = new SystemParameterDefinitionJpa();
			paramDef.setId("fault.upload.schedule");
			paramDef.setDefaultValue("[{\"days\":[\"Mon\", \"Tue\",\"Wed\",\"Thu\",\"Fri\",\"Sat\",\"Sun\"],\"time\":\"00" +
					":00-23:59\"}]");
			paramDef.setOverride(true);
			// With a null validation pattern, no regex is stored for this parameter.
			paramDef.setValidation(null);
			paramDef.setType(SystemParameterDefinitionJpa.ValueType.STRING);
			paramDef.setViewIndex(2);
			paramDef.setVisible(true);

			systemManager.createSystemParameterDefinitionJpa(paramDef);
			
			SystemParameterJpa param = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID,
					"[{\"days\":[\"Mon\", \"Tue\",\"Wed\",\"Thu\",\"Fri\",\"Sat\",\"Sun\"],\"time\":\"00:00-23:59\"}]",
                    paramDef);
			systemManager.createSystemParameterJpa(param);
		}
	}

	/**
	 * Creates fault.upload.enabled with default and value "false", allowing only "true" or
	 * "false", at view index 3.
	 */
	private void addFaultUploadEnabledParam(CentralSystemManager systemManager) throws QException {
		boolean parameterExists = systemManager.checkIfSystemParameterExists(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID,
				"fault.upload.enabled");

		if(!parameterExists) {
			SystemParameterDefinitionJpa paramDef = new SystemParameterDefinitionJpa();
			paramDef.setId("fault.upload.enabled");
			paramDef.setDefaultValue("false");
			paramDef.setOverride(true);
			paramDef.setValidation("^(true|false)$");
			paramDef.setType(SystemParameterDefinitionJpa.ValueType.BOOLEAN);
			paramDef.setViewIndex(3);
			paramDef.setVisible(true);

			systemManager.createSystemParameterDefinitionJpa(paramDef);

			SystemParameterJpa param = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "false",
					paramDef);
			systemManager.createSystemParameterJpa(param);
		}
	}
}
