/*
 * Dispatches media commands and agent media events by name. Checksum commands go to the media
 * manager and widget version checks go to the widget manager. Events load the agent through the
 * DAO, persist a new prepared-profile or agent state and log the change through the activity
 * manager. Sync start, complete and failed events notify the media manager before the agent row is
 * updated. Any unrecognised command or event name ends in a QException.
 */
package com.raltarel.qp.core.media;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.command.ResultType;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.core.agent.AgentProfileState;
import com.raltarel.qp.core.agent.AgentState;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.domain.agent.QueueAgentDao;
import com.raltarel.qp.core.domain.agent.QueueAgentJpa;
import com.raltarel.qp.core.qagent.AgentActivityManager;
import com.raltarel.qp.core.widget.ejb.WidgetManager;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.util.text.VersionUtil;

import java.util.ArrayList;

import javax.annotation.security.PermitAll;
import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@PermitAll
public class MediaHandlerBean implements MediaHandler {

    private static final Logger log = LoggerFactory.getLogger(MediaHandlerBean.class);

    @EJB
    private MediaManager mediaManager;

    private WidgetManager widgetManager;
    private QueueAgentDao agentDao;
    private AgentActivityManager activityManager;
    
    @SuppressWarnings("unchecked")
    @Override
    public Result handleCommand(Command command, Object caller) throws QException {
        switch (command.getCommand()) {
            case "GET_CHECKSUMS":
                // The filePaths parameter must hold an ArrayList of strings; any other type fails
                // with a ClassCastException here.
                return mediaManager.getContentResourceChecksums((ArrayList<String>) command.getParameter("filePaths"));
            case "CHK_WIDGET_VERSION":
                // The Boolean from the widget manager is returned wrapped as a simple result.
                final Boolean isCentralWidgetNewer = widgetManager.checkWidgetVersion((String) command.getParameter("widgetIdentifier"),
                        (String) command.getParameter("widgetVersion"));
                return new QPResult(isCentralWidgetNewer, ResultType.SIMPLE);
            case "GET_STATIC_CONTENT_CHECKSUMS":
                return mediaManager.getStaticContentResourceChecksums();
            case "GET_AGENT_PROFILE_CHECKSUMS":
                return handleGetAgentProfileChecksumCommand(command);
            case "GET_UNIT_TEMPLATE_CHECKSUMS":
                return mediaManager.getUnitTemplateResourceChecksums(command);
            case "GET_PLUGIN_CHECKSUMS":
                return mediaManager.getPluginResourceChecksums(command);
        }
        // Reached only when no case matched; the message carries this class name and the unknown
        // command.
        throw new QException(QExceptionCode.E1206, new String[]{this.getClass().getSimpleName(), command.getCommand()});
    }
    
    /**
     * Agents whose major version is above 2, for example version 3, get E12020 at once while a
     * media scan is pending. Older agents, for example version 2, skip that check and block in
     * waitForScanRequiredToComplete. Checksums are read only after this wait.
     */
    protected Result handleGetAgentProfileChecksumCommand(Command command) throws QException {
        String agentId = (String) command.getParameter("qAgentId");
        String version = agentDao.getVersion(agentId);
        if (VersionUtil.getMajorVersion(version) > 2) {
            if (mediaManager.isScanRequired()) {
                throw new QException(QExceptionCode.E12020);
            }
        }
        mediaManager.waitForScanRequiredToComplete();
        return mediaManager.getAgentProfileResourceChecksums(command);
    }

    @Override
    public void handleEvent(Event event) throws QException {
        // Every handled case returns, so falling out of the switch means the event is unknown.
        switch (event.getEventName()) {
        	case "EVT_AGENT_MEDIA_UP_TO_DATE":
        		handleEventMediaUpToDate(event);
        		return;
        	case "EVT_AGENT_MEDIA_SYNC_START":
                handleEventMediaSyncStart(event);
                return;
            case "EVT_AGENT_MEDIA_SYNC_COMPLETE":
                handleEventMediaSyncComplete(event);
                return;
            case "EVT_AGENT_MEDIA_SYNC_FAILED":
                handleEventMediaSyncFailed(event);
                return;
            case "EVT_AGENT_RESET_CFM_MEDIA_DONE":
            	handleEventResetMediaDone(event);
            	return;
            case "EVT_AGENT_RESET_CFM_MEDIA_FAILED":
            	handleEventResetCfmMediaFailed(event);
            	return;
        }
        // The error carries the class name, event name and event type.
        throw new QException(QExceptionCode.E1208, new String[]{this.getClass().getSimpleName(), event.getEventName(), event.getEventType().name()});
    }
    
