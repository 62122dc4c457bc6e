/*
 * Builds the XML configuration documents that queue agents download, and records agents when they
 * register. getQAgentXMLConfig picks format 1 or 2. Each format gathers the system configuration
 * (applications with their modules, plus parameters), the agent's published branch configurations
 * and all device types from the DAOs and the central system manager, then marshals the result with
 * a lazily created XmlUtil. Format 2 also attaches per-agent configuration timestamps and widget
 * versions, and for some agent versions it appends two fixed applications. User export turns a
 * stored system user into a UserXml with a branch assignment string, permissions and a locale
 * code. The registration methods find the agent by id, create it when it is absent, then pass the
 * connection status to AgentManager.
 */
package com.raltarel.qp.core.qagent;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.api.util.UserUtil;
import com.raltarel.qp.constants.QPConstants;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.agent.AgentProfileState;
import com.raltarel.qp.core.agent.AgentState;
import com.raltarel.qp.core.agent.ConfigurationGroup;
import com.raltarel.qp.core.agent.ConfigurationTimestampManager;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.domain.aaa.Application;
import com.raltarel.qp.core.domain.aaa.ApplicationDao;
import com.raltarel.qp.core.domain.aaa.ApplicationJpa;
import com.raltarel.qp.core.domain.aaa.ApplicationModule;
import com.raltarel.qp.core.domain.aaa.ApplicationModuleJpa;
import com.raltarel.qp.core.domain.aaa.RoleCacheManagerBean;
import com.raltarel.qp.core.domain.aaa.RoleJpa;
import com.raltarel.qp.core.domain.aaa.SystemParameter;
import com.raltarel.qp.core.domain.aaa.SystemUserJpa;
import com.raltarel.qp.core.domain.aaa.UserDao;
import com.raltarel.qp.core.domain.agent.AgentManager;
import com.raltarel.qp.core.domain.agent.QueueAgentDao;
import com.raltarel.qp.core.domain.agent.QueueAgentJpa;
import com.raltarel.qp.core.domain.agent.QueueAgentProfileJpa;
import com.raltarel.qp.core.domain.cfm.ServiceDao;
import com.raltarel.qp.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.core.domain.cfm.SystemConfigDao;
import com.raltarel.qp.core.domain.lang.LanguageDao;
import com.raltarel.qp.core.domain.param.SystemParameterJpa;
import com.raltarel.qp.core.domain.publish.BranchPublishedConfigDao;
import com.raltarel.qp.core.domain.publish.PublishedTicketTemplateDao;
import com.raltarel.qp.core.unit.domain.DeviceTypeDao;
import com.raltarel.qp.core.unit.domain.DeviceTypeJpa;
import com.raltarel.qp.core.widget.ejb.WidgetManager;
import com.raltarel.qp.core.xml.QueueAgentSettingsXml;
import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.qagent.ApplicationModuleXml;
import com.raltarel.qp.core.xml.qagent.ApplicationXml;
import com.raltarel.qp.core.xml.qagent.BranchInfoXml;
import com.raltarel.qp.core.xml.qagent.ConfigurationTimestampsXml;
import com.raltarel.qp.core.xml.qagent.DeviceTypeXml;
import com.raltarel.qp.core.xml.qagent.JiqlConfigurationXml;
import com.raltarel.qp.core.xml.qagent.JiqlServiceXml;
import com.raltarel.qp.core.xml.qagent.PermissionXml;
import com.raltarel.qp.core.xml.qagent.SystemConfigurationXml;
import com.raltarel.qp.core.xml.qagent.SystemParameterXml;
import com.raltarel.qp.core.xml.qagent.UserPropertyXml;
import com.raltarel.qp.core.xml.qagent.UserXml;
import com.raltarel.qp.core.xml.qagent.WidgetVersionsXml;
import com.raltarel.qp.core.xml.qagent.v2.ApplicationXmlV2;
import com.raltarel.qp.core.xml.qagent.v2.ConfigurationXmlV2;
import com.raltarel.qp.core.xml.qagent.v2.SystemConfigurationXmlV2;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.DaemonUtil;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bean responsible for export queue agent configurations.
 *
 */
@Stateless
public class ConfigExportManagerBean implements ConfigExportManager {

    /**
     * Queue agent settings put into every version 1 document. The two time strings are passed
     * unchanged to QueueAgentSettingsXml.
     */
    private static final QueueAgentSettingsXml DEFAULT_QE_SETTINGS = new QueueAgentSettingsXml("01:00", "23:59");

    private final Logger log = LoggerFactory.getLogger(ConfigExportManagerBean.class);

    /**
     * Not injected. getXMLUtil creates it on first use, and this bean instance then reuses it for
     * every later version 1 or version 2 marshalling.
     */
    private XmlUtil xmlUtil;

    private TimeUtilV2 timeUtilV2 = new TimeUtilV2();

    @EJB
    private SystemConfigDao systemConfigDao;

    @EJB
    private QueueAgentDao queueAgentDao;

    @EJB
    private BranchPublishedConfigDao branchPublishedConfigDao;

    @EJB
    private PublishedTicketTemplateDao publishedTicketTemplateDao;

