/*
 * Implements the central system manager as a stateless session bean that registers applications
 * with their modules and permissions, forwards system parameter reads and writes to
 * SystemParameterCacheManagerBean, and hands definitions and global variables to their DAOs.
 * Registration saves the application first without modules, then each module without permissions,
 * then each permission pointing at its saved module, and updates parents afterwards so children
 * already saved are not cascade-persisted a second time. Integer and flag lookups read the default
 * agent profile and fall back to defaults on missing or bad values. Native SQL runs on the
 * qp_central persistence context.
 */
package com.raltarel.qp.core;

import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.constants.QPConstants;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.domain.aaa.Application;
import com.raltarel.qp.core.domain.aaa.ApplicationDao;
import com.raltarel.qp.core.domain.aaa.ApplicationJpa;
import com.raltarel.qp.core.domain.aaa.ApplicationModule;
import com.raltarel.qp.core.domain.aaa.ApplicationModuleDao;
import com.raltarel.qp.core.domain.aaa.ApplicationModuleJpa;
import com.raltarel.qp.core.domain.aaa.Permission;
import com.raltarel.qp.core.domain.aaa.PermissionDao;
import com.raltarel.qp.core.domain.aaa.PermissionJpa;
import com.raltarel.qp.core.domain.aaa.SystemParameter;
import com.raltarel.qp.core.domain.connectors.GlobalVariableDao;
import com.raltarel.qp.core.domain.connectors.GlobalVariableJpa;
import com.raltarel.qp.core.domain.param.SystemParameterCacheManagerBean;
import com.raltarel.qp.core.domain.param.SystemParameterDefinitionDao;
import com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa;
import com.raltarel.qp.core.domain.param.SystemParameterJpa;
import com.raltarel.qp.core.event.jms.MessageDestination;
import com.raltarel.qp.core.event.jms.MessageSender;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session Bean implementation class CentralSystemManagerBean
 */
@Stateless
public class CentralSystemManagerBean implements CentralSystemManager {
    protected static final Logger log = LoggerFactory.getLogger(CentralSystemManagerBean.class);

    /**
     * Static, so shared by every bean instance; null means not yet computed, and once set it is
     * never reset, so a later change to stat.upload.enabled is not seen by isStatEnabled.
     */
    private static Boolean statIsEnabled = null;

    @EJB
    private ApplicationDao applicationDao;

    @EJB
    private ApplicationModuleDao applicationModuleDao;

    @EJB
    private PermissionDao permissionDao;

    @EJB
    private MessageSender messageSender;

    /**
     * Every system parameter create, update and lookup in this bean goes through this cache bean
     * rather than an entity DAO.
     */
    @EJB
    private SystemParameterCacheManagerBean systemParameterCacheManagerBean;

    @EJB
    private GlobalVariableDao globalVariableDao;

    @EJB
    private SystemParameterDefinitionDao systemParameterDefinitionDao;
    
    /**
     * Bound to the qp_central unit; runSelect and runUpdate reach it through
     * getInternalEntityManager, and setEntityManager can replace it.
     */
    @PersistenceContext(unitName = "qp_central")
    private EntityManager entityManager;

    public CentralSystemManagerBean() {
    }

    /**
     * Registers application by adding it to the database, but only if it does
     * not exist or if the version is upgraded. If only the version was
     * upgraded, the version is also updated.
     *
     * @return Returns the application as registered/updated in the database.
     */
    @Override
    public Application registerApplication(Application application) throws QException {

        // The lookup by id picks one of three cases: missing means create, a lower stored version
        // means bump the version, otherwise nothing is written. Example: stored version 3 and
        // incoming 4 saves only the new version and leaves modules alone; incoming 3 or 2 returns
        // the stored entity unchanged.
        ApplicationJpa applicationJpa = (ApplicationJpa) applicationDao.findById(application.getId());
        if (null == applicationJpa) {
            applicationJpa = new ApplicationJpa(application);

            //Avoid cascade persist of already persistet application modules.
            applicationJpa.setModules(null);
            // The create result replaces the local reference, so modules are linked to the
            // instance the DAO returned.
            applicationJpa = applicationDao.create(applicationJpa);
            boolean isApplicationModulesAdded = false;
            Set<ApplicationModule> modules = application.getApplicationModules();
            if (modules != null && modules.size() > 0) {
                addApplicationModules(applicationJpa, modules);
                isApplicationModulesAdded = true;
            }

            // A second save writes the module set that addApplicationModules placed on the entity;
            // with no modules the application is saved once.
            if (isApplicationModulesAdded) {
                applicationJpa = applicationDao.update(applicationJpa);
            }

            log.info("Created application with id {} and version {}.", application.getId(), application.getVersion());

        } else if (application.getVersion() > applicationJpa.getVersion()) {
            applicationJpa.setVersion(application.getVersion());
            applicationJpa = applicationDao.update(applicationJpa);

            log.info("Updated application with id {} and version {}.", application.getId(), application.getVersion());
        }

        return applicationJpa;
    }

