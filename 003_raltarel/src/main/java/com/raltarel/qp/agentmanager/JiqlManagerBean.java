/*
 * Receives commands and events from connected queue agents and from central subsystems, and routes
 * them to publish managers, to the agent DAO and activity log, and back out to agents over the
 * WebSocket server. handleCommand answers synchronous requests by command name. Its INIT command
 * records the channel timestamp, registers the agent and returns the agent's XML configuration.
 * handleEvent first switches on event type, then hands off to per-type handlers that switch again
 * on the event name. Profile state moves between SYNCHRONIZING, SYNCHRONIZATION_INTERRUPTED and
 * DEPLOYING across separate events, and resetCfm sets RESETTING_CFM, which later reset-outcome
 * events return to STARTED. Parameter updates are sent out to the stored agents, reshaped
 * according to each agent's jiql version.
 */
package com.raltarel.qp.agentmanager;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.CommandType;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.appointment.AppointmentManager;
import com.raltarel.qp.cfm.manager.publish.BranchPublishManager;
import com.raltarel.qp.cfm.manager.publish.SurfaceApplicationPublishManager;
import com.raltarel.qp.cfm.manager.publish.TicketTemplatePublishManager;
import com.raltarel.qp.cfm.manager.publish.UnitPublishManager;
import com.raltarel.qp.constants.QPConstants;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.aaa.publish.UserPublishManager;
import com.raltarel.qp.core.agent.AgentProfileState;
import com.raltarel.qp.core.agent.AgentState;
import com.raltarel.qp.core.agent.ConfigurationTimestampManager;
import com.raltarel.qp.core.agent.JiqlManager;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.domain.aaa.Application;
import com.raltarel.qp.core.domain.aaa.ApplicationJpa;
import com.raltarel.qp.core.domain.aaa.SystemParameter;
import com.raltarel.qp.core.domain.agent.AgentStateUpdateTimestamp;
import com.raltarel.qp.core.domain.agent.QueueAgentDao;
import com.raltarel.qp.core.domain.agent.QueueAgentJpa;
import com.raltarel.qp.core.domain.agent.QueueAgentProfileJpa;
import com.raltarel.qp.core.plugins.PluginManager;
import com.raltarel.qp.core.qagent.AgentActivityManager;
import com.raltarel.qp.core.qagent.ConfigExportManager;
import com.raltarel.qp.core.stat.CentralAgentEventManagerBean;
import com.raltarel.qp.core.util.CommandFactory;
import com.raltarel.qp.core.util.ExceptionUtil;
import com.raltarel.qp.core.websocket.server.WebSocketServer;
import com.raltarel.qp.customer.sync.CustomerSynchronization;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.surfaceexplorer.publish.JourneyPublishManager;
import com.raltarel.qp.surfaceexplorer.publish.PlaylistPublishManager;
import com.raltarel.qp.util.QExceptionUtil;

import java.io.Serializable;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.lang.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless session bean. Besides the injected collaborators, its only instance fields are the
 * logger and a time helper, so any pooled instance can serve any call.
 */
@Stateless
public class JiqlManagerBean implements JiqlManager {

    private final Logger log = LoggerFactory.getLogger(JiqlManagerBean.class.getName());
    /**
     * Supplies the server time string that INIT stores as the channel's last event timestamp and
     * also passes to registerJiql.
     */
    private TimeUtilV2 timeUtilV2 = new TimeUtilV2();

    /**
     * The event handlers use this field; agentActivityManager below has the same type and is used
     * by the two reset methods.
     */
    @EJB
    private AgentActivityManager activityManager;

    @EJB
    private QueueAgentDao agentDao;

    @EJB
    private BranchPublishManager branchPublishManager;

    /**
     * Export manager behind GET_SERVICE; it also registers an agent on INIT and builds the XML
     * configuration that INIT returns.
     */
    @EJB
    private ConfigExportManager cemb;

    @EJB
    private JourneyPublishManager journeyPublishManager;

    @EJB
    private PlaylistPublishManager playlistPublishManager;

    @EJB
    private UserPublishManager userPublishManager;

    @EJB
    private TicketTemplatePublishManager ticketTemplatePublishManager;

    @EJB
    private SurfaceApplicationPublishManager surfaceApplicationPublishManager;

    @EJB
    private UnitPublishManager unitPublishManager;
    