    @EJB
    private UserDao userDao;

    @EJB
    private LanguageDao languageDao;

    @EJB
    private CentralSystemManager systemManager;

    @EJB
    private ApplicationDao applicationDao;

    @EJB
    private DeviceTypeDao deviceTypeDao;

    @EJB
    private ServiceDao serviceDao;

    @EJB
    private AgentManager agentManager;

    @EJB
    private ConfigurationTimestampManager configurationTimestampManager;

    @EJB
    private WidgetManager widgetManager;

    @EJB
    private RoleCacheManagerBean roleCacheManagerBean;

    /**
     * Limit used by getUsersForBranch. A branch with more active users than this gets null instead
     * of a user list.
     */
    private static final int MAX_USERS = 20;

    /**
     * Any configurationXmlVersion other than 1 or 2 matches no case, so null is returned.
     * jiqlVersion is only passed on for version 2, where it decides whether fixed applications are
     * added.
     */
    @Override
    public String getQAgentXMLConfig(final String jiqlId, final int configurationXmlVersion, final String jiqlVersion) throws QException {
        String xml = null;
        switch (configurationXmlVersion) {
            case 1: xml = getConfigurationXmlVersion1(jiqlId); break;
            case 2: xml = getConfigurationXmlVersion2(jiqlId, jiqlVersion); break;
        }
        return xml;
    }

    /**
     * Builds the version 1 document: version number, default settings, system configuration with
     * per-application parameters, published branches and device types, in that order. The XML is
     * then marshalled and written to the log only when debug is enabled.
     */
    private String getConfigurationXmlVersion1(String jiqlId) throws QException {
        JiqlConfigurationXml jiqlConfigurationXml = new JiqlConfigurationXml();
        jiqlConfigurationXml.setVersion(1);
        jiqlConfigurationXml.setQueueAgentSettings(DEFAULT_QE_SETTINGS);
        jiqlConfigurationXml.setSystemConfiguration(getSystemConfigurationV1(jiqlId));
        List<BranchInfoXml> branchInfoXmls = getPublishedBranchConfigurations(jiqlId);
        jiqlConfigurationXml.setBranches(branchInfoXmls);
        jiqlConfigurationXml.setDeviceTypes(getDeviceTypes(jiqlId));
        String xml = getXMLUtil().java2Xml(jiqlConfigurationXml);
        if (log.isDebugEnabled()) {
            log.debug(xml);
        }
        return xml;
    }

    /**
     * The system configuration must be set first. The fixed applications below are appended to the
     * list reached through getSystemConfiguration().getApplications(), not through a setter.
     */
    private String getConfigurationXmlVersion2(final String agentId, final String jiqlVersion) throws QException {
        final ConfigurationXmlV2 configurationXmlV2 = new ConfigurationXmlV2();
        configurationXmlV2.setSystemConfiguration(getSystemConfigurationV2(agentId));
        final List<BranchInfoXml> branchInfoXmls = getPublishedBranchConfigurations(agentId);
        configurationXmlV2.setBranches(branchInfoXmls);
        configurationXmlV2.setDeviceTypes(getDeviceTypes(agentId));

        // For agent versions where doesAgentSupportNullModules returns false, two fixed
        // applications are added. Each has one enabled, non-distributed module whose id and
        // application id equal the application id.
        if (!doesAgentSupportNullModules(jiqlVersion)) {
            final ApplicationModuleXml entryPointModule = new ApplicationModuleXml();
            entryPointModule.setApplicationId("entryPoint");
            entryPointModule.setId("entryPoint");
            entryPointModule.setEnabled(true);
            entryPointModule.setDistributed(false);
            List<ApplicationModuleXml> modules = Arrays.asList(entryPointModule);
            // Following the argument order used in getApplicationsV2, this is version 1, not
            // enabled, distributed, a branch application, with url "reception", view index 20 and
            // the given icon path.
            final ApplicationXmlV2 entryPointApplication = new ApplicationXmlV2("entryPoint", 1, false, true, true, "reception", 20, "images/icons/application.png", modules);

            final ApplicationModuleXml servicePointModule = new ApplicationModuleXml();
            servicePointModule.setApplicationId("servicePoint");
            servicePointModule.setId("servicePoint");
            servicePointModule.setEnabled(true);
            servicePointModule.setDistributed(false);
            modules = Arrays.asList(servicePointModule);
            // Same shape as the entry-point application. Only the id, the url
            // "workstationterminal" and the view index 10 differ.
            final ApplicationXmlV2 servicePointApplication = new ApplicationXmlV2("servicePoint", 1, false, true, true, "workstationterminal", 10, "images/icons/application.png", modules);

            configurationXmlV2.getSystemConfiguration().getApplications().add(entryPointApplication);
            configurationXmlV2.getSystemConfiguration().getApplications().add(servicePointApplication);
        }

        // Timestamps and widget versions are added only to format 2. Both are read fresh on each
        // call.
        addAgentUpdateTimeStamps(agentId, configurationXmlV2);
        addWidgetVersions(configurationXmlV2);
        final String xml = getXMLUtil().java2Xml(configurationXmlV2);
        if (log.isDebugEnabled()) {
            log.debug(xml);
        }
        return xml;
    }

