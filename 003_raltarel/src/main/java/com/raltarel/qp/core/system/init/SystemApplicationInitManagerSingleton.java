/*
 * Seeds the system application's base configuration when the server starts: one instance is
 * created at deployment, after the singleton it depends on has initialized. init routes
 * java.util.logging into SLF4J, runs the inherited application setup for the SYSTEM application,
 * and adds the mobile URL parameter if the default agent profile lacks it. It then runs the agent,
 * fault and customer data makers and logs a checksum message. createInitData registers six
 * application modules and nine system parameters. Each parameter goes through
 * createParameterDefinitionAndValue, which stores a definition and then a value for the default
 * agent profile.
 */
package com.raltarel.qp.core.system.init;

import com.raltarel.qp.constants.QPConstants;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.api.SystemManager;
import com.raltarel.qp.core.domain.aaa.Application;
import com.raltarel.qp.core.domain.aaa.DefaultApplication;
import com.raltarel.qp.core.domain.aaa.DefaultApplicationModule;
import com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa;
import com.raltarel.qp.core.domain.param.SystemParameterJpa;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.ApplicationInitManager;
import com.raltarel.qp.logging.ChecksumLogMessage;

import javax.annotation.PostConstruct;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.ejb.Startup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * The container builds one shared instance at deployment, and the named singleton must finish
 * initializing first.
 */
@Singleton
@Startup
@DependsOn("CFMApplicationInitManagerSingleton")
public class SystemApplicationInitManagerSingleton extends ApplicationInitManager {

    private static final Logger log = LoggerFactory.getLogger(SystemApplicationInitManagerSingleton.class);
    /**
     * Injected by the container. getSystemManager hands it to the superclass, and the upgrade
     * steps cast it back to CentralSystemManager.
     */
    @EJB
    private CentralSystemManager systemManager;

    /**
     * Null unless a setter supplies them; init creates default makers only for the ones still
     * unset.
     */
    private AgentInitDataMaker agentInitDataMaker;
    private FaultInitDataMaker faultInitDataMaker;

    /**
     * Runs once after injection, so systemManager is already set when the data makers receive it.
     */
    @PostConstruct
    public void init() {
        try {
            // Existing root handlers are removed before the bridge is installed, so
            // java.util.logging records are written only through SLF4J and do not also go to the
            // old handlers.
            SLF4JBridgeHandler.removeHandlersForRootLogger();
            SLF4JBridgeHandler.install();
            super.initApplication(DefaultApplication.SYSTEM);
            // Runs after the inherited setup, so the existence check sees whatever that setup
            // stored.
            addSystemParameters();

            // A maker given through setAgentInitDataMaker before init is kept instead of being
            // replaced.
            if (agentInitDataMaker == null) {
                agentInitDataMaker = new AgentInitDataMaker();
            }
            agentInitDataMaker.createInitData(systemManager);

            if (faultInitDataMaker == null) {
                faultInitDataMaker = new FaultInitDataMaker();
            }
            faultInitDataMaker.createInitData(systemManager);

            // Built fresh on every call and given no manager, unlike the two makers above.
            new CustomerDataMaker().createInitData();
            
            String logMessage = new ChecksumLogMessage().getLogMessage();
            log.info(logMessage);
        } catch (QException e) {
            log.error("Init failed", QException.getQPStackTrace(e));
        }
    }

    /**
     * The existence check keeps repeated startups from creating a second mobile.api.url definition
     * and value.
     */
    private void addSystemParameters() throws QException {
        if (!systemManager.checkIfSystemParameterExistsForDefaultAgentProfile("mobile.api.url")) {
            createMobileURL();
        }
    }

    /**
     * Creates a visible, non-central STRING parameter with view index 3, using the same path as
     * every other parameter.
     */
    private void createMobileURL() throws QException {
        createParameterDefinitionAndValue("mobile.api.url", //id
                false, //override
                SystemParameterDefinitionJpa.ValueType.STRING, //type
                3, //viewIndex
                "http://MobileTicket/MyVisit/CurrentStatus", //defaultValue
                "", //validation 
                "", //extra
                false, //central
                false); //isHidden
    }