    /**
     * Carries events and synchronous commands to agents by id, and reports a channel's remote IP
     * address.
     */
    @EJB
    private WebSocketServer webSocketServer;

    @EJB
    private AgentActivityManager agentActivityManager;

    @EJB
    private AppointmentManager appointmentManager;

    @EJB
    private CentralSystemManager centralSystemManager;

    @EJB
    private PluginManager pluginManager;
    
    @EJB
    private ConfigurationTimestampManager configurationTimestampManager;

    @EJB
    private CentralAgentEventManagerBean statEventManagerBean;

    /**
     * Holds a state update timestamp for each channel; INIT refreshes the entry for the connecting
     * channel.
     */
    @EJB
    private AgentStateUpdateTimestamp agentStateUpdateTimestampSingleton;
    
    @EJB 
    private CustomerSynchronization customerSynchronization;

    /**
     * Delegates by command name and returns the delegate's result. Any exception raised inside the
     * switch is logged and rewrapped as E1343 with the command text and message, including a
     * QException from a delegate. A name that matches no case leaves the switch and reaches the
     * E1210 throw. That throw sits outside the try, so it is not rewrapped. The caller argument is
     * not used.
     */
    @Override
    public Result handleCommand(Command cmd, Object caller) throws QException {
        try {
            switch (cmd.getCommand()) {
                case "INIT":
                    return handleCmdInit(cmd);
                //handled by UserPublishManager
                case "GET_SYSTEM_USERS":
                    return userPublishManager.handleCmdSystemUsersGet(cmd);
                case "GET_AGENT_USERS":
                    return userPublishManager.handleCmdAgentUsersGet(cmd);
                case "GET_BRANCHES":
                    return branchPublishManager.handleCmdBranchesGet(cmd);
                case "CMD_GET_BRANCH_INFO":
                    return branchPublishManager.handleCmdBranchGetInfo(cmd);
                case "GET_BRANCH":
                    return branchPublishManager.handleCmdBranchGet(cmd);
                case "GET_FONTS":
                    return surfaceApplicationPublishManager.handleCmdFontsGet(cmd);
                case "GET_SURFACE_APPS":
                    return surfaceApplicationPublishManager.handleCmdSurfaceApplicationsGet(cmd);
                case "GET_SURFACE_APP":
                    return surfaceApplicationPublishManager.handleCmdSurfaceApplicationGet(cmd);
                case "GET_SURFACE_APPS_IDS":
                    return surfaceApplicationPublishManager.handleCmdSurfaceApplicationGetIds(cmd);
                case "GET_UNIT":
                    return unitPublishManager.handleCmdUnitGet(cmd);
                case "GET_SERVICE":
                    return cemb.handleCmdServiceGet(cmd);
                case "GET_TICKETS":
                    return ticketTemplatePublishManager.handleCmdTicketTemplatesGet(cmd);
                case "GET_USERS":
                    return userPublishManager.handleCmdUsersGet(cmd);
                case "GET_USER":
                    return userPublishManager.handleCmdUserGet(cmd);
                case "CMD_GET_JOURNEY_SCHEDULES":
                    return journeyPublishManager.handleCmdJourneySchedulesGet(cmd);
                case "CMD_GET_PLAYLIST_SCHEDULES":
                    return playlistPublishManager.handleCmdPlaylistSchedules(cmd);
                case "GET_LDAP_MAPPINGS":
                    return userPublishManager.handleCmdGetLdapMappings(cmd);
                case "LST_PLUGINS":
                    // The plugin list is cast to Serializable and turned into a byte array by
                    // commons-lang SerializationUtils. A list that is not Serializable fails the
                    // cast and is reported as E1343. Both plugin calls pass null as their
                    // argument.
                    return new QPResult(SerializationUtils.serialize((Serializable) pluginManager.listPlugins(null)));
                case "GET_PLUGINS":
                    return new QPResult(SerializationUtils.serialize((Serializable) pluginManager.getPluginDTOList(null)));
                default:
                // skip
            }
        } catch (Exception e) {
            log.warn("Error handling incoming command: " + e.getMessage(), ExceptionUtil.getQStackTrace(e));
            throw new QException(e, "QPCore", QExceptionCode.E1343, new String[]{cmd.toString(), e.getMessage()});
        }
        throw new QException(QExceptionCode.E1210, new String[]{cmd.getCommand()});
    }