    protected boolean doesAgentSupportNullModules(final String jiqlVersion) {
        // Use sane defaults
        // Trunk behaves like 2.3.1 @519
        try {
            if (jiqlVersion == null) return true;
            // The split is only read in the 2.3.1 branch, where index 3 is the fourth
            // dot-separated part.
            final String[] split = jiqlVersion.split("\\.");
            if (jiqlVersion.startsWith("2.2.3")) return false; // 2.2.3 does not support null modules
            if (jiqlVersion.startsWith("2.3.0")) return false; // 2.3.0 does not support null modules
            if (jiqlVersion.startsWith("2.3.1")) {
                if (!jiqlVersion.contains("TRUNK")) {
                    // If "2.3.1" has no fourth part, or that part is not a number, an exception is
                    // thrown here and the catch block returns true.
                    final int buildNumber = Integer.parseInt(split[3]);
                    if (buildNumber < 519) return false;
                }
                return true;
            }
            // Both remaining paths return true, so any version not matched above, with or without
            // "TRUNK", allows null modules.
            if (!jiqlVersion.contains("TRUNK")) return true; // Don't create "entrypoint" and "servicepoint" modules for future jiql releases
            return true;
        } catch (final Exception e) {
            log.error("Unable to parse jiql version (" + jiqlVersion + "), defaulting to allow null modules.");
            return true;
        }
    }

    /**
     * Exports every device type returned by getAll. agentId is not used to filter the list.
     */
    private List<DeviceTypeXml> getDeviceTypes(final String agentId) throws QException {
        final List<DeviceTypeJpa> deviceTypes = this.deviceTypeDao.getAll();
        final List<DeviceTypeXml> deviceTypeXmls = new ArrayList<DeviceTypeXml>(deviceTypes.size());
        for (final DeviceTypeJpa deviceType : deviceTypes) {
            final DeviceTypeXml xml = new DeviceTypeXml(deviceType);
            deviceTypeXmls.add(xml);
        }

        return deviceTypeXmls;
    }

    /**
     * Delegates fully to the DAO. The branch list for the agent is built there, and user lists are
     * not filled in here.
     */
    private List<BranchInfoXml> getPublishedBranchConfigurations(String qagentId) throws QException {
        return branchPublishedConfigDao.getBranchConfigurationForAgent(qagentId);
    }
    
    /**
     * Each list is set only when it is non-null and non-empty. Otherwise the setter is skipped and
     * the XML object keeps its own default.
     */
    @Override
    public SystemConfigurationXml getSystemConfigurationV1(final String jiqlId) throws QException {
        final SystemConfigurationXml systemConfigurationXml = new SystemConfigurationXml();
        // In version 1, every application carries its own filtered parameters taken from the
        // default parameter set.
        List<ApplicationXml> applications = getApplicationsV1();
        if (applications != null && applications.size() > 0) {
            systemConfigurationXml.setApplications(applications);
        }

        // General parameters are a fixed whitelist of the default parameters, with some ids
        // renamed. See getGeneralParameters.
        List<SystemParameterXml> generalParameters = getGeneralParameters();
        if (generalParameters != null && generalParameters.size() > 0) {
            systemConfigurationXml.setGeneralParameters(generalParameters);
        }
        return systemConfigurationXml;
    }

    /**
     * Version 2 puts the parameters at system level instead of per application. It resolves the
     * agent's profile first, then merges the profile's parameters over the defaults.
     */
    public SystemConfigurationXmlV2 getSystemConfigurationV2(final String agentId) throws QException {
        final SystemConfigurationXmlV2 systemConfigurationXmlV2 = new SystemConfigurationXmlV2();
        final List<ApplicationXmlV2> applications = getApplicationsV2();
        if (applications != null && applications.size() > 0) {
            systemConfigurationXmlV2.setApplications(applications);
        }

        // Requires that the agent already exists. getAgentProfileId uses the DAO result without a
        // null check.
        final Integer agentProfileId = getAgentProfileId(agentId);
        final List<SystemParameterXml> systemParameters = getSystemParametersForAgentProfile(agentProfileId);
        if (systemParameters != null && systemParameters.size() > 0) {
            systemConfigurationXmlV2.setSystemParameters(systemParameters);
        }
        return systemConfigurationXmlV2;
    }

    private Integer getAgentProfileId(final String agentId) throws QException {
        // An unknown agentId gives null here and then fails on the next dereference, so agents
        // must be registered before their configuration is requested.
        final QueueAgentJpa agent = queueAgentDao.findById(agentId);
        QueueAgentProfileJpa agentProfile = null;

        // While a prepared profile is DEPLOYING it takes precedence over the current one, so the
        // exported parameters are those of the profile being deployed.
        if (agent.getPreparedProfileState() == AgentProfileState.DEPLOYING) {
            agentProfile = agent.getPreparedProfile();
        } else {
            agentProfile = agent.getCurrentProfile();
        }

        // With no profile, the default parameter id is returned.
        // getSystemParametersForAgentProfile then applies no overrides.
        if (agentProfile == null) {
            return QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID;
        }
        return agentProfile.getId();
    }

