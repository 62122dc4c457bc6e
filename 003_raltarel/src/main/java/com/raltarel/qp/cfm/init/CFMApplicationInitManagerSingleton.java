/*
 * Starts the CFM module once at deployment. It reads the server configuration, initialises the CFM
 * application and registers the reception and workstation applications with the central system
 * manager. It then creates any missing module system parameters and lets the data maker add its
 * per-start data. Its injected DAOs and managers are handed out through getters. createInitData
 * delegates the one-time seeding to the same data maker. A QException in any step is logged and
 * skips every later step, without failing deployment.
 */
package com.raltarel.qp.cfm.init;

import com.raltarel.q.administration.api.UnitTemplateManager;
import com.raltarel.qp.cfm.api.BranchManager;
import com.raltarel.qp.cfm.manager.EquipmentProfileManager;
import com.raltarel.qp.constants.QPConstants;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.api.SystemManager;
import com.raltarel.qp.core.config.AppServerConfiguration;
import com.raltarel.qp.core.domain.aaa.Application;
import com.raltarel.qp.core.domain.aaa.DefaultApplication;
import com.raltarel.qp.core.domain.cfm.CallingRuleDao;
import com.raltarel.qp.core.domain.cfm.QueueDao;
import com.raltarel.qp.core.domain.cfm.RuleConditionTemplateDao;
import com.raltarel.qp.core.domain.cfm.ServiceDao;
import com.raltarel.qp.core.domain.cfm.UnitParameterDao;
import com.raltarel.qp.core.domain.cfm.WorkProfileDao;
import com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa;
import com.raltarel.qp.core.domain.param.SystemParameterJpa;
import com.raltarel.qp.core.domain.se.SurfaceApplicationDao;
import com.raltarel.qp.core.domain.units.UnitTemplateDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.ApplicationInitManager;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

/**
 * Singleton plus Startup makes the container create a single instance eagerly, so init runs once
 * per deployment.
 */
@Singleton
@Startup
public class CFMApplicationInitManagerSingleton extends ApplicationInitManager {

	@EJB
	CentralSystemManager centralSystemManager;

	@EJB
	CFMDataMaker cfmDataMaker;

	/**
	 * Bound to the qp_central persistence unit and returned by getInternalEntityManager.
	 */
	@PersistenceContext(unitName = "qp_central")
	EntityManager qpCentral;

	@EJB
	private RuleConditionTemplateDao ruleConditionTemplateDao;

	@EJB
	private CallingRuleDao callingRuleDao;

	@EJB
	private BranchManager branchManager;

	@EJB
	private EquipmentProfileManager equipmentProfileManager;

	@EJB
	private UnitTemplateDao unitTemplateDao;

	@EJB
	private UnitTemplateManager unitTemplateManager;

	@EJB
	private QueueDao queueJpaDao;
	@EJB
	private ServiceDao serviceJpaDao;
	@EJB
	private WorkProfileDao workProfileJpaDao;
	@EJB
	private SurfaceApplicationDao surfaceApplicationJpaDao;

	@EJB
	private UnitParameterDao unitParameterJpaDao;

	@PostConstruct
	public void init() {
		try {
			// Runs first, so the configured system parameters are set before initApplication and
			// the later steps run.
			AppServerConfiguration.get().readConfigurationAndSetSystemParameters();
			initApplication(DefaultApplication.CFM);
			
			centralSystemManager.registerApplication(DefaultApplication.RECEPTION);
			centralSystemManager.registerApplication(DefaultApplication.WORKSTATION);

			addModuleParameters();
			cfmDataMaker.addInitData();
		} catch (QException e) {
			log.error("Init failed", QException.getQPStackTrace(e));
		}
	}

	public void createInitData(final Application application) throws QException {
		// Delegates to the data maker's makeInitData. That call creates the central queue agent,
		// the rule condition and action templates, the branch parameters and the REGIONS branch
		// group.
		cfmDataMaker.makeInitData();
	}

	@Override
	protected SystemManager getSystemManager() {
		// Supplies the central system manager as the system manager this initialiser works with.
		return centralSystemManager;
	}

	protected EntityManager getInternalEntityManager() {
		return qpCentral;
	}

	protected RuleConditionTemplateDao getRuleConditionTemplateDao() {
		return ruleConditionTemplateDao;
	}

	public CallingRuleDao getCallingRuleDao() {
		return callingRuleDao;
	}

	public CFMDataMaker getCfmDataMaker() {
		return cfmDataMaker;
	}

	public BranchManager getBranchManager() {
		return branchManager;
	}

	public EquipmentProfileManager getEquipmentProfileManager() {
		return equipmentProfileManager;
	}

	public UnitTemplateDao getUnitTemplateDao() {
		return unitTemplateDao;
	}