    /**
     * Routes on event type and passes the name along so each handler can switch on it. CFM and
     * AAA_CONFIG share the AAA handler through case fall-through. Types with no case, and names
     * with no case inside a handler, are ignored without logging.
     */
    @Override
    public void handleEvent(com.raltarel.qp.api.event.Event event) throws QException {
        String eventName = event.getEventName();

        switch (event.getEventType()) {
            case CONNECTION:
                handleEvtTypeConnection(event, eventName);
                break;
            case QAGENT:
                handleEvtTypeQagent(event, eventName);
                break;
            case CUSTOMER_JOURNEY:
                handleEvtTypeCustomerJourney(event, eventName);
                break;
            case CFM:
            case AAA_CONFIG:
                handleEvtTypeAAAConfig(event, eventName);
                break;
            case CFM_CONFIG:
                handleEvtTypeCfmConfig(event, eventName);
                break;
            case SYS_CONFIG:
                handleEvtTypeSysConfig(event, eventName);
                break;
            case APPOINTMENT:
                appointmentManager.handleEventTypeAppointment(event, eventName);
                break;
            case CUSTOMER:
                customerSynchronization.sendUpdateCustomerEvent(event);
                break;
            default:
                // skip
                break;
        }

    }

    /**
     * Only CONNECTION_LOST is handled; other connection event names are ignored.
     */
    private void handleEvtTypeConnection(com.raltarel.qp.api.event.Event event, String eventName) throws QException {
        switch (eventName) {
            case "CONNECTION_LOST":
                handleEventConnectionLost(event);
                break;
            default:
            // skip
        }
    }

    /**
     * Agent ids ending in daemon are skipped. For any other stored agent, a profile
     * synchronization still in SYNCHRONIZING when the connection drops is marked
     * SYNCHRONIZATION_INTERRUPTED, saved and logged as failed. Unknown agents and agents in other
     * states are left untouched.
     */
    private void handleEventConnectionLost(com.raltarel.qp.api.event.Event event) throws QException {
        String agentId = (String) event.getParameter("qAgentId");
        if (!agentId.endsWith("daemon")) { // ignore connections from daemons
            QueueAgentJpa agent = (QueueAgentJpa) agentDao.findById(agentId);
            if (agent != null) {
                if (agent.getPreparedProfileState() != null && AgentProfileState.SYNCHRONIZING.equals(agent.getPreparedProfileState())) {
                    agent.setPreparedProfileState(AgentProfileState.SYNCHRONIZATION_INTERRUPTED);
                    agentDao.update(agent);
                    activityManager.logActivity(agent, "state.profilesynchronization.failed", true);
                }
            }
        }
    }

    /**
     * Branch deploy and publish outcomes go to the branch publish manager. Reset outcomes and the
     * profile sync start update agent state here. SYSCONFIG_RETRIEVED is only logged.
     */
    protected void handleEvtTypeQagent(com.raltarel.qp.api.event.Event event, String eventName) throws QException {
        switch (eventName) {
            case "BRANCH_DEPLOYED":
                branchPublishManager.handleEvtBranchDeployed(event);
                break;
            case "BRANCH_PUBLISH_FAIL":
                branchPublishManager.handleEvtBranchPublishFail(event);
                break;
            case "SYSCONFIG_RETRIEVED":
                handleEvtSystemConfigRetrieved(event);
                break;
            case "EVT_AGENT_RESET_CFM_DONE":
                handleEventResetCfmDone(event);
                break;
            case "EVT_AGENT_RESET_CFM_FAILED":
                handleEventResetCfmFailed(event);
                break;
            case "CFM_CONFIG_RETRIEVED":
                handleEventBranchCfmConfigRetrieved(event);
                break;
            case "EVT_AGENT_PROFILE_SYNC_START":
                handleEventAgentProfileSyncStart(event);
                break;
            case "APPLICATION_CREATE":
                handlerApplicationCreate(event);
                break;
            default:
            // skip
        }
    }

    private void handleEventBranchCfmConfigRetrieved(com.raltarel.qp.api.event.Event event) {
        branchPublishManager.handleEvtBranchConfigRetrieved(event);
    }

