/*
 * Runs once at deployment to set up the STAT application on the central system. init() initializes
 * STAT through the superclass and starts the daily end-of-day timer. It then registers six further
 * applications and seeds system parameters for the default agent profile. Each add method creates
 * a definition and its value only when the parameter is not already there. The first QException
 * stops the remaining steps and is logged while the bean stays deployed.
 */
package com.raltarel.qp.core.stat.init;

import com.raltarel.qp.constants.QPConstants;
import com.raltarel.qp.constants.SystemParameterDefaultValues;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.api.SystemManager;
import com.raltarel.qp.core.domain.aaa.Application;
import com.raltarel.qp.core.domain.aaa.DefaultApplication;
import com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa;
import com.raltarel.qp.core.domain.param.SystemParameterJpa;
import com.raltarel.qp.core.stat.EndOfDayManagerBean;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.ApplicationInitManager;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.ejb.Startup;

@Singleton
@Startup
public class StatApplicationInitManagerSingleton extends ApplicationInitManager {

	
	/**
	 * Used for application registration and for every parameter lookup and write here; also handed
	 * out as this bean's SystemManager.
	 */
	@EJB
	CentralSystemManager centralSystemManager;
	
	/**
	 * Its schedule() reads the central end-of-day parameter that addEndOfDayScheduleCentralParam
	 * creates.
	 */
	@EJB
	EndOfDayManagerBean endOfDayManagerBean;

	@PostConstruct
	public void init() {
		try {
			super.initApplication(DefaultApplication.STAT);
			// Scheduling runs before addSystemParameters, so on a first start the central schedule
			// parameter may not exist yet. EndOfDayManagerBean then falls back to the same
			// SystemParameterDefaultValues constant that addEndOfDayScheduleCentralParam stores,
			// so the timer time matches. A malformed stored schedule makes this throw and skips
			// everything below.
			endOfDayManagerBean.schedule();
			
			// Each registration is a separate call; a failure partway leaves the earlier ones done
			// and the later ones not attempted.
			centralSystemManager.registerApplication(DefaultApplication.BI);
			centralSystemManager.registerApplication(DefaultApplication.HARDWARE_MONITORING);
			centralSystemManager.registerApplication(DefaultApplication.ANALYSIS);
			centralSystemManager.registerApplication(DefaultApplication.REPORT);
			centralSystemManager.registerApplication(DefaultApplication.DASHBOARD);
			centralSystemManager.registerApplication(DefaultApplication.DEFAULT_REPORT);

			addSystemParameters();
		} catch (QException e) {
			log.error("Init failed", QException.getQPStackTrace(e));
		}
	}

	/**
	 * Adds the system parameters that must exist before the application is started. Each application is responsible for
	 * adding the specified parameters.
	 * 
	 * @throws QException
	 */
	private void addSystemParameters() throws QException {
		// Each helper checks for its own parameter, so repeating this on every startup adds only
		// what is missing and leaves values already stored untouched.
		addStatUploadBatchSizeParam();
		addStatUploadResendIntervalMinutesParam();
		addStatUploadScheduleParam();
		addEndOfDayScheduleAgentParam();
		addEndOfDayScheduleCentralParam();
	}