	public UnitTemplateManager getUnitTemplateManager() {
		return unitTemplateManager;
	}

	public QueueDao getQueueJpaDao() {
		return queueJpaDao;
	}

	public ServiceDao getServiceJpaDao() {
		return serviceJpaDao;
	}

	public WorkProfileDao getWorkProfileJpaDao() {
		return workProfileJpaDao;
	}

	public SurfaceApplicationDao getSurfaceApplicationJpaDao() {
		return surfaceApplicationJpaDao;
	}

	public UnitParameterDao getUnitParameterJpaDao() {
		return unitParameterJpaDao;
	}

	private void addModuleParameters() throws QException {
		// Each call below first checks whether its key already exists. Running this on every start
		// therefore adds only parameters that are missing.
		addEventUploadToCentralParam();
		addRecycleMaxNoRecyclesParam();
		addRecycleInsertDelayParam();
		addSortPolicyParam();
		addAppointmentBlockEarlyVisitParam();
		addCustomerSearchPhoneNumberLimitParam();
	}

	/**
	 * Does nothing when the profile already has the key, so a changed default or validation here
	 * never updates a stored parameter. Otherwise it builds a definition whose id is the key and
	 * creates it. It then creates the profile's parameter with the default as its value.
	 */
	private void createSystemParamIfNotExists(Integer profileId, String key, boolean override,
			SystemParameterDefinitionJpa.ValueType type, String defaultValue, String validation, Integer viewIndex, boolean isVisible) throws QException {

		boolean parameterExists = centralSystemManager.checkIfSystemParameterExists(profileId, key);
		if (!parameterExists) {
			SystemParameterDefinitionJpa paramDef = new SystemParameterDefinitionJpa();
			paramDef.setId(key);
			paramDef.setDefaultValue(defaultValue);
			paramDef.setOverride(override);
			paramDef.setValidation(validation);
			paramDef.setType(type);
			paramDef.setViewIndex(viewIndex);
			paramDef.setVisible(isVisible);
			centralSystemManager.createSystemParameterDefinitionJpa(paramDef);

			// Built after the definition is created because the parameter is constructed from that
			// definition object.
			SystemParameterJpa param = new SystemParameterJpa(profileId, defaultValue, paramDef);
			centralSystemManager.createSystemParameterJpa(param);
		}
	}
	
	private void addCustomerSearchPhoneNumberLimitParam() throws QException {
		// Integer with default 5, view index 0 and hidden. The pattern accepts one or two digits:
		// "5" and "12" pass, "123" and "" fail.
		createSystemParamIfNotExists(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID,
			"customer.search.phone.number.min.length", true, SystemParameterDefinitionJpa.ValueType.INTEGER,
			"5", "^\\d{1,2}$", 0, false);
	}

	private void addAppointmentBlockEarlyVisitParam() throws QException {
		// Empty default shown at view index 6. The pattern accepts an empty value, zero to four
		// digits, or a minus sign followed by one to four digits: "", "30" and "-15" pass, "-" and
		// "12345" fail.
		createSystemParamIfNotExists(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID,
			"appointment.sync.cfm.block.early.visit", true, SystemParameterDefinitionJpa.ValueType.STRING,
			"", "^-\\d{1,4}$|^\\d{0,4}$|^$", 6, true);
	}

	private void addEventUploadToCentralParam() throws QException {
		// Boolean with default "true" at view index 3. Only the exact strings "true" and "false"
		// match the pattern.
		createSystemParamIfNotExists(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID,
				"cfm.events.uploadToCentral", true, SystemParameterDefinitionJpa.ValueType.BOOLEAN, "true", "^(true|false)$", 3, true);
	}

	private void addRecycleMaxNoRecyclesParam() throws QException {
		// Integer with default 3, no validation pattern and view index 0.
		createSystemParamIfNotExists(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID,"cfm.recycle.max.no.recycles", true,
				SystemParameterDefinitionJpa.ValueType.INTEGER, "3", "",0, true);
	}

	private void addRecycleInsertDelayParam() throws QException {
		// Integer with default 60, no validation pattern, shown at view index 1.
		createSystemParamIfNotExists(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "cfm.recycle.insert.delay", true,
				SystemParameterDefinitionJpa.ValueType.INTEGER, "60",
				"",
				1, true);
	}

	private void addSortPolicyParam() throws QException {
		// Option with default SORTED at view index 4. The pattern limits the value to LAST, FIRST
		// or SORTED, exact case.
		createSystemParamIfNotExists(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, "cfm.sort.policy", true,
				SystemParameterDefinitionJpa.ValueType.OPTION, "SORTED",
				"^(LAST|FIRST|SORTED)$",
				4, true);
	}

}