    /**
     * Counterpart of the connection-lost handler: it marks a prepared profile as SYNCHRONIZING
     * unless the profile is DEPLOYING, so a later CONNECTION_LOST can flag it as interrupted.
     * Agents without a prepared profile are left as they are. The agent id must be stored, because
     * the findById result is used directly.
     */
    private void handleEventAgentProfileSyncStart(com.raltarel.qp.api.event.Event event) throws QException {
        String agentId = (String) event.getParameter("qAgentId");
        QueueAgentJpa agent = (QueueAgentJpa) agentDao.findById(agentId);
        if (agent.getPreparedProfile() != null && !AgentProfileState.DEPLOYING.equals(agent.getPreparedProfileState())) {
            agent.setPreparedProfileState(AgentProfileState.SYNCHRONIZING);
            agentDao.update(agent);
            activityManager.logActivity(agent, "state.profilesynchronization.inprogress.agent");
        }
    }

    /**
     * Registers an application announced by an agent; a null id does nothing. An existing
     * application is changed only when it is both non-distributed and disabled, in which case it
     * is enabled. Any other existing application is left as stored. A new one is built from the
     * event parameters and saved through updateApplication.
     */
    protected void handlerApplicationCreate(Event event) {
        String applicationId = (String) event.getParameter("applicationId");
        if (applicationId != null) {
            try {
                Application application = centralSystemManager.getApplicationById(applicationId);
                if (application != null) {
                    if (!application.isDistributed() && !application.isEnabled()) {

                        //Central application already in QP DB but disabled: enable it
                        ((ApplicationJpa) application).setEnabled(true);
                        centralSystemManager.updateApplication((ApplicationJpa) application);
                    }
                } else {
                    
                    //Application not already in QP DB
                    ApplicationJpa applicationJpa = new ApplicationJpa();
                    // For a new id, context, branchApplication, centralApplication, viewIndex,
                    // version and enabled must all be present. Only QException is caught below, so
                    // a missing value propagates out of the event handler.
                    applicationJpa.setId(applicationId);
                    applicationJpa.setUrl(event.getParameter("context").toString());
                    applicationJpa.setBranchApplication((Boolean) event.getParameter("branchApplication"));
                    // Distributed is the inverse of the centralApplication flag, so
                    // centralApplication true is stored as distributed false.
                    applicationJpa.setDistributed(!(Boolean) event.getParameter("centralApplication"));
                    applicationJpa.setViewIndex((Integer) event.getParameter("viewIndex"));
                    applicationJpa.setVersion((Integer) event.getParameter("version"));
                    applicationJpa.setEnabled((Boolean) event.getParameter("enabled"));
                    centralSystemManager.updateApplication(applicationJpa);
                }
            } catch (QException ex) {
                // Logged at error level either way; the stack trace is attached only when debug
                // logging is on. The exception is not rethrown, so the event counts as handled.
                if (log.isDebugEnabled()) {
                    log.error("Could not register application " + applicationId, QException.getQPStackTrace(ex));
                } else {
                    log.error("Could not register application " + applicationId);
                }
            }
        }
    }

    /**
     * Branch publish and delete go to the branch publish manager, while a hierarchy change goes to
     * the user publish manager.
     */
    protected void handleEvtTypeCfmConfig(com.raltarel.qp.api.event.Event event, String eventName) throws QException {
        switch (eventName) {
            case "BRANCH_PUBLISH":
                branchPublishManager.handleEvtBranchPublish(event);
                break;
            case "BRANCH_HIERARCHY_UPDATE":
                userPublishManager.handleEvtBranchHierarchyUpdate(event);
                break;
            case "BRANCH_DELETE":
                branchPublishManager.handleEvtBranchDelete(event);
                break;
            default:
            // skip
        }
    }

    /**
     * Both outcomes of an agent CFM reset return the agent to STARTED and differ only in the
     * logged message key. They close the RESETTING_CFM state that resetCfm sets.
     */
    private void handleEventResetCfmDone(com.raltarel.qp.api.event.Event event) throws QException {
        String agentId = (String) event.getParameter("qAgentId");
        activityManager.updateAgentStateAndLog(AgentState.STARTED, agentId, "state.resetcfm.succeeded");
    }

    private void handleEventResetCfmFailed(com.raltarel.qp.api.event.Event event) throws QException {
        String agentId = (String) event.getParameter("qAgentId");
        activityManager.updateAgentStateAndLog(AgentState.STARTED, agentId, "state.resetcfm.failed");
    }

