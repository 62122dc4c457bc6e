/*
 * Keeps the agent's application records in step with application registry notifications, central
 * configuration pushes and device counts. Registry REGISTER and UNREGISTER callbacks reach update
 * and run inside a TransactionTemplate, either saving the application plus one matching module or
 * clearing its enabled flag. saveSystemConfiguration writes system parameters into the shared
 * SystemParameterCache first, then builds and registers each configured application, then
 * refreshes LDAP group mappings from central when that is switched on. init must run after
 * construction for registry callbacks to arrive, and the DAO, connection, LDAP and cache setters
 * must be called before the methods that use them.
 */
package com.raltarel.qp.jiql.core;

import com.raltarel.qp.api.command.CommandType;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.device.DefaultDeviceType;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.core.aaa.dto.LdapGroupMapping;
import com.raltarel.qp.core.aaa.shiro.QPApplicationRegistry;
import com.raltarel.qp.core.api.ConnectionManager;
import com.raltarel.qp.core.common.QPCommand;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.xml.qagent.SystemParameterXml;
import com.raltarel.qp.core.xml.qagent.v2.ApplicationXmlV2;
import com.raltarel.qp.core.xml.qagent.v2.SystemConfigurationXmlV2;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.aaa.LdapManager;
import com.raltarel.qp.jiql.core.dm.UnitManager;
import com.raltarel.qp.jiql.core.domain.QAgentApplicationDao;
import com.raltarel.qp.jiql.core.domain.QAgentApplicationJpa;
import com.raltarel.qp.jiql.core.domain.QAgentApplicationModuleDao;
import com.raltarel.qp.jiql.core.domain.QAgentApplicationModuleJpa;
import com.raltarel.qp.jiql.core.domain.QAgentSystemParameterJpa;
import com.raltarel.qp.jiql.core.util.PropertiesUtil;
import com.raltarel.qp.jiql.core.util.XMLDomainUtil;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

public class SystemManagerBean implements SystemManager, Observer {

    /**
     * The logger is named after the SystemManager interface, not this class, so its output appears
     * under that category.
     */
    Logger log = LoggerFactory.getLogger(SystemManager.class);

    /**
     * Built once from the injected transaction manager and used only by the registry callbacks;
     * the other methods call the DAOs directly without it.
     */
    private final TransactionTemplate transactionTemplate;
    QAgentApplicationDao applicationDao;
    QAgentApplicationModuleDao applicationModuleDao;
    ConnectionManager connectionManager;
    LdapManager ldapManager;
    UnitManager unitManager;
    private SystemParameterCache systemParameterCache;

    /**
     * Read from PropertiesUtil at construction; isCentral compares it with "central", and
     * constructApplicationURL uses that result to decide whether to prefix URLs.
     */
    String qAgentId;
    
    /**
     * Static, so the first isStatEnabled result is shared by every instance and kept for the life
     * of the class; null means not yet computed.
     */
    private static Boolean statIsEnabled = null;

    public SystemManagerBean(PlatformTransactionManager transactionManager) {
        transactionTemplate = new TransactionTemplate(transactionManager);
        qAgentId = PropertiesUtil.getAgentId();
    }

