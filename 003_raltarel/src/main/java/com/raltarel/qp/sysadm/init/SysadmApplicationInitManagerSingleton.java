/*
 * Runs the system-admin startup when the application is deployed. init calls the inherited
 * initApplication for SYSTEM_ADMIN, then seeds mark types, adds missing default device types,
 * creates websocket parameters and installs default agent profiles, in that order. A QException
 * from any step skips the remaining steps and is logged. createInitData seeds a hidden widgets
 * flag, the content parameters, templates and widgets for on-premise setups, and all default
 * device types. The getters expose injected beans to upgrade steps such as UpgradeTo2 and
 * UpgradeTo3.
 */
package com.raltarel.qp.sysadm.init;

import com.raltarel.qp.api.device.DefaultDeviceType;
import com.raltarel.qp.constants.QPConstants;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.api.SystemManager;
import com.raltarel.qp.core.domain.aaa.Application;
import com.raltarel.qp.core.domain.aaa.DefaultApplication;
import com.raltarel.qp.core.domain.agent.QueueAgentDao;
import com.raltarel.qp.core.domain.cfm.BranchDao;
import com.raltarel.qp.core.domain.cfm.BranchUnitIdentifierDao;
import com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa;
import com.raltarel.qp.core.domain.param.SystemParameterJpa;
import com.raltarel.qp.core.unit.domain.DeviceTypeDao;
import com.raltarel.qp.core.unit.domain.DeviceTypeJpa;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.ApplicationInitManager;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.ejb.Startup;

/**
 * ApplicationInitManager for QP Admin
 */

@Singleton
@Startup
public class SysadmApplicationInitManagerSingleton extends ApplicationInitManager {

	@EJB
	CentralSystemManager centralSystemManager;

	@EJB
	SysadmDataMaker sysadmDataMaker;

	@EJB
	UnitTemplateInstaller unitTemplateInstaller;

	@EJB
	WidgetInstaller widgetInstaller;

	@EJB
	DeviceTypeDao deviceTypeDao;

	@EJB
	AgentProfileInstaller agentProfileInstaller;

	@EJB
	ContentPropertyMaker contentPropertyMaker;

	@EJB
	BranchDao branchDao;

	@EJB
	BranchUnitIdentifierDao branchUnitIdentifierDao;

	@EJB
	QueueAgentDao queueAgentDao;

	@PostConstruct
	public void init() {
		try {
			initApplication(DefaultApplication.SYSTEM_ADMIN);

			sysadmDataMaker.makeInitData();

			// Runs on every startup but only adds device types whose name is not found, unlike
			// createDefaultDeviceTypes.
			updateDefaultDeviceTypes();

			new WebSocketSystemParametersInitializer(centralSystemManager).createParameters();

			agentProfileInstaller.installDefaultAgentProfiles();
		} catch (QException e) {
			log.error("Init failed", QException.getQPStackTrace(e));
		}
	}

	@Override
	public void initApplication(Application application) throws QException {
		super.initApplication(application);
	}

	/**
	 * The widgets.init.installed flag is a hidden BOOLEAN definition with view index 13, default
	 * "false", a true/false regex and isCentral true, and its parameter starts at "false".
	 */
	public void createInitData(Application application) throws QException {
		String environment;
		SystemParameterDefinitionJpa paramDef = centralSystemManager.createSystemParameterDefinitionJpa(
				new SystemParameterDefinitionJpa("widgets.init.installed", false,
						SystemParameterDefinitionJpa.ValueType.BOOLEAN, 13, "false", "^(true|false)$", null, true));
		paramDef.setVisible(false);

		centralSystemManager.createSystemParameterJpa(
				new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "false", paramDef));

		// false means no old content-property values are read, so only built-in defaults are used.
		contentPropertyMaker.createSystemParameters(false);

		environment = System.getProperty("product.environment");
		// A missing product.environment property counts as on-premise; any other value skips
		// template and widget installation.
		if (environment == null || environment.equals("onpremise")) {
			unitTemplateInstaller.installTemplates();
			widgetInstaller.installWidgets();
		}

		createDefaultDeviceTypes();
	}

	/**
	 * Calls update for every enum value without checking for existing rows.
	 */
	private void createDefaultDeviceTypes() throws QException {
		DefaultDeviceType[] defaultDefaultDevices = DefaultDeviceType.values();
		for (int i = 0; i < defaultDefaultDevices.length; i++) {
			deviceTypeDao.update(new DeviceTypeJpa(defaultDefaultDevices[i]));
		}
	}

	private void updateDefaultDeviceTypes() throws QException {
		DefaultDeviceType[] defaultDeviceTypes = DefaultDeviceType.values();
		for (int i = 0; i < defaultDeviceTypes.length; i++) {
			if (deviceTypeDao.findByName(defaultDeviceTypes[i].getName()) == null) {
				deviceTypeDao.update(new DeviceTypeJpa(defaultDeviceTypes[i]));
			}
		}
	}

	/**
	 * Accessors for upgrade steps, which receive only an ApplicationInitManager and cast it to
	 * this class to reach these beans.
	 */
	protected SystemManager getSystemManager() {
		return centralSystemManager;
	}

	protected DeviceTypeDao getDeviceTypeDao() {
		return deviceTypeDao;
	}

	protected AgentProfileInstaller getAgentProfileInstaller() {
		return agentProfileInstaller;
	}

	public ContentPropertyMaker getContentPropertyMaker() {
		return contentPropertyMaker;
	}

	public BranchDao getBranchDao() {
		return branchDao;
	}

	public BranchUnitIdentifierDao getBranchUnitIdentifierDao() {
		return branchUnitIdentifierDao;
	}

	public QueueAgentDao getQueueAgentDao() {
		return queueAgentDao;
	}
}