	/**
	 * Each definition is persisted first, and the returned instance goes into the matching
	 * parameter, which stores the same value as the definition default under the default agent
	 * profile id. Unlike the add methods below, nothing here checks for existing entries. View
	 * indexes 100 to 103 continue at 104 there.
	 */
	public void createInitData(Application application) throws QException {
		// Create parameter definitions
		SystemParameterDefinitionJpa statManagerEnabledDef = centralSystemManager
				.createSystemParameterDefinitionJpa(new SystemParameterDefinitionJpa("stat.upload.enabled", true,
						SystemParameterDefinitionJpa.ValueType.BOOLEAN, 100, "true", "^(true|false)$", null, false));
		SystemParameterDefinitionJpa statManagerAddressHostDef = centralSystemManager
				.createSystemParameterDefinitionJpa(new SystemParameterDefinitionJpa("stat.upload.address.host", true,
						SystemParameterDefinitionJpa.ValueType.STRING, 101, "http://127.0.0.1", "", null, false));
		SystemParameterDefinitionJpa statManagerAddressPortDef = centralSystemManager
				.createSystemParameterDefinitionJpa(new SystemParameterDefinitionJpa(
						"stat.upload.address.port", true, SystemParameterDefinitionJpa.ValueType.INTEGER, 102,
						"8080", "", null, false));
		SystemParameterDefinitionJpa statManagerAddressResourceDef = centralSystemManager
				.createSystemParameterDefinitionJpa(new SystemParameterDefinitionJpa("stat.upload.address.resource",
						true, SystemParameterDefinitionJpa.ValueType.STRING, 103, "/stat/message/", "", null, false));
		// create parameters
		centralSystemManager.createSystemParameterJpa(new SystemParameterJpa(
				QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "true", statManagerEnabledDef));
		centralSystemManager.createSystemParameterJpa(new SystemParameterJpa(
				QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "http://127.0.0.1", statManagerAddressHostDef));
		centralSystemManager.createSystemParameterJpa(new SystemParameterJpa(
				QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "8080", statManagerAddressPortDef));
		centralSystemManager.createSystemParameterJpa(new SystemParameterJpa(
				QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "/stat/message/", statManagerAddressResourceDef));

	}