    /**
     * The default parameters are read once and reused when filtering for every application,
     * instead of one query per application.
     */
    private List<ApplicationXml> getApplicationsV1() throws QException {
        final List<ApplicationXml> applicationXmls = new ArrayList<ApplicationXml>();
        final List<ApplicationJpa> applications = applicationDao.getAll();

        final List<SystemParameterJpa> allGeneralSystemParameters = systemManager.getSystemParameters(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID);
        for (final Application app : applications) {
            final List<ApplicationModuleXml> applicationModules = getApplicationModules(app.getId());
            final List<SystemParameterXml> applicationParameters = getApplicationParameters(app, allGeneralSystemParameters);
            applicationXmls.add(new ApplicationXml(app.getId(), app.getVersion(), app.isEnabled(), app.isDistributed(),
                    app.isBranchApplication(), app.getUrl(), app.getViewIndex(), app.getIconUrl(), applicationModules, applicationParameters));
        }

        return applicationXmls;
    }

    /**
     * Same application data as getApplicationsV1 but without per-application parameters, which
     * version 2 exports at system level.
     */
    private List<ApplicationXmlV2> getApplicationsV2() throws QException {
        final List<ApplicationXmlV2> applicationXmls = new ArrayList<ApplicationXmlV2>();
        final List<ApplicationJpa> applications = applicationDao.getAll();

        for (final Application app : applications) {
            final List<ApplicationModuleXml> applicationModules = getApplicationModules(app.getId());
            applicationXmls.add(new ApplicationXmlV2(app.getId(), app.getVersion(), app.isEnabled(), app.isDistributed(),
                                                     app.isBranchApplication(), app.getUrl(), app.getViewIndex(), app.getIconUrl(), applicationModules));
        }

        return applicationXmls;
    }

    /**
     * Gets all parameters for specific applications
     *
     * @param application Specific application to be retreived
     * @param allGeneralSystemParameters system parameters to pick the application's parameters from
     * @return system parameters (List) for specific application
     * @throws QException
     */
    private List<SystemParameterXml> getApplicationParameters(final Application application, final List<SystemParameterJpa> allGeneralSystemParameters) throws QException {
        // Starts empty and is never null. Applications with an id not listed in the switch, and
        // calls with a null or empty parameter list, get an empty list.
        final List<SystemParameterXml> systemParameterXmls = new ArrayList<SystemParameterXml>();

        if (allGeneralSystemParameters != null && allGeneralSystemParameters.size() > 0) {
            for (final SystemParameter parameter : allGeneralSystemParameters) {
                // This is a switch on a String, so the application id must be non-null; a null id
                // throws NullPointerException.
                switch (application.getId()) {
                    case "userAdm": {
                        // The five ids skipped below are exported as general parameters by
                        // getGeneralParameters instead, so they do not appear twice in a version 1
                        // document.
                        if (parameter.getId().startsWith("aaa")) {
                            switch (parameter.getId()) {
                                case "aaa.user.loginCodeMin":
                                case "aaa.user.loginCodeMax":
                                case "aaa.user.maxLoginRetries":
                                case "aaa.user.passwordValidationPattern":
                                case "aaa.user.usernameValidationPattern": {} // Ignore these parameters
                                break;
                                default: {
                                         systemParameterXmls.add(new SystemParameterXml(parameter.getId(), parameter.getValue()));
                                     }
                            }
                        }
                        break;
                    }

                    case "cfm": {
                        // Every parameter starting with "cfm" is passed through, except the single
                        // ignored id.
                        if (parameter.getId().startsWith("cfm")) {
                            switch (parameter.getId()) {
                                case "cfm.events.uploadToCentral": {} // Ignore this parameter
                                break;
                                default: {
                                         systemParameterXmls.add(new SystemParameterXml(parameter.getId(), parameter.getValue()));
                                     }
                            }
                        }
                        break;
                    }

                    case "stat": {
                        // Besides the three ignored ids, each "stat" parameter is exported under a
                        // new id.
                        if (parameter.getId().startsWith("stat")) {
                            switch (parameter.getId()) {
                                case "stat.upload.schedule":
                                case "stat.upload.resend.batchSize":
                                case "stat.upload.resend.intervalMinutes": {} // Ignore these parameters
                                break;
                                default: {
                                    String updatedParameterId = parameter.getId();
                                    // Replaces the first occurrence of "upload". For example
                                    // "stat.upload.interval" becomes "stat.manager.interval",
                                    // while an id without "upload" keeps its name.
                                    updatedParameterId = updatedParameterId.replaceFirst("upload", "manager");
                                    systemParameterXmls.add(new SystemParameterXml(updatedParameterId, parameter.getValue()));
                                }
                            }
                        }
                        break;
                    }

                    case "surface": {
                        // The prefix check is only "se", so any id beginning with those two
                        // letters is exported for this application.
                        if (parameter.getId().startsWith("se")) {
                            systemParameterXmls.add(new SystemParameterXml(parameter.getId(), parameter.getValue()));
                        }
                        break;
                    }

                    case "appointment": {
                        if (parameter.getId().startsWith("appointment")) {
                        }
                        break;
                    }
                }
            }
        }

        // The order follows the order of the input list, because only matching entries are
        // appended.
        return systemParameterXmls;
    }