    /**
     * Creates or updates an ApplicationModule depending on whether it already exists
     *
     * @param applicationModule
     */
    @Override
    public void updateApplicationModule(ApplicationModule applicationModule) throws QException {
        // A null module is only logged, with a stack trace from a fresh NullPointerException; no
        // exception reaches the caller.
        if (applicationModule != null) {
            // The existence check only chooses create or update; either way the stored row takes
            // the state of a new ApplicationModuleJpa built from the input.
            boolean exists = applicationModuleDao.findById(applicationModule.getId()) != null;
            ApplicationModuleJpa module = new ApplicationModuleJpa(applicationModule);
            if (exists) {
                applicationModuleDao.update(module);
            } else {
                applicationModuleDao.create(module);
            }
        } else {
            log.error("Trying to update a null access module.", QException.getQPStackTrace(new NullPointerException()));
        }
    }

    /**
     * A missing application and a null stored version both map to 0, so the two cases look the
     * same to callers.
     */
    public Integer getApplicationVersion(String applicationId) throws QException {
        Application application = (Application) applicationDao.findById(applicationId);
        if (null != application) {
            Integer version = application.getVersion();
            return version != null ? version : 0;
        } else {
            return 0;
        }
    }

    @Override
    public Application getApplicationById(String applicationId) throws QException {
        return (Application) applicationDao.findById(applicationId);
    }

    @Override
    public void createSystemParameterJpa(SystemParameterJpa systemParameter) throws QException {
        systemParameterCacheManagerBean.create(systemParameter);
    }

    @Override
    public void createGlobalVariableJpa(GlobalVariableJpa globalVariable) throws QException {
        globalVariableDao.create(globalVariable);
    }

    @Override
    public SystemParameterDefinitionJpa createSystemParameterDefinitionJpa(SystemParameterDefinitionJpa systemParameterDefinitionJpa) throws QException {
        return systemParameterDefinitionDao.create(systemParameterDefinitionJpa);
    }

    @Override
    public void updateSystemParameterDefinitionJpa(SystemParameterDefinitionJpa systemParameterDefinitionJpa) throws QException {
        systemParameterDefinitionDao.update(systemParameterDefinitionJpa);
    }

    @Override
    public void updateSystemParameter(SystemParameterJpa systemParameterJpa) throws QException {
        systemParameterCacheManagerBean.update(systemParameterJpa);
    }

    @Override
    public List<SystemParameterJpa> getSystemParameters(Integer agentProfileId) throws QException {
        return systemParameterCacheManagerBean.getParameters(agentProfileId);
    }

    @Override
    public SystemParameterJpa getSystemParameter(Integer profileId, String key) throws QException {
        return systemParameterCacheManagerBean.getSystemParameter(profileId, key);
    }

    @Override
    public SystemParameter getSystemParameterForDefaultAgentProfile(String key) throws QException {
        // QAGENT_DEFAULT_SYSTEM_PARAMETER_ID selects the default agent profile, the same profile
        // every ForDefaultAgentProfile method here uses.
        return systemParameterCacheManagerBean.getSystemParameter(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, key);
    }

    @Override
    public boolean checkIfSystemParameterExists(Integer profileId, String key) throws QException {
        return systemParameterCacheManagerBean.parameterExists(profileId, key);
    }

    @Override
    public boolean checkIfSystemParameterExistsForDefaultAgentProfile(String key) throws QException {
        return checkIfSystemParameterExists(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, key);
    }

    @Override
    public boolean checkIfSystemParameterDefinitionExists(Integer profileId, String key) throws QException {
        // profileId is not used: existence is checked by definition id only, passed as the single
        // map entry id to key.
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put("id", key);
        return systemParameterDefinitionDao.exists(parameters);
    }

    @Override
    public String getSystemParameterValueForDefaultAgentProfile(String key) {
        // Any exception, including a NullPointerException from getValue if no parameter comes
        // back, is logged and mapped to null.
        try {
            SystemParameter systemParameter = systemParameterCacheManagerBean.getSystemParameter(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, key);
            return systemParameter.getValue();
        } catch (Exception e) {
            log.error("Expected System Parameter is missing: " + key);
            return null;
        }
    }