	private void addStatUploadBatchSizeParam() throws QException {
		// Looked up by default agent profile id and name; when the parameter is already there,
		// neither definition nor value is touched, even if the stored definition differs.
		boolean parameterExists = this.centralSystemManager.checkIfSystemParameterExists(
				QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "stat.upload.resend.batchSize");
		if (!parameterExists) {
			SystemParameterDefinitionJpa paramDef = new SystemParameterDefinitionJpa();
			paramDef.setId("stat.upload.resend.batchSize");
			paramDef.setDefaultValue("1000");
			paramDef.setOverride(true);
			// A positive whole number with no leading zero: "1000" matches, while "0" and "0100"
			// do not.
			paramDef.setValidation("^[1-9][0-9]*$");
			paramDef.setType(SystemParameterDefinitionJpa.ValueType.INTEGER);
			paramDef.setViewIndex(104);
			paramDef.setVisible(false);
			// The definition must exist before the parameter that references it is created.
			this.centralSystemManager.createSystemParameterDefinitionJpa(paramDef);
			SystemParameterJpa param = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "1000",
					paramDef);
			this.centralSystemManager.createSystemParameterJpa(param);
		}
	}

	private void addStatUploadResendIntervalMinutesParam() throws QException {
		boolean parameterExists = this.centralSystemManager.checkIfSystemParameterExists(
				QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "stat.upload.resend.intervalMinutes");
		if (!parameterExists) {
			SystemParameterDefinitionJpa paramDef = new SystemParameterDefinitionJpa();
			paramDef.setId("stat.upload.resend.intervalMinutes");
			paramDef.setDefaultValue("10");
			paramDef.setOverride(true);
			// Same pattern as the batch size, so an interval of "0" minutes does not match.
			paramDef.setValidation("^[1-9][0-9]*$");
			paramDef.setType(SystemParameterDefinitionJpa.ValueType.INTEGER);
			paramDef.setViewIndex(105);
			paramDef.setVisible(true);
			this.centralSystemManager.createSystemParameterDefinitionJpa(paramDef);
			SystemParameterJpa param = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "10",
					paramDef);
			this.centralSystemManager.createSystemParameterJpa(param);
		}
	}

	private void addStatUploadScheduleParam() throws QException {
		boolean parameterExists = this.centralSystemManager.checkIfSystemParameterExists(
				QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "stat.upload.schedule");
		if (!parameterExists) {
			SystemParameterDefinitionJpa paramDef = new SystemParameterDefinitionJpa();
			paramDef.setId("stat.upload.schedule");
			// The default is a JSON list with one entry covering all seven days from 00:00 to
			// 23:59; validation is null, so no pattern applies to this value.
			paramDef
					.setDefaultValue("[{\"days\":[\"Mon\", \"Tue\",\"Wed\",\"Thu\",\"Fri\",\"Sat\",\"Sun\"],\"time\":\"00:00-23:59\"}]");
			paramDef.setOverride(true);
			paramDef.setValidation(null);
			paramDef.setType(SystemParameterDefinitionJpa.ValueType.STRING);
			paramDef.setViewIndex(106);
			paramDef.setVisible(true);
			this.centralSystemManager.createSystemParameterDefinitionJpa(paramDef);
			// The value is read back from the definition, so parameter and default cannot drift
			// apart.
			SystemParameterJpa param = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID,
					paramDef.getDefaultValue(), paramDef);
			this.centralSystemManager.createSystemParameterJpa(param);
		}
	}
	
	private void addEndOfDayScheduleAgentParam() throws QException {
		String endOfDayParameterName = "stat.endOfDay.schedule.agent";
		// This and the central helper check through the default-agent-profile lookup, the one
		// EndOfDayManagerBean also uses to read its schedule, rather than by profile id and name.
		boolean parameterExists = this.centralSystemManager.checkIfSystemParameterExistsForDefaultAgentProfile(endOfDayParameterName);
		if (parameterExists) {
			return;
		}
		SystemParameterDefinitionJpa paramDef = new SystemParameterDefinitionJpa();
		paramDef.setId(endOfDayParameterName);
		String defaultCronSchedule = SystemParameterDefaultValues.STAT_END_OF_DAY_SCHEDULE_AGENT.toString();
		paramDef.setDefaultValue(defaultCronSchedule);
		// Marked non-central and overridable, whereas the central end-of-day parameter below is
		// central and not overridable.
		paramDef.setCentral(false);
		paramDef.setOverride(true);
		paramDef.setValidation(null);
		paramDef.setType(SystemParameterDefinitionJpa.ValueType.STRING);
		paramDef.setViewIndex(800);
		paramDef.setVisible(false);
		this.centralSystemManager.createSystemParameterDefinitionJpa(paramDef);
		SystemParameterJpa param = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID,
				defaultCronSchedule, paramDef);
		this.centralSystemManager.createSystemParameterJpa(param);
	}
	
	private void addEndOfDayScheduleCentralParam() throws QException {
		// Equals EndOfDayManagerBean.SCHEDULE_PARAMETER, which is the name the timer looks up.
		String endOfDayParameterName = "stat.endOfDay.schedule.central";
		boolean parameterExists = this.centralSystemManager.checkIfSystemParameterExistsForDefaultAgentProfile(endOfDayParameterName);
		if (parameterExists) {
			return;
		}
		SystemParameterDefinitionJpa paramDef = new SystemParameterDefinitionJpa();
		paramDef.setId(endOfDayParameterName);
		String defaultHourAndMinutes = SystemParameterDefaultValues.STAT_END_OF_DAY_SCHEDULE_CENTRAL.toString();
		paramDef.setDefaultValue(defaultHourAndMinutes);
		paramDef.setCentral(true);
		paramDef.setOverride(false);
		// No pattern is set here; the HH:MM form is checked when EndOfDayManagerBean reads the
		// value, and a mismatch there throws E5011.
		paramDef.setValidation(null);
		paramDef.setType(SystemParameterDefinitionJpa.ValueType.STRING);
		paramDef.setViewIndex(801);
		paramDef.setVisible(false);
		this.centralSystemManager.createSystemParameterDefinitionJpa(paramDef);
		SystemParameterJpa param = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID,
				defaultHourAndMinutes, paramDef);
		this.centralSystemManager.createSystemParameterJpa(param);
	}

	/**
	 * Hands the injected central manager out through the SystemManager type.
	 */
	protected SystemManager getSystemManager() {
		return centralSystemManager;
	}
}
