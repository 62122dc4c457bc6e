/*
 * Dispatches incoming commands by name. A profile sync and a CFM media reset each start a new
 * background thread and immediately return the state the agent enters, while the
 * media-synchronized query is answered synchronously by the file manager. The two thread classes
 * are inner classes, so they use this bean's injected managers and report outcomes through
 * sendResetCfmMediaEvent, which sends a CMS event carrying the agent id. Any other command name is
 * logged at debug level and answered with null.
 */
package com.raltarel.qp.jiql.core.cms;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.api.handlers.CommandHandler;
import com.raltarel.qp.core.agent.AgentProfileState;
import com.raltarel.qp.core.agent.AgentState;
import com.raltarel.qp.core.api.ConnectionManager;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.cm.ConfigurationManager;
import com.raltarel.qp.jiql.core.cm.content.SyncAgentProfileFileManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MediaCommandHandlerBean implements CommandHandler {

    private static final Logger log = LoggerFactory.getLogger(MediaCommandHandlerBean.class);

    private ConnectionManager connectionManager;
    private CMSManager cmsManager;
    private SyncAgentProfileFileManager syncAgentProfileFileManager;
    private ConfigurationManager configurationManager;

    @Override
    public Result handleCommand(Command command, Object caller) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Received command [{}].", command);
        }
        switch (command.getCommand()) {
            case "JIQL_SYNCHRONIZE_PROFILE":
                // The agent id parameter is cast to String; a value of another type throws
                // ClassCastException here, before any thread starts.
                new MediaSyncTask((String) command.getParameter("qAgentId")).start();
                // This is an async command; the synchronizing state is returned right away
                // while the sync runs in the background.
                return new QPResult(AgentProfileState.SYNCHRONIZING.name());
            case "RESET_CFM_MEDIA":
                new ResetCfmMediaTask((String) command.getParameter("qAgentId")).start();
                return new QPResult(AgentState.RESETTING_CFM_MEDIA.name());
            case "JIQL_IS_MEDIA_SYNCHRONIZED":
                return syncAgentProfileFileManager.handleIsMediaSynchronizedCommand(command);
            default:
                if (log.isDebugEnabled()) {
                    log.debug("We Don't Serve Their Kind Here! Your [{}] command has to wait outside", command.getCommand());
                }
                break;
        }
        // Reached only for unrecognised commands, since every handled case returns.
        return null;
    }

    class MediaSyncTask extends Thread {

        private String agentId;

        public MediaSyncTask(String agentId) {
            this.agentId = agentId;
        }

        @Override
        public void run() {
            // Only QException is caught, so such a failure sends the sync-failed event; any other
            // exception ends the thread without an event.
            try {
                log.info("Received command JIQL_SYNCHRONIZE_PROFILE");

                syncAgentProfileFileManager.syncAgentProfileFiles(agentId, true);
            } catch (QException e) {
                log.warn("Unable to synchronize profile files, exception=" + e.getMessage(),
                        QException.getQPStackTrace(e));
                sendResetCfmMediaEvent(agentId, "EVT_AGENT_MEDIA_SYNC_FAILED");
            }
        }
    }

    class ResetCfmMediaTask extends Thread {

        private String agentId;

        public ResetCfmMediaTask(String agentId) {
            this.agentId = agentId;
        }

        @Override
        public void run() {
            try {
                log.info("Received command CMD_RESET_CFM_MEDIA");

                // The steps run in order: directories are removed, the done event is sent, and
                // only then are all CFM media and widgets synced again. Because the catch covers
                // every step, a failure during the later syncs sends the failed event after the
                // done event was already sent.
                cmsManager.removeCfmDirectories();
                sendResetCfmMediaEvent(agentId, "EVT_AGENT_RESET_CFM_MEDIA_DONE");
                configurationManager.syncAllCfmMedia(null);
                configurationManager.syncWidgets();
            } catch (Exception e) {
                sendResetCfmMediaEvent(agentId, "EVT_AGENT_RESET_CFM_MEDIA_FAILED");
            }
        }
    }

    /**
     * Send failures are logged and not rethrown, so the background tasks that call this never fail
     * while reporting their outcome.
     */
    private void sendResetCfmMediaEvent(String agentId, String eventName) {
        Event event = new QPEvent(eventName, EventType.CMS);
        event.setParameter("qAgentId", agentId);
        try {
            connectionManager.sendEvent(event);
        } catch (QException e1) {
            log.error("Failed to send event {}. Error: {}.", event.toString(), e1.getMessage());
        }
    }

    /**
     * Spring fills the four collaborators used by the dispatch and the tasks through these
     * setters.
     */
    @Autowired
    public void setConfigurationManager(ConfigurationManager configurationManager) {
        this.configurationManager = configurationManager;
    }

    @Autowired
    public void setConnectionManager(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    @Autowired
    public void setCmsManager(CMSManager cmsManager) {
        this.cmsManager = cmsManager;
    }

    @Autowired
    public void setSyncAgentProfileFileManager(SyncAgentProfileFileManager syncAgentProfileFileManager) {
        this.syncAgentProfileFileManager = syncAgentProfileFileManager;
    }

}