    protected void handleEvtTypeAAAConfig(com.raltarel.qp.api.event.Event event, String eventName) throws QException {
        switch (eventName) {
            case "USER_UPDATE":
                userPublishManager.handleEvtUserUpdate(event);
                break;
            case "USER_DEL":
                userPublishManager.handleEvtUserDelete(event);
                break;
            case "EVT_USER_PUBLISH":
                userPublishManager.handleEvtUserPublish(event);
                break;
            case "EVT_SYSTEM_USER_PUBLISH":
                userPublishManager.handleEvtSystemUserPublish(event);
                break;
            case "LDAP_GROUP_UPDATE":
                userPublishManager.handleEvtLdapMappingUpdate(event);
                break;
            default:
            // skip
        }
    }

    private void handleEvtTypeCustomerJourney(com.raltarel.qp.api.event.Event event, String eventName) throws QException {
        switch (eventName) {
            case "DELETE_JOURNEY":
                journeyPublishManager.handleEvtJourneyDelete(event);
                break;
            case "UPDATE_JOURNEY":
                journeyPublishManager.handleEvtJourneyUpdate(event);
                break;
            case "UPDATE_JOURNEY_SCHEDULES":
                journeyPublishManager.handleEvtJourneySchedulesUpdate(event);
                break;
            case "DELETE_PLAYLIST":
                playlistPublishManager.handleEvtPlaylistDelete(event);
                break;
            case "UPDATE_PLAYLIST":
                playlistPublishManager.handleEvtPlaylistUpdate(event);
                break;
            case "UPDATE_PLAYLIST_SCHEDULES":
                playlistPublishManager.handleEvtPlaylistSchedulesUpdate(event);
                break;
            default:
            // skip
        }
    }

    /**
     * Only logs. The parameter lookup sits inside the debug check, so with debug off the qAgentId
     * parameter is never read.
     */
    private void handleEvtSystemConfigRetrieved(com.raltarel.qp.api.event.Event event) throws QException {
        if (log.isDebugEnabled()) {
            String qAgentId = event.getParameter("qAgentId").toString();
            log.debug("handleSystemConfigRetrieved, EVT_SYSTEM_CONFIG_RETRIEVED, QAgent {}", qAgentId);
        }
    }

    private void handleEvtTypeSysConfig(com.raltarel.qp.api.event.Event event, String eventName) throws QException {
        switch (eventName) {
            case "EVT_PARAMETER_UPDATE":
                handleParameterUpdate(event);
                break;
            default:
            // skip
        }
    }

    /**
     * Forwards a system parameter change to the user publish manager when it is the locale, then
     * visits every stored agent. An agent with a null or 2.2-prefixed jiql version takes the V1
     * path whatever the central flag. Any other version takes V2 only when the event is not
     * central. For example, jiqlVersion 3.0 with central true gets nothing.
     */
    private void handleParameterUpdate(com.raltarel.qp.api.event.Event event) throws QException {
        // a system locale update is also published as a user update
        if (event.getParameter("parameterId").equals("general.system.locale")) {
            userPublishManager.handleEvtParameterUpdate(event);
        }

        for (QueueAgentJpa queueAgent : agentDao.getAll()) {
            // qagents with an unknown or 2.2 jiql version use the V1 handling
            String jiqlVersion = queueAgent.getJiqlVersion();
            if (jiqlVersion == null || jiqlVersion.startsWith("2.2")) {
                handleParameterUpdateV1(event, queueAgent);
            } else if (!(boolean) event.getParameter("central")) {
                handleParameterUpdateV2(event, queueAgent);
            }
        }
    }