    @Override
    public int getSystemParameterIntValue(String systemParameterName, int defaultValue, int minValue, int maxValue){
        // Example with default 30 and range 1..60: a missing value gives 30; "abc" returns 30 at
        // once, skipping the range check and the info log; "0" or "90" fail the range check and
        // become 30; "45" is returned as 45.
        String paramValue = getSystemParameterValueForDefaultAgentProfile(systemParameterName);
        int value;
        if (paramValue == null) {
            value = defaultValue;
        } else  {
            try {
                value = Integer.valueOf(paramValue).intValue();
            } catch (NumberFormatException e) {
                // The exception sits last in the array, so SLF4J logs it as a throwable beyond the
                // two placeholders.
                log.error("Failed to get {}. Using default value {}", new Object[]{systemParameterName, defaultValue, e});
                return defaultValue;
            }
        }
        // Bounds are inclusive; defaultValue itself is never range-checked, so a default outside
        // the bounds is returned as is.
        if (minValue > value || value > maxValue) {
            log.warn("{} value {} is too {}, using default value {}", new Object[]{systemParameterName, value,
                    (value < minValue) ? "low" : "high", defaultValue});
            value = defaultValue;
        }
        log.info("{} is {}", systemParameterName, value);
        return value;
    }

    @Override
    public SystemParameterDefinitionJpa getSystemParameterDefinition(String key) throws QException {
        return (SystemParameterDefinitionJpa) systemParameterDefinitionDao.findById(key);
    }

    public Set<ApplicationModule> getApplicationModules(ApplicationModule.ApplicationTypeSelection selection) {
        return applicationModuleDao.findAll(selection);
    }

    @Override
    public Set<ApplicationModule> getApplicationModules(String applicationId,
            ApplicationModule.ApplicationTypeSelection selection) {
        return applicationModuleDao.findApplicationModules(applicationId, selection);
    }

    @Override
    public EntityManager getInternalEntityManager() {
        return entityManager;
    }

    /**
     * Helper function to add all application modules
     *
     * @param applicationJpa
     * @param modules
     */
    private void addApplicationModules(ApplicationJpa applicationJpa, Set<ApplicationModule> modules) throws QException {

        // Collects the saved module entities, which then replace the application's module set.
        Set<ApplicationModule> moduleJpas = new HashSet<ApplicationModule>();

        for (ApplicationModule module : modules) {
            ApplicationModuleJpa moduleJpa = new ApplicationModuleJpa(module);

            //Avoid cascade persist of already persistet permissions.
            moduleJpa.setPermissions(null);
            // Links the module to the application created just before, so the module row refers to
            // it when saved.
            moduleJpa.setApplication(applicationJpa);
            // The created instance is kept, so permissions attach to what the DAO returned and the
            // following update saves that set.
            moduleJpa = applicationModuleDao.create(moduleJpa);

            Set<Permission> permissions = module.getPermissions();

            if (permissions != null && permissions.size() > 0) {
                addPermissions(moduleJpa, permissions);
                // The update runs only when permissions were added; a module without permissions
                // is saved once.
                moduleJpa = applicationModuleDao.update(moduleJpa);
            }

            moduleJpas.add(moduleJpa);
        }

        applicationJpa.setModules(moduleJpas);
    }

    /**
     * Helper function to add all permissions for an applcation module
     *
     * @param moduleJpa
     * @param permissions
     */
    private void addPermissions(ApplicationModuleJpa moduleJpa, Set<Permission> permissions) throws QException {

        Set<Permission> permissionJpas = new HashSet<Permission>();

        for (Permission permission : permissions) {
        	
        	PermissionJpa permissionJpa = null;
        	// An incoming PermissionJpa is reused as is, so its module link is overwritten; other
        	// Permission types are copied into a new PermissionJpa carrying only id and permission
        	// level.
        	if (permission instanceof PermissionJpa) {
        		permissionJpa = (PermissionJpa)permission;
        	}
        	else {
	            permissionJpa = new PermissionJpa();
	            permissionJpa.setId(permission.getId());
	            permissionJpa.setPermissionLevel(permission.getPermissionLevel());
        	}

            permissionJpa.setModule(moduleJpa);
            // Each permission is stored through create after its module link is set, and the
            // returned instance goes into the module's set.
            permissionJpa = permissionDao.create(permissionJpa);

            permissionJpas.add(permissionJpa);
        }

        moduleJpa.setPermissions(permissionJpas);
    }