    /**
     * Runs module updates before parameters. The three license parameters pass isHidden true and
     * so become invisible, and the connector JNDI name, beat flag and mobile credentials are
     * marked central.
     */
    @Override
    public void createInitData(Application application) throws QException {
            systemManager.updateApplicationModule(DefaultApplicationModule.CONNECT_ADMIN);
            systemManager.updateApplicationModule(DefaultApplicationModule.CONNECT_CUSTOMER);
            systemManager.updateApplicationModule(DefaultApplicationModule.CONNECT_ENTRY_POINT);
            systemManager.updateApplicationModule(DefaultApplicationModule.CONNECT_MANAGEMENT_INFORMATION);
            systemManager.updateApplicationModule(DefaultApplicationModule.CONNECT_PRESENTATION_POINT);
            systemManager.updateApplicationModule(DefaultApplicationModule.CONNECT_SERVICE_POINT);

            createParameterDefinitionAndValue("general.system.locale", false, SystemParameterDefinitionJpa.ValueType.STRING, 1, "en",
                    "", "", false, false);

            createParameterDefinitionAndValue("general.connector.date.time.format", false, SystemParameterDefinitionJpa.ValueType.STRING, 1, "HH:mm",
                    "", "", false, false);

            createParameterDefinitionAndValue("general.connector.customer.external.jndi.name", false, SystemParameterDefinitionJpa.ValueType.STRING, 2,
                    "java:global/customCustomerDb/customerdbintegration/CustomerCentralManagerBean", "", "", true, false);

            createParameterDefinitionAndValue("license.serial.number", false, SystemParameterDefinitionJpa.ValueType.STRING, 0, "XXXX-XXXX-XXXX-XXXX",
                    "", "", false, true);

            createParameterDefinitionAndValue("license.product.name", false, SystemParameterDefinitionJpa.ValueType.STRING, 0, "Orchestra",
                    "", "", false, true);

            createParameterDefinitionAndValue("license.licensee.name", false, SystemParameterDefinitionJpa.ValueType.STRING, 0, "",
                    "", "", false, true);

            // The pattern accepts only the exact strings "true" or "false"; "TRUE" fails.
            createParameterDefinitionAndValue("general.beat.enabled", false, SystemParameterDefinitionJpa.ValueType.BOOLEAN, 1, "false",
                    "^(true|false)$", "", true, false);

            // The value must start with a lowercase letter followed by lowercase letters, digits
            // or commas: "mobile1" matches, "1mobile" does not.
            createParameterDefinitionAndValue("mobile.api.user", false, SystemParameterDefinitionJpa.ValueType.STRING, 1, "mobile",
                    "^[a-z]+[a-z,0-9]*$", "", true, false);

            // The lookaheads require at least eight characters, including a digit, a lowercase
            // letter and an uppercase letter: "Abcdefg1" matches, "abcdefg1" does not.
            createParameterDefinitionAndValue("mobile.api.pass", false, SystemParameterDefinitionJpa.ValueType.PASSWORD, 2, "",
                    "^.*(?=.{8,})(?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).*$", "", true, false);
    }

    /**
     * The value is always taken from the stored definition's default, so every parameter created
     * here starts at its default for the default agent profile.
     */
    void createParameterDefinitionAndValue(String id, boolean override, SystemParameterDefinitionJpa.ValueType type, int viewIndex,
            String defaultValue, String validation, String extra, boolean central, boolean isHidden) throws QException {

        SystemParameterDefinitionJpa paramDefinition = new SystemParameterDefinitionJpa(id, override, type, viewIndex, defaultValue,
                validation, extra, central);
        // From here on the instance returned by the manager is used, not the one built above.
        paramDefinition = systemManager.createSystemParameterDefinitionJpa(paramDefinition);

        // The visibility flag is set on the returned instance, after the create call.
        paramDefinition.setVisible(!isHidden);

        // QAGENT_DEFAULT_SYSTEM_PARAMETER_ID ties the value to the default agent profile.
        SystemParameterJpa param = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, paramDefinition.getDefaultValue(),
                paramDefinition);

        systemManager.createSystemParameterJpa(param);
    }

    @Override
    protected SystemManager getSystemManager() {

        return systemManager;
    }

    /**
     * Lets code outside the container supply the manager that init and createInitData use.
     */
    public void setSystemManager(CentralSystemManager systemManager) {
        this.systemManager = systemManager;
    }

    public void setAgentInitDataMaker(AgentInitDataMaker agentInitDataMaker) {
        this.agentInitDataMaker = agentInitDataMaker;
    }

    public void setFaultInitDataMaker(FaultInitDataMaker faultInitDataMaker) {
        this.faultInitDataMaker = faultInitDataMaker;
    }
}