    /**
     * Method for handling parameter update event for QAgents with an unknown
     * or 2.2 jiql version.
     *
     * @param event The incoming event.
     * @param queueAgent The QAgent to send available event to.
     */
    private void handleParameterUpdateV1(com.raltarel.qp.api.event.Event event, QueueAgentJpa queueAgent) {
        // The calls below change a copy, so the event that handleParameterUpdate hands to the
        // agents after this one keeps its id and type. Application parameters go to the agent
        // whatever profile they belong to.
        event = new QPEvent(event);
        String parameterId = (String) event.getParameter("parameterId");
        if (isApplicationParameter(parameterId)) {
            // application parameter
            event.setParameter("type", "APPLICATION_PARAMETER");
            String id = (String) event.getParameter("parameterId");

            // Replace old application parameter ids
            switch (id) {
                // loginCodeMin counts as an application parameter in isApplicationParameter, but
                // it reaches these agents typed as a general parameter with its id unchanged.
                case "aaa.user.loginCodeMin":
                    event.setParameter("type", "GENERAL_PARAMETER");
                    break;
                case "stat.upload.address.host":
                case "stat.upload.address.port":
                case "stat.upload.address.resource":
                case "stat.upload.enabled":
                    // replaceFirst swaps the first occurrence of upload, so
                    // stat.upload.address.port becomes stat.manager.address.port. The pattern has
                    // no regex metacharacters, so it matches literally.
                    event.setParameter("parameterId", id.replaceFirst("upload", "manager"));
                    break;
                default:
                // no other ids are being replaced
            }
            sendEvent(queueAgent.getId(), event);
        } else {
            // general parameter
            int agentProfileId = (int) event.getParameter("agentProfileId");
            if (agentProfileId == QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID.intValue()) {
                event.setParameter("type", "GENERAL_PARAMETER");
                String id = (String) event.getParameter("parameterId");

                // Replace old general parameter ids
                switch (id) {
                    // Old agents know these settings under shorter ids: for example,
                    // general.beat.enabled is sent as beat.enabled. Ids not listed keep their
                    // name.
                    case "general.system.locale":
                        event.setParameter("parameterId", "system.locale");
                        break;
                    case "general.beat.enabled":
                        event.setParameter("parameterId", "beat.enabled");
                        break;
                    case "general.connector.customer.external.jndi.name":
                        event.setParameter("parameterId", "connector.customer.external.jndi.name");
                        break;
                    case "general.connector.date.time.format":
                        event.setParameter("parameterId", "connector.date.time.format");
                        break;
                    case "widgets.init.installed":
                        event.setParameter("parameterId", "widgets.installed");
                        break;
                    case "license.licensee.name":
                        event.setParameter("parameterId", "license.licensee");
                        break;
                    default:
                // no other ids are being replaced
                }
                sendEvent(queueAgent.getId(), event);
            }
        }
    }

    /**
     * Method for handling non-central parameter update events for QAgents
     * with a known jiql version other than 2.2.
     *
     * @param event The event with the parameter to send to QAgent.
     * @param queueAgent The QAgent to send available event to.
     * @throws QException in case of problem sending event or communicating with
     * the agent profile manager.
     */
    protected void handleParameterUpdateV2(com.raltarel.qp.api.event.Event event, QueueAgentJpa queueAgent) throws QException {
        // Take an agent whose current profile is 7. A parameter for profile 7 is sent. One for the
        // default id is sent only if profile 7 has no value of its own for it. One for profile 5
        // is not sent. An agent with no current profile receives only default-id parameters.
        int agentProfileIdForParameter = (int) event.getParameter("agentProfileId");
        QueueAgentProfileJpa currentProfile = queueAgent.getCurrentProfile();
        if (currentProfile == null && agentProfileIdForParameter == QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID.intValue()) {
            // QAgent is in default configuration and parameter valid for default.
            sendEvent(queueAgent.getId(), event);
        } else if (currentProfile != null && agentProfileIdForParameter == currentProfile.getId().intValue()) {
            // QAgent is using a live QAgent profile and parameter valid for that profile.
            sendEvent(queueAgent.getId(), event);
        } else if (currentProfile != null && agentProfileIdForParameter == QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID.intValue()) {

            // QAgent is using live QAgent profile but parameter valid for default.
            // Send parameter event to QAgent if parameter not defined in profile.
            String parameterId = (String) event.getParameter("parameterId");
            // A value defined in the profile takes precedence over the default, so the default
            // change is withheld when the profile has its own entry.
            SystemParameter profileParameter = centralSystemManager
                    .getSystemParameter(queueAgent.getCurrentProfile().getId(), parameterId);
            if (profileParameter == null) {
                sendEvent(queueAgent.getId(), event);
            }
        }
    }