    /**
     * Builds an EVT_PARAMETER_UPDATE event of type SYS_CONFIG carrying parameter id, value and
     * agent profile id, and sends it to the internal message destination.
     */
    private void sendParameterUpdateMessage(String parameterId, String parameterValue, Integer agentProfileId) throws QException {
        QPEvent parameterEvent = new QPEvent("EVT_PARAMETER_UPDATE", EventType.SYS_CONFIG);
        parameterEvent.setParameter("parameterId", parameterId);
        parameterEvent.setParameter("parameterValue", parameterValue);
        parameterEvent.setParameter("agentProfileId", agentProfileId);

        messageSender.sendObjectMessage(MessageDestination.INTERNAL, parameterEvent);
    }

    @Override
    public List<SystemParameter> getApplicationParametersByGroup(String group) throws QException {
        // Copies into a new List<SystemParameter> because Java generics do not let a
        // List<SystemParameterJpa> be returned as that type; the returned list is separate from
        // the one the cache gave.
        List<SystemParameterJpa> parameters = systemParameterCacheManagerBean.findByGroup(group);
        List<SystemParameter> ret = new ArrayList<SystemParameter>();
        for (SystemParameterJpa systemParameterJpa : parameters) {
            ret.add(systemParameterJpa);
        }
        return ret;
    }

    @Override
    public List runSelect(String query) {
        if (log.isDebugEnabled()) {
            log.debug("Running query [{}]", query);
        }
        // The string runs unchanged as native SQL; the result rows are untyped and their shape
        // follows the select list.
        return getInternalEntityManager().createNativeQuery(query).getResultList();
    }

    /**
     * Run the supplied SQL
     *
     * @param sql The SQL to execute
     * @return number of rows affected by SQL
     */
    @Override
    public int runUpdate(String sql) {
        if (log.isDebugEnabled()) {
            log.debug("Running SQL [{}]", sql);
        }
        // Errors are logged at warn level and swallowed, so 0 means either no rows matched or the
        // statement failed.
        int rows = 0;
        try {
            rows = getInternalEntityManager().createNativeQuery(sql).executeUpdate();
        } catch (Exception e) {
            log.warn("Could not execute database update [{}] : {}", sql, e.getMessage());
        }
        return rows;
    }

    @Override
    public ApplicationJpa updateApplication(ApplicationJpa applicationJpa) {
        ApplicationJpa current = null;
        try {
            current = (ApplicationJpa) applicationDao.findById(applicationJpa.getId());
            if (current == null) {

                // A new application flagged distributed is saved disabled; an existing one is
                // overwritten with the caller's entity as given, including its enabled flag.
                if (applicationJpa.isDistributed()) {
                    applicationJpa.setEnabled(false);
                }
                current = applicationDao.create(applicationJpa);

                // A module with the same id as the application is created if absent, with
                // privilege level 20, view index 0 and a link to the saved application.
                ApplicationModuleJpa module = (ApplicationModuleJpa) applicationModuleDao.findById(applicationJpa.getId());
                if (module == null) {
                    module = new ApplicationModuleJpa();
                    module.setId(applicationJpa.getId());
                    module.setPrivilegeLevel(20);
                    module.setApplication(current);
                    module.setViewIndex(0);
                    applicationModuleDao.create(module);
                }
            } else {
                current = applicationDao.update(applicationJpa);
            }

        } catch (Exception e) {
            // Failures are logged, with the full stack only when debug is on, and the method
            // returns whatever current held: null if the lookup failed, the created application if
            // the module step failed, or the found entity if the update failed.
            if (log.isDebugEnabled()) {
                log.error("Failed to update/register central application " + applicationJpa.getId(), e);
            } else {
                log.error("Failed to update/register central application {} : {}", applicationJpa.getId(), e.getMessage());
            }
        }
        return current;
    }

    @Override
    public boolean isStatEnabled() {
        // The first call reads stat.upload.enabled and caches the answer in the static field for
        // later calls.
        if (statIsEnabled != null) {
            return statIsEnabled;
        } else {
            statIsEnabled = checkIfStatIsEnabled();
            return statIsEnabled;
        }
    }

    private boolean checkIfStatIsEnabled() {
        String parameterValue = getSystemParameterValueForDefaultAgentProfile("stat.upload.enabled");
        // Only a case-insensitive "true" enables statistics; a missing parameter (null), an empty
        // value or any other text gives false.
        if (!StringUtils.isEmpty(parameterValue) && parameterValue.equalsIgnoreCase("true")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * These setters let the persistence context and DAOs be supplied without container injection.
     */
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void setApplicationDao(ApplicationDao applicationDao) {
        this.applicationDao = applicationDao;
    }

    public void setApplicationModuleDao(ApplicationModuleDao applicationModuleDao) {
        this.applicationModuleDao = applicationModuleDao;
    }

}