    /**
     * Get all general system parameters.
     *
     * @return system parameter (List) for specific application
     * @throws QException
     */
    private List<SystemParameterXml> getGeneralParameters() throws QException {
        // The list returned by the system manager is iterated directly, so it must not be null.
        // Ids not named in the switch are dropped.
        final List<SystemParameterJpa> systemParameters = systemManager.getSystemParameters(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID);
        final List<SystemParameterXml> systemParameterXmls = new ArrayList<SystemParameterXml>();

        for (final SystemParameter parameter : systemParameters) {
            switch (parameter.getId()) {
                case "aaa.user.loginCodeMin":
                case "aaa.user.loginCodeMax":
                case "aaa.user.maxLoginRetries":
                case "aaa.user.passwordValidationPattern":
                case "aaa.user.usernameValidationPattern":
                case "license.product.name":
                case "license.serial.number": {
                    // These seven ids are exported with their ids unchanged.
                    systemParameterXmls.add(new SystemParameterXml(parameter.getId(), parameter.getValue()));
                } break;

                case "license.licensee.name": {
                    // Renamed: "license.licensee.name" is exported as "license.licensee".
                    systemParameterXmls.add(new SystemParameterXml("license.licensee", parameter.getValue()));
                } break;

                case "widgets.init.installed": {
                    // Renamed: "widgets.init.installed" is exported as "widgets.installed".
                    systemParameterXmls.add(new SystemParameterXml("widgets.installed", parameter.getValue()));
                } break;

                case "general.system.locale": {
                    // Drops everything up to and including the first dot, so
                    // "general.system.locale" becomes "system.locale".
                    final String oldId = parameter.getId().substring(parameter.getId().indexOf(".") + 1);
                    systemParameterXmls.add(new SystemParameterXml(oldId, parameter.getValue()));
                } break;

                case "general.beat.enabled":
                case "general.connector.customer.external.jndi.name":
                case "general.connector.date.time.format": {
                    // Same prefix removal: "general.beat.enabled" becomes "beat.enabled", and
                    // "general.connector.date.time.format" becomes "connector.date.time.format".
                    final String oldId = parameter.getId().substring(parameter.getId().indexOf(".") + 1);
                    systemParameterXmls.add(new SystemParameterXml(oldId, parameter.getValue()));
                } break;
            }
        }

        return systemParameterXmls;
    }

    /**
     * Merges by parameter id in a map, so profile values replace default values. For example,
     * defaults x=1, y=2 and profile y=5 give x=1, y=5. Parameters whose definition is central are
     * skipped in both passes.
     */
    private List<SystemParameterXml> getSystemParametersForAgentProfile(final Integer agentProfileId) throws QException {
        final List<SystemParameterJpa> commonParameters = systemManager.getSystemParameters(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID);

        final Map<String, String> agentParameters = new HashMap<String, String>();
        for (final SystemParameterJpa systemParameter : commonParameters) {
            if (!systemParameter.getSystemParameterDefinition().isCentral()) { // Agent is only interested in non central parameters
                agentParameters.put(systemParameter.getId(), systemParameter.getValue());
            }
        }

        // When the profile id equals the default id, only the default pass runs, which avoids
        // reading the same set twice.
        if (!QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID.equals(agentProfileId)) { // If agent is using a specific profile, override default system parameters
            final List<SystemParameterJpa> profileParameters = systemManager.getSystemParameters(agentProfileId);
            for (final SystemParameterJpa systemParameter : profileParameters) {
                if (!systemParameter.getSystemParameterDefinition().isCentral()) { // Agent is only interested in non central parameters
                    agentParameters.put(systemParameter.getId(), systemParameter.getValue());
                }
            }
        }

        // The output order follows HashMap iteration, not the order of the parameter definitions.
        final List<SystemParameterXml> systemParameterXmls = new ArrayList<SystemParameterXml>(agentParameters.size());
        for (final String id : agentParameters.keySet()) {
            systemParameterXmls.add(new SystemParameterXml(id, agentParameters.get(id)));
        }
        return systemParameterXmls;
    }

    private List<ApplicationModuleXml> getApplicationModules(String applicationId) {
        // ANY selects modules regardless of application type. Each module is wrapped one-to-one in
        // an ApplicationModuleXml.
        Set<ApplicationModule> modules = systemManager.getApplicationModules(applicationId, ApplicationModule.ApplicationTypeSelection.ANY);
        List<ApplicationModuleXml> applicationModuleXmlList = new ArrayList<ApplicationModuleXml>(modules.size());

        for (ApplicationModule module : modules) {
            applicationModuleXmlList.add(new ApplicationModuleXml(module));
        }

        return applicationModuleXmlList;
    }