    private void handleEventMediaUpToDate(Event event) throws QException {
    	String agentId = (String) event.getParameter("qAgentId");
        log.debug("Handling media up to date event for agent " + agentId);    
        QueueAgentJpa agent = (QueueAgentJpa) agentDao.findById(agentId);
        // The state is set only when a prepared profile exists and is not DEPLOYING, so an ongoing
        // deployment is never overwritten.
        if (agent.getPreparedProfile() != null && !AgentProfileState.DEPLOYING.equals(agent.getPreparedProfileState())) {
        	agent.setPreparedProfileState(AgentProfileState.SYNCHRONIZED);
            agentDao.update(agent);
            activityManager.logActivity(agent, "state.profilesynchronization.uptodate", true);
        }
        log.debug("Handled media up to date event for agent " + agentId);
    }

    private void handleEventMediaSyncStart(Event event) throws QException {
        mediaManager.handleEventAgentMediaSyncStart(event);
        String agentId = (String) event.getParameter("qAgentId");
        QueueAgentJpa agent = (QueueAgentJpa) agentDao.findById(agentId);
        // Skipping agents already in SYNCHRONIZING means repeated start events neither rewrite the
        // row nor log duplicate activity.
        if(!AgentProfileState.SYNCHRONIZING.equals(agent.getPreparedProfileState())) {
        	agent.setPreparedProfileState(AgentProfileState.SYNCHRONIZING);
            agentDao.update(agent);
            activityManager.logActivity(agent, "state.profilesynchronization.inprogress.agent", true);
        }
    }

    private void handleEventMediaSyncComplete(Event event) throws QException {
        mediaManager.handleEventAgentMediaSyncComplete(event);
        String agentId = (String) event.getParameter("qAgentId");
        QueueAgentJpa agent = (QueueAgentJpa) agentDao.findById(agentId);
        // Same guard as the up-to-date case, but a different activity key is logged.
        if (agent.getPreparedProfile() != null && !AgentProfileState.DEPLOYING.equals(agent.getPreparedProfileState())) {
        	agent.setPreparedProfileState(AgentProfileState.SYNCHRONIZED);
            agentDao.update(agent);
            activityManager.logActivity(agent, "state.profilesynchronization.succeeded", true);
        }
    }

    private void handleEventMediaSyncFailed(Event event) throws QException {
        mediaManager.handleEventAgentMediaSyncComplete(event);
        String agentId = (String) event.getParameter("qAgentId");
        QueueAgentJpa agent = (QueueAgentJpa) agentDao.findById(agentId);
        // Set without any guard, even when the agent was DEPLOYING, so the profile returns to the
        // state from which it can be synchronised again.
        agent.setPreparedProfileState(AgentProfileState.PREPARED_FOR_SYNCHRONIZATION);
        agentDao.update(agent);
        activityManager.logActivity(agent, "state.profilesynchronization.failed", true);
    }

    private void handleEventResetMediaDone(Event event) throws QException {
        String agentId = (String) event.getParameter("qAgentId");
        // A successful reset returns the agent to STARTED.
        activityManager.updateAgentStateAndLog(AgentState.STARTED, agentId, "state.resetcfmmedia.succeeded");
    }
    
    private void handleEventResetCfmMediaFailed(Event event) throws QException{
    	 String agentId = (String) event.getParameter("qAgentId");
         // A failed reset also returns the agent to STARTED; only the logged activity key differs
         // from the success case.
         activityManager.updateAgentStateAndLog(AgentState.STARTED, agentId, "state.resetcfmmedia.failed");
    }

    /**
     * The collaborators are injected through setters, which also lets them be set directly on an
     * instance.
     */
    @EJB
    public void setActivityManager(AgentActivityManager activityManager) {
        this.activityManager = activityManager;
    }

    @EJB
    public void setAgentDao(QueueAgentDao agentDao) {
        this.agentDao = agentDao;
    }

    @EJB
    public void setMediaManager(MediaManager mediaManager) {
        this.mediaManager = mediaManager;
    }

    @EJB
    public void setWidgetManager(WidgetManager widgetManager) {
        this.widgetManager = widgetManager;
    }
}