    /**
     * Subscribing is what makes update receive registry notifications; any Throwable is only
     * logged, leaving the bean usable but without those callbacks.
     */
    public void init() throws Exception {
        try {
            QPApplicationRegistry.getInstance().registerSubscriber(this);
        } catch (Throwable t) {
            log.warn("Could not register as Application registry listener");
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only notifications from an ApplicationObservable are handled; the id comes from its
        // applicationId entry and the action from arg's string form, and actions other than
        // REGISTER and UNREGISTER are ignored.
        if (o instanceof QPApplicationRegistry.ApplicationObservable) {
            final QPApplicationRegistry.ApplicationObservable appData = (QPApplicationRegistry.ApplicationObservable) o;
            final String id = (String) appData.get("applicationId");

            final String action = arg.toString();

            switch (action) {
                case "REGISTER":
                    registerApplication(id, appData);
                    break;
                case "UNREGISTER":
                    disableApplication(id);
                    break;
            }
        }
    }

    /**
     * Exceptions thrown inside the callback are logged at debug level and swallowed, so the
     * template still completes normally and commits; only failures of the template itself reach
     * the outer handler.
     */
    public void disableApplication(final String application) {
        try {
            transactionTemplate.execute(new TransactionCallbackWithoutResult() {
                @Override
                protected void doInTransactionWithoutResult(TransactionStatus status) {
                    try {
                        QAgentApplicationJpa applicationJpa = (QAgentApplicationJpa) applicationDao.findById(application);
                        if (applicationJpa != null) {
                            log.info("Disabling application {}", application);
                            applicationJpa.setEnabled(false);
                        }
                        updateApplication(applicationJpa);
                    } catch (Exception e) {
                        log.debug("Could not update application [{}]", application);
                    }
                }
            });
        } catch (Exception e) {
            log.debug("Could not disable application [{}]. {}", application, e.getMessage());
        }
    }

    /**
     * Builds a fresh record from the registry data instead of loading the stored one, so each
     * field set below is overwritten on every registration.
     */
    protected void registerApplication(final String appId, final QPApplicationRegistry.ApplicationObservable appData) {

        // A null observable means nothing to register, so no transaction is started.
        if (appData == null) {
            return;
        }

        try {
            transactionTemplate.execute(new TransactionCallbackWithoutResult() {
                @Override
                protected void doInTransactionWithoutResult(TransactionStatus status) {
                    try {
                        log.info("Registering application {}", appId);
                        QAgentApplicationJpa app = new QAgentApplicationJpa();

                        app.setId(appId);
                        app.setUrl(appData.get("context").toString());
                        app.setEnabled((Boolean) appData.get("enabled"));
                        app.setBranchApplication((Boolean) appData.get("branchApplication"));
                        // distributed is the negation of centralApplication: centralApplication
                        // true gives distributed false, which marks the module below and lets the
                        // APPLICATION_CREATE event be sent.
                        app.setDistributed(!(Boolean) appData.get("centralApplication"));
                        app.setViewIndex((Integer) appData.get("viewIndex"));
                        app.setVersion((Integer) appData.get("version"));

                        updateApplication(app);

                        // The module reuses the application id and copies its enabled and
                        // distributed flags, so it mirrors the application as just saved.
                        QAgentApplicationModuleJpa module = new QAgentApplicationModuleJpa();
                        module.setId(app.getId());
                        module.setApplication(app);
                        module.setEnabled(app.isEnabled());
                        module.setDistributed(app.isDistributed());

                        updateApplicationModule(module);

                        try {
                            QPEvent applicationCreateEvent = new QPEvent("APPLICATION_CREATE", EventType.QAGENT);
                            // Every registry entry is copied into the event; a value that is not
                            // Serializable raises ClassCastException, which neither QException
                            // handler catches, so the template rolls the transaction back and the
                            // outer handler logs the error.
                            for (String key : appData.keys()) {
                                applicationCreateEvent.setParameter(key, (Serializable) appData.get(key));
                            }

                            // Only central applications are announced to central
                            if (!app.isDistributed()) {
                                connectionManager.sendEvent(applicationCreateEvent);
                            }
                        } catch (QException e) {
                            // A failed send to central is only logged; the application and module
                            // writes above still commit.
                            log.info("Could not register application with central");
                        }

                    } catch (QException e) {
                        log.debug("Could not update application [{}]", appId);
                    }
                }
            });
        } catch (Exception e) {
            log.error("Registering application {} failed. {}", appId.toUpperCase(), e.getMessage());
        }
    }

    @Override
    public QAgentApplicationJpa registerApplication(QAgentApplicationJpa application) throws QException {
        String applicationId = application.getId();
        // For distributed workstation and reception records the incoming enabled flag is replaced
        // by the stored one, keeping the state enableDistributedApplications derives from device
        // counts; a record not stored yet keeps its incoming flag, and every other application is
        // saved as passed.
        if (application.isDistributed()
                && ("workstation".equals(applicationId) || "reception".equals(applicationId))) {
            QAgentApplicationJpa current = (QAgentApplicationJpa) applicationDao.findById(application.getId());
            if (current != null) {
                application.setEnabled(current.isEnabled());
            }
        }
        return updateApplication(application);
    }

    @Override
    public void deleteApplication(String id) throws QException {
        applicationDao.deleteById(id);
    }

    @Override
    public void enableApplication(String application) {
        // Runs without the transaction template and writes only when the record exists; an unknown
        // id is silently ignored and a QException is logged at error level.
        try {
            QAgentApplicationJpa applicationJpa = (QAgentApplicationJpa) applicationDao.findById(application);
            if (applicationJpa != null) {
                applicationJpa.setEnabled(true);
                applicationDao.update(applicationJpa);
                log.info("Enabled application {}", application);
            }
        } catch (QException e) {
            log.error("Could not enable application [{}]. {}", application, e.getMessage());
        }
    }

    @Override
    public QAgentApplicationJpa updateApplication(QAgentApplicationJpa applicationJpa) throws QException {
        if (log.isDebugEnabled())
            log.debug("Updating application : {}", applicationJpa.getId());

        return applicationDao.update(applicationJpa);
    }

    @Override
    public void updateApplicationModule(QAgentApplicationModuleJpa applicationModuleJpa) throws QException {
        applicationModuleDao.update(applicationModuleJpa);
    }

    @Override
    public Set<QAgentApplicationJpa> getDistributedApplications() throws QException {
        return applicationDao.getDistributedApplications();
    }

    @Override
    public String getAgentParameter(String parameterId) throws QException {
        // Read through PropertiesUtil, not from the SystemParameterCache.
        return PropertiesUtil.getProperty(parameterId);
    }

    @Override
    public void enableDistributedApplications() throws QException {
        // Each of the two software device applications is enabled when at least one application of
        // its device type is counted and disabled when none is; a missing record is skipped.
        QAgentApplicationJpa workstation = (QAgentApplicationJpa) applicationDao.findById("workstation");
        if (workstation != null) {
            int numberOfApplications = applicationDao.countDeviceTypeApplications(DefaultDeviceType.SW_WORKSTATION);
            toggleApplication(workstation, numberOfApplications);
        }

        QAgentApplicationJpa reception = (QAgentApplicationJpa) applicationDao.findById("reception");
        if (reception != null) {
            int numberOfApplications = applicationDao.countDeviceTypeApplications(DefaultDeviceType.SW_RECEPTION);
            toggleApplication(reception, numberOfApplications);
        }
    }

    /**
     * Checks whether the passed application should be enabled or disabled and stores the change.
     */
    private void toggleApplication(QAgentApplicationJpa application, int numberOfApplications) throws QException {
        // Writes only on a change: a disabled record with a count of 3 becomes enabled and is
        // saved, an enabled one with 0 becomes disabled and is saved, and an enabled one with 3 or
        // a disabled one with 0 is left without a DAO call.
        if (numberOfApplications > 0 && !application.isEnabled()) {
            application.setEnabled(true);
            applicationDao.update(application);
        } else if (numberOfApplications == 0 && application.isEnabled()) {
            application.setEnabled(false);
            applicationDao.update(application);
        }
    }

    @Override
    public Set<QAgentApplicationJpa> getAllApplications() throws QException {
        // Copies the DAO result into a new HashSet, so records equal by equals collapse into one
        // and list order is lost.
        Set<QAgentApplicationJpa> applicationJpas = new HashSet<>();
        applicationJpas.addAll(applicationDao.getAll());
        return applicationJpas;
    }

    @Override
    public void saveSystemConfiguration(SystemConfigurationXmlV2 systemConfigurationV2) throws QException {
        // A null configuration does nothing, not even clearing the authorization cache.
        if (systemConfigurationV2 != null) {
            // Parameters are written before applications so the URL building and the LDAP check
            // below read the newly received protocol, port and aaa.ldap.enabled values from the
            // cache.
            if (systemConfigurationV2.getSystemParameters() != null) {
                for (SystemParameterXml systemParameter : systemConfigurationV2.getSystemParameters()) {
                    QAgentSystemParameterJpa systemParameterJpa =
                            new QAgentSystemParameterJpa(systemParameter.getId(), systemParameter.getValue());
                    systemParameterCache.update(systemParameterJpa);
                }
            }

            List<ApplicationXmlV2> applicationsXml = systemConfigurationV2.getApplications();
            if (null != applicationsXml) {

                for (ApplicationXmlV2 applicationXml : applicationsXml) {
                    // Each application gets its URL built before its modules are attached, and is
                    // saved through registerApplication, so workstation and reception keep their
                    // stored enabled flag.
                    QAgentApplicationJpa app = XMLDomainUtil.createApplicationFromXML(applicationXml);
                    constructApplicationURL(app);
                    app.setApplicationModules(XMLDomainUtil.createApplicationModules(applicationXml, app));
                    registerApplication(app);
                }
            }

            // Boolean.parseBoolean accepts only "true", ignoring case; any other value, including
            // an empty one, skips the LDAP refresh.
            String ldapEnabled = systemParameterCache.getSystemParameter("aaa.ldap.enabled").getValue();
            if (Boolean.parseBoolean(ldapEnabled)) {
                updateLdapMappingsFromCentral();
            }

            clearUserAuthorizationCache();
        }

    }

    /**
     * The mapping list is fetched from central before local data is touched, so if sendCommand
     * throws the existing mappings stay; once a reply arrives all local mappings are deleted and
     * the received ones written back one by one, and a null conversion result leaves none.
     */
    private void updateLdapMappingsFromCentral() throws QException {
        log.info("Updating LDAP Group mappings from central");
        QPCommand command = new QPCommand("GET_LDAP_MAPPINGS", CommandType.QAGENT_MANAGER);
        Result ldapMappingResult = connectionManager.sendCommand(command);
        String jsonArray = (String) ldapMappingResult.getResult();
        List<LdapGroupMapping> mappings =
                JsonUtil.convertArrayResult(jsonArray, LdapGroupMapping[].class, LdapGroupMapping.class);
        ldapManager.deleteLdapGroupMappings();
        if (mappings != null) {
            for (LdapGroupMapping mapping : mappings) {
                if (log.isDebugEnabled())
                    log.debug("Updating LDAP group mapping [{}]", mapping);
                ldapManager.updateLdapGroupMapping(mapping);
            }
        }

        clearUserAuthorizationCache();
    }

    @Override
    public void clearUserAuthorizationCache() {
    }

    private void constructApplicationURL(QAgentApplicationJpa app) throws QException {
        if (!app.isDistributed() && !isCentral()) {
            if (app.getUrl() == null) {
                return;
            }
            String protocol =
                    systemParameterCache.getSystemParameterValue("agent.runtime.central.http.protocol", "http");
            // The host comes from PropertiesUtil while protocol and port come from the system
            // parameter cache.
            String host = PropertiesUtil.getProperty("central.host", "localhost");
            String port = systemParameterCache.getSystemParameterValue("agent.runtime.central.http.port", "8080");

            app.setUrl(protocol + "://" + host + ":" + port + "/" + app.getUrl());
        }
    }

    @Override
    public boolean isCentral() {

        return qAgentId.equals("central");
    }

    @Override
    public void handleEvent(Event event) throws QException {
        // Only LDAP_GROUP_UPDATE triggers work, re-pulling the group mappings from central; a null
        // event and every other name are ignored.
        if (event != null) {
            switch (event.getEventName()) {
                case "LDAP_GROUP_UPDATE":
                        updateLdapMappingsFromCentral();
                        break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean isStatEnabled() {
        // After the first call the stored flag is returned without reading the cache, so a later
        // change to stat.upload.enabled is not seen here.
        if (statIsEnabled != null) {
            return statIsEnabled;
        }
        statIsEnabled = checkIfStatIsEnabled();
        return statIsEnabled;
    }

    private boolean checkIfStatIsEnabled() {
        // An empty or missing value gives false, "true" in any case gives true, any other text
        // such as "yes" gives false, and a QException from the cache gives true.
        try {
            String parameterValue = systemParameterCache.getSystemParameterValue("stat.upload.enabled");
            if (StringUtils.isEmpty(parameterValue)) {
                return false;
            } else if (parameterValue.equalsIgnoreCase("true")) {
                return true;
            }
        } catch (QException e) {
            log.error("Could not verify if stat is enabled. Assuming true", QException.getQPStackTrace(e));
            return true;
        }
        return false;
    }

    /**
     * Collaborators are injected through these setters; each must be set before the methods that
     * use it run.
     */
    public void setApplicationDao(QAgentApplicationDao applicationDao) {
        this.applicationDao = applicationDao;
    }

    public void setApplicationModuleDao(QAgentApplicationModuleDao applicationModuleDao) {
        this.applicationModuleDao = applicationModuleDao;
    }

    public void setConnectionManager(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    public void setLdapManager(LdapManager ldapManager) {
        this.ldapManager = ldapManager;
    }

    public UnitManager getUnitManager() {
        return unitManager;
    }

    public void setUnitManager(UnitManager unitManager) {
        this.unitManager = unitManager;
    }

    public void setSystemParameterCache(SystemParameterCache systemParameterCache) {
        this.systemParameterCache = systemParameterCache;
    }
}