    /**
     * Returns null, not an empty list, when the branch has more than MAX_USERS active users, so
     * callers must treat null as "fetch users in batches". Otherwise it makes one DAO lookup per
     * user id.
     */
    private List<UserXml> getUsersForBranch(Integer branchId) throws QException {
        Set<Integer> userIds = getUsersIdsForBranch(branchId);

        // The check uses the deduplicated id set from getUsersIdsForBranch. Because that method
        // returns an empty set on failure, a failing lookup gives an empty list here.
        if (userIds.size() > MAX_USERS) {
            // To many users for one result from DB, QAgent will get users in batches instead
            if (log.isDebugEnabled()) log.debug("To many users for one configuration result. QAgent will get users i batches instead.");
            return null;
        }

        List<UserXml> userXmls = new ArrayList<UserXml>(userIds.size());

        for (Integer userId : userIds) {
            SystemUserJpa systemUser = userDao.getUser(userId);

            UserXml userXml = getUserXml(systemUser);

            userXmls.add(userXml);
        }

        return userXmls;
    }

    /**
     * Copies identity, credentials (password, salt and pin code as stored), status, locale code,
     * branch assignments and permissions from the stored user.
     */
    private UserXml getUserXml(SystemUserJpa systemUser) throws QException {
        UserXml userXml = new UserXml();
        userXml.setId(systemUser.getId());
        userXml.setUsername(systemUser.getUsername());
        userXml.setFirstName(systemUser.getFirstName());
        userXml.setLastName(systemUser.getLastName());
        userXml.setLocaleCode(getUserLocaleCode(systemUser));
        userXml.setPassword(systemUser.getPassword());
        userXml.setPasswordSalt(systemUser.getPasswordSalt());
        userXml.setPinCode(systemUser.getPinCode());
        userXml.setStatus(systemUser.getStatus());

        // Set branch assignments.
        if (!isUserBranchAgnostic(systemUser)) { // A user which is branch agnostic can login on all branches.
            // Branch-bound users get their branch ids as a comma-separated string. Branch-agnostic
            // users get "*", meaning every branch.
            userXml.setBranches(getBranchesString(systemUser.getId()));
        } else {
            userXml.setBranches("*");
        }

        // Set permissions
        if (systemUser.getPrivilegeLevel().intValue() > 1) {
            // Each permission row is read as [domain, actions] through toString, so both columns
            // must be non-null.
            List<Object[]> permissions = userDao.getPermissions(systemUser.getId());

            for (Object[] permission : permissions) {
                String domain = permission[0].toString();
                String actions = permission[1].toString();

                PermissionXml permissionXml = new PermissionXml();
                permissionXml.setDomain(domain);
                permissionXml.setActions(actions);

                userXml.getPermissions().add(permissionXml);
            }
        } else {
            // Privilege level 1 or lower, add wildcard
            PermissionXml sysadmPermission = new PermissionXml();
            sysadmPermission.setActions("*");
            sysadmPermission.setDomain("*");
            userXml.getPermissions().add(sysadmPermission);
        }

        // Set user properties
        final List<Object[]> properties = userDao.getUserProperties(systemUser.getId());
        // The properties list is sized from the DAO result and attached to the UserXml.
        final List<UserPropertyXml> propertyXmlSet = new ArrayList<UserPropertyXml>(properties.size());
        userXml.setUserProperties(propertyXmlSet);
        return userXml;
    }

    /**
     * Example: ids [3, 7, 12] give "3,7,12". A null or empty id list gives "".
     */
    private String getBranchesString(Integer userId) throws QException {
        List<Integer> branchIds = userDao.getBranchIdsForUser(userId);
        StringBuilder sb = new StringBuilder();

        if (branchIds != null && !branchIds.isEmpty()) {
            for (Integer id : branchIds) {
                // A comma is added before every id except the first, so there is no trailing
                // separator.
                if (sb.length() > 0) sb.append(",");
                sb.append(id);
            }
        }

        return sb.toString();
    }

    /**
     * Returns "<locale>:<rtl>", for example "en:false". The locale code "xx" on the user's
     * language means the system default locale is used. The user's language must be non-null.
     */
    private String getUserLocaleCode(SystemUserJpa systemUser) {
        if (systemUser.getLanguage().getLocaleCode().equals("xx")) {
            String systemLocale = "en"; // If no system default locale, fall back to english
            Boolean isRtl = false;
            try {
                // Two steps can fail: reading the parameter and looking up its language. A missing
                // parameter or an unknown locale leads to a NullPointerException, which is handled
                // below.
                systemLocale = systemManager.getSystemParameterValueForDefaultAgentProfile("general.system.locale");
                isRtl = languageDao.getByLocaleCode(systemLocale).isRtl();
            } catch (NullPointerException npe) {
                // A null systemLocale means the parameter itself was missing. Otherwise the
                // language lookup found nothing for the locale. Both cases fall back to "en".
                if (systemLocale == null) {
                    log.warn("Could not read locale system parameter [general.system.locale], defaulting to en.");
                    systemLocale = "en";
                } else {
                    log.error("Could not read system locale [" + systemLocale + "] from General parameters. Using English.");
                    systemLocale = "en";
                }
            } catch (QException e) {
                systemLocale = "en"; // If no system default locale, fall back to english
                log.error("Could not read default system locale from General parameters. Using English.");
            }
            // In every fallback path isRtl keeps its initial false, so a fallback always yields
            // "en:false".
            return systemLocale + ":" + isRtl;
        } else {
            // Users with a real locale code use their own language's code and RTL flag, without
            // reading system parameters.
            return systemUser.getLanguage().getLocaleCode() + ":" + systemUser.getLanguage().isRtl();
        }
    }