    /**
     * Returns true if the parameterId corresponds to the id of an application
     * parameter.
     *
     * @param parameterId The parameter ID.
     * @return true if application parameter.
     */
    private boolean isApplicationParameter(String parameterId) {
        // Decided by prefix, checked in order. Ids starting with cfm or stat, such as
        // stat.upload.enabled, give true, and the se test matches any id beginning with those two
        // letters. aaa ids give true except the four listed below. general.system.locale gives
        // false.
        if (parameterId.startsWith("appointment")) {
            return true;
        } else if (parameterId.startsWith("cfm")) {
            return true;
        } else if (parameterId.startsWith("se")) {
            return true;
        } else if (parameterId.startsWith("stat")) {
            return true;
        } else if (parameterId.startsWith("aaa")) {
            // These four aaa ids are general parameters; every other aaa id is an application
            // parameter.
            switch (parameterId) {
                case "aaa.user.loginCodeMax":
                case "aaa.user.maxLoginRetries":
                case "aaa.user.passwordValidationPattern":
                case "aaa.user.usernameValidationPattern":
                    return false;
                default:
                    return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public void prepareAgentLogFiles(String agentId) throws QException {
        Serializable result = sendCommandToJiql(CommandType.QAGENT, "PREPARE_LOGS", agentId);
        // the result is the number of unit log files
        Integer maxNumberOfUnits = (Integer) result;
        QueueAgentJpa agent = (QueueAgentJpa) agentDao.findById(agentId);
        log.info("Fetching {} unit log files to agent {}", maxNumberOfUnits, agent.getName());
    }

    /**
     * Delivery failures are logged by message and swallowed. In the per-agent parameter loop, one
     * unreachable agent therefore does not stop the others.
     */
    protected void sendEvent(String qagentId, Event event) {
        try {
            webSocketServer.sendEvent(qagentId, event);
        } catch (QException ex) {
            log.error(ex.getMessage());
        }
    }

    /**
     * Handles an agent's INIT command. The server time is read once and used both as the channel's
     * last event timestamp and as the registration time. qAgentId, channelId and swVer must be
     * present, since toString is called on them. If no agent record is stored, the statistics
     * event carries a null profile id and name. Returns the XML configuration built from the agent
     * id, xml version and software version.
     */
    private QPResult handleCmdInit(Command cmd) throws QException {
        String eventTimeStamp = timeUtilV2.getServerTimeAsString();

        if (log.isDebugEnabled()) {
            String qAgentId = cmd.getParameter("qAgentId").toString();
            log.debug("handleInitCommand, CMD_INIT, QAgent {}", qAgentId);
        }

        String channelId = cmd.getParameter("channelId").toString();

        agentStateUpdateTimestampSingleton.getStateUpdateTimestamp(channelId).setLastEventTimestamp(eventTimeStamp);

        int configurationXmlVersion = getConfigurationXmlVersion(cmd);
        String swVer = cmd.getParameter("swVer").toString();
        // Which parameter holds the name depends on the xml version; see getAgentName.
        String name = getAgentName(cmd, configurationXmlVersion);
        String agentId = cmd.getParameter("qAgentId").toString();
        String agentIp = getAgentIp(channelId);

        QueueAgentJpa agent = (QueueAgentJpa) agentDao.findById(agentId);
        String agentProfileName = null;
        Integer agentProfileId = null;
        QueueAgentProfileJpa profile = getAgentProfileToUseForStat(agent);
        if (profile != null && agent != null) {
            agentProfileName = profile.getName();
            agentProfileId = profile.getId();
        }

        cemb.registerJiql(agentId, name, swVer, 1, eventTimeStamp);

        statEventManagerBean.sendJiqlConnectionEvent(agentId, swVer, name, agentIp, agentProfileId, agentProfileName);

        String xml = cemb.getQAgentXMLConfig(agentId, configurationXmlVersion, swVer);
        return new QPResult(xml);
    }

    /**
     * Reports the profile the agent is moving to while it is DEPLOYING, and its current profile
     * otherwise. A null agent gives null. For example, with current profile A and prepared profile
     * B in DEPLOYING, B is reported.
     */
    private QueueAgentProfileJpa getAgentProfileToUseForStat(QueueAgentJpa agent) {
        QueueAgentProfileJpa profile = null;
        if (agent != null) {
            if (AgentProfileState.DEPLOYING.equals(agent.getPreparedProfileState())) {
                profile = agent.getPreparedProfile();
            } else {
                profile = agent.getCurrentProfile();
            }
        }
        return profile;
    }

    /**
     * Returns an empty string when the WebSocket server is not running; otherwise returns whatever
     * the server reports for the channel.
     */
    protected String getAgentIp(String channelId) {
        String agentIp = "";
        if (webSocketServer.isWebSocketServerRunning()) {
            agentIp = webSocketServer.getRemoteIPAddress(channelId);
        }
        return agentIp;
    }

    /**
     * Version 1 reads name and version 2 reads agent.name. Any other version leaves the name null,
     * and that null is passed on to registration and statistics.
     */
    private String getAgentName(Command cmd, int configurationXmlVersion) {
        String name = null;
        switch (configurationXmlVersion) {
            case 1: {
                name = cmd.getParameter("name").toString();
            }
            break;
            case 2: {
                name = cmd.getParameter("agent.name").toString();
            }
            break;
        }
        return name;
    }

    /**
     * Defaults to 1 when the parameter is absent. A present value must be an Integer, because the
     * cast unboxes it.
     */
    private int getConfigurationXmlVersion(Command cmd) {
        int configurationXmlVersion = 1;
        Object configurationXmlVersionObj = cmd.getParameter("configurationXmlVersion");
        if (configurationXmlVersionObj != null) {
            configurationXmlVersion = (int) configurationXmlVersionObj;
        }
        return configurationXmlVersion;
    }

    /**
     * Sets RESETTING_CFM_MEDIA and logs it before sending the command, then returns that state to
     * the caller. If either step fails, the agent is put back to STARTED with the failed key. A
     * QException is rethrown as is, and a runtime exception is converted to a QException.
     */
    @Override
    public AgentState resetCfmMedia(String agentId) throws QException {
        try {
            AgentState state = agentActivityManager.updateAgentStateAndLog(AgentState.RESETTING_CFM_MEDIA, agentId, "state.resetcfmmedia.inprogress");
            sendCommandToJiql(CommandType.MEDIA, "RESET_CFM_MEDIA", agentId);
            return state;
        } catch (QException ex) {
            log.error(ex.getMessage(), ex);
            agentActivityManager.updateAgentStateAndLog(AgentState.STARTED, agentId, "state.resetcfmmedia.failed");
            throw ex;
        } catch (RuntimeException t) {
            log.error(t.getMessage(), t);
            agentActivityManager.updateAgentStateAndLog(AgentState.STARTED, agentId, "state.resetcfmmedia.failed");
            throw QExceptionUtil.createQException(t);
        }
    }

    /**
     * Same pattern as resetCfmMedia but with the CFM_LOGIC command type. On success the agent
     * stays in RESETTING_CFM until EVT_AGENT_RESET_CFM_DONE or EVT_AGENT_RESET_CFM_FAILED arrives
     * and its handler returns it to STARTED.
     */
    @Override
    public AgentState resetCfm(String agentId) throws QException {
        try {
            AgentState state = agentActivityManager.updateAgentStateAndLog(AgentState.RESETTING_CFM, agentId, "state.resetcfm.inprogress");
            sendCommandToJiql(CommandType.CFM_LOGIC, "RESET_CFM", agentId);
            return state;
        } catch (QException ex) {
            log.error(ex.getMessage(), ex);
            agentActivityManager.updateAgentStateAndLog(AgentState.STARTED, agentId, "state.resetcfm.failed");
            throw ex;
        } catch (RuntimeException t) {
            log.error(t.getMessage(), t);
            agentActivityManager.updateAgentStateAndLog(AgentState.STARTED, agentId, "state.resetcfm.failed");
            throw QExceptionUtil.createQException(t);
        }
    }

    /**
     * Builds the command for the agent and sends it synchronously over the WebSocket server. The
     * reply is cast to QPResult and its payload is returned.
     */
    private Serializable sendCommandToJiql(CommandType commandType, String commandName, String agentId) throws QException {
        Command command = CommandFactory.createJiqlCommand(agentId, commandName, commandType);
        QPResult commandResult = (QPResult) webSocketServer.sendCommand(agentId, command);
        return commandResult.getResult();
    }

    /**
     * These setters let the container-injected collaborators be replaced without the container's
     * injection.
     */
    public void setCentralSystemManager(CentralSystemManager centralSystemManager) {
        this.centralSystemManager = centralSystemManager;
    }

    public void setWebSocketServer(WebSocketServer webSocketServer) {
        this.webSocketServer = webSocketServer;
    }

    public void setPluginManager(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

}