    /**
     * The service id becomes origId. Only the two names and the two descriptions are copied
     * alongside it.
     */
    private JiqlServiceXml createServiceXml(ServiceJpa service) {
        JiqlServiceXml jiqlServiceXml = new JiqlServiceXml();
        jiqlServiceXml.setOrigId(service.getId());
        jiqlServiceXml.setInternalName(service.getInternalName());
        jiqlServiceXml.setExternalName(service.getExternalName());
        jiqlServiceXml.setInternalDescription(service.getInternalDescription());
        jiqlServiceXml.setExternalDescription(service.getExternalDescription());
        return jiqlServiceXml;
    }

    /**
     * Registration of JIQLConnect
     */
    @Override
    public void registerJiql(final String jiqlId, final String name, final String swVersion, final Integer status, final String eventTimeStamp) throws QException {
        // Find-or-create: a new agent starts with the given name, version and connect timestamp.
        // An existing agent is left unchanged here and updated only through AgentManager.
        QueueAgentJpa qe = queueAgentDao.findById(jiqlId);
        boolean isNew = false;
        if(qe == null){
            isNew = true;
            qe = new QueueAgentJpa();
            qe.setId(jiqlId);
            qe.setName(name);
            qe.setJiqlVersion(swVersion);
            qe.setJiqlConnect(eventTimeStamp);
        }

        if (isNew) { // Create a new QueueAgent if needed
            // The entity returned by create replaces the local object, so the status update gets
            // the persisted instance.
            qe = queueAgentDao.create(qe);
        }

        // Runs for both new and existing agents, marking the connection as up with the reported
        // version and timestamp.
        agentManager.updateJiqlConnectionStatus(qe, name, true, swVersion, eventTimeStamp);
    }

    @Override
    public void registerDaemon(Command command, String eventTimestamp) throws QException {
        // The daemon id is mapped to its agent id by DaemonUtil, so a daemon registers against the
        // agent record it belongs to.
        final String daemonId = (String) command.getParameter("id");
        log.debug("Registering daemon {}", daemonId);
        final String agentId = DaemonUtil.getAgentIdFromDaemonId(daemonId);

        // "name", "version" and "agentState" must be present. A missing value fails on toString or
        // valueOf, and an agentState string that matches no AgentState constant throws
        // IllegalArgumentException.
        final String name = command.getParameter("name").toString();
        final String version = command.getParameter("version").toString();
        final AgentState agentState = AgentState.valueOf((String) command.getParameter("agentState"));

        QueueAgentJpa queueAgent = queueAgentDao.findById(agentId);
        boolean isNew = false;
        if (queueAgent == null) {
            isNew = true;
            queueAgent = new QueueAgentJpa();
            queueAgent.setId(agentId);
            queueAgent.setName(name);
            queueAgent.setDaemonVersion(version);
            queueAgent.setAgentState(agentState);
            queueAgent.setDaemonConnect(eventTimestamp);
        }

        if (isNew) { // Create a new QueueAgent if needed
            queueAgentDao.create(queueAgent);
        }

        // Called for new and existing agents alike, with the agent state reported in the command.
        agentManager.updateDaemonConnectionStatus(queueAgent, name, true, version, agentState, eventTimestamp);
        log.debug("Done registering daemon {}", daemonId);
    }

    @Override
    public Integer getNumberOfUsersForBranch(Integer branchId) {
        // A DAO failure is logged and 0 is returned, so callers cannot tell an error from a branch
        // with no users.
        Integer retnum = 0;
        try {
            retnum = userDao.getNumberOfUsers(branchId);
        } catch (QException e) {
            log.error(e.getMessage());
        }
        return retnum;
    }

    @Override
    public Set<Integer> getSystemUsersIds() {
        // On failure the empty immutable set is returned. On success it is the key set of the
        // id-to-save-date map.
        Set<Integer> retset = Collections.emptySet();
        try {
            retset = userDao.getSystemUserIdsAndSaveDate().keySet();
        } catch (QException e) {
            log.error(e.getMessage());
        }
        return retset;
    }

    @Override
    public Set<Integer> getUsersWithCentralApplications() {
        // Same pattern as getSystemUsersIds, limited to users that have central applications.
        Set<Integer> retset = Collections.emptySet();
        try {
            retset = userDao.getIdAndSaveDateForUsersWithCentralApplications().keySet();
        } catch (QException e) {
            log.error(e.getMessage());
        }
        return retset;
    }
    
    @Override
    public HashMap<Integer, Calendar> getSystemUsersIdsAndSaveDates() throws QException {
        // Unlike the id-only variants above, these save-date methods pass QException on to the
        // caller.
        return userDao.getSystemUserIdsAndSaveDate();
    }

    @Override
    public HashMap<Integer, Calendar> getCentralApplicationUserIdsAndSaveDate() throws QException {
        return userDao.getIdAndSaveDateForUsersWithCentralApplications();
    }

    @Override
    public HashMap<Integer, Calendar> getAgentBranchUserIdsAndSaveDate(String qAgentId) throws QException {
        return userDao.getAgentActiveUserIdAndSaveDate(qAgentId);
    }

    @Override
    public QPResult handleCmdServiceGet(final Command cmd) throws QException {
        try {
            final String qAgentId = cmd.getParameter("qAgentId").toString();
            if (log.isDebugEnabled()) log.debug("handleCmdServiceGet GET_SERVICE QAgent " + qAgentId);
            final Integer serviceToGet = (Integer)cmd.getParameter("serviceOrigId");

            ServiceJpa serviceJpa = serviceDao.findById(serviceToGet);
            // Uses a fresh XmlUtil instead of the instance field shared through getXMLUtil.
            XmlUtil xmlUtil = new XmlUtil();
            final String xml = xmlUtil.java2Xml(createServiceXml(serviceJpa));
            final QPResult result = new QPResult(xml);

            return result;

        } catch (RuntimeException e) {
                throw QExceptionUtil.createQException(e);
        }

    }

    @Override
    public Set<Integer> getUsersIdsForBranch(Integer branchId) {
        // Active user ids are copied into a HashSet, so duplicates from the DAO are removed. On
        // QException the empty immutable set is returned instead.
        Set<Integer> usersIds = Collections.emptySet();
        try {
            usersIds = new HashSet<Integer>();
            usersIds.addAll(userDao.getActiveUsers(branchId));
        } catch (QException ex) {
            log.error(ex.getMessage());
            usersIds = Collections.emptySet();
        }
        return usersIds;
    }

    @Override
    public UserXml getUserXml(Integer userId) throws QException {
        // Returns null for an unknown user id instead of throwing.
        SystemUserJpa systemUser = userDao.getUser(userId);
        if(systemUser != null){
            return getUserXml(systemUser);
        }

        return null;
    }

    /**
     * Lazy creation with no locking. Concurrent first calls on the same instance may each create
     * an XmlUtil, and the last one assigned is kept.
     */
    private XmlUtil getXMLUtil() {
        if (xmlUtil == null) {
            xmlUtil = new XmlUtil();
        }

        return xmlUtil;
    }

    /**
     * Checks if a user is the super admin or has any role with a module from a central (non branch) application.
     * Such a user is allowed to login on all branches.
     * @param user a {@link com.raltarel.qp.core.domain.aaa.SystemUserJpa} to be checked
     * @return true if user is branch agnostic, false otherwise
     * @throws QException if failing to retrieve a cached role
     */
    private Boolean isUserBranchAgnostic(SystemUserJpa user) throws QException {
        // The super admin id short-circuits before any role is read.
        if(user.getId() != null && user.getId().equals(UserUtil.SUPERADMIN_ID)){
            return true;
        }

        // Returns true at the first assigned module whose application is not a branch application.
        // Roles are resolved through the role cache, so the cached role's modules decide, not the
        // copy held by the user.
        for (RoleJpa roleOidRef : user.getRoles()) {
            // Use the cached role instead of the one referenced by the user
            RoleJpa role = roleCacheManagerBean.getCachedRole(roleOidRef.getId());
            for (ApplicationModule module : role.getAssignedModules()) {
                // Assumes every assigned module is an ApplicationModuleJpa. Any other
                // implementation throws ClassCastException.
                ApplicationModuleJpa applicationModuleJpa = ((ApplicationModuleJpa) module);
                Application application = applicationModuleJpa.getApplication();
                if (application == null) {
                    // Modules without an application do not grant access to all branches
                  continue;
                }
                if (application.isBranchApplication()) {
                    continue;
                }
                // Grant global access and set branch assignments to '*'
                return true;
            }
        }
        // Reached only when every module of every role has no application or belongs to a branch
        // application.
        return false;
    }

    private void addAgentUpdateTimeStamps(final String agentId, final ConfigurationXmlV2 configurationXmlV2) throws QException {
        // Timestamps are keyed by ConfigurationGroup and are specific to the requesting agent.
        final Map<ConfigurationGroup, String> timeStampsForAgent = configurationTimestampManager.getTimeStampsForAgent(agentId);
        final ConfigurationTimestampsXml configurationTimestampsXml = new ConfigurationTimestampsXml();
        configurationTimestampsXml.setTimestamps(timeStampsForAgent);
        configurationXmlV2.setConfigurationTimestamps(configurationTimestampsXml);
    }

    private void addWidgetVersions(final ConfigurationXmlV2 configurationXmlV2) {
        // Not filtered by agent: every widget version known to the widget manager is exported.
        final Map<String, String> widgetVersions = widgetManager.getAllWidgetVersions();
        final WidgetVersionsXml widgetVersionsXml = new WidgetVersionsXml();
        widgetVersionsXml.setVersions(widgetVersions);
        configurationXmlV2.setWidgetVersions(widgetVersionsXml);
    }

    /**
     * These setters replace the injected collaborators when the bean is built outside the
     * container. Only these three DAOs and managers can be set this way.
     */
    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

    public void setApplicationDao(ApplicationDao applicationDao) {
        this.applicationDao = applicationDao;
    }

    public void setSystemManager(CentralSystemManager systemManager) {
        this.systemManager = systemManager;
    }

}
