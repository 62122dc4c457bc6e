/*
 * Serves agent status and control to the administration client as a GWT RPC servlet. Status reads
 * combine live state from daemonManager with connection flags stored through queueAgentDao into
 * one FullAgentStatusUI. Agent actions go to daemonManager or jiqlManager, and profile actions go
 * to daemonManager. Core agent states are turned into UI enums by AgentStatusTransformer. Each
 * QException caught here is rethrown as QGwtException so the client receives an error it can
 * deserialize.
 */
package com.raltarel.q.administration.server.rpc;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.raltarel.q.administration.client.rpc.AgentStatusRpc;
import com.raltarel.q.administration.server.rpc.transformers.AgentStatusTransformer;
import com.raltarel.q.administration.shared.domain.agent.AgentDetailsUI;
import com.raltarel.q.administration.shared.domain.agent.AgentProfileUI;
import com.raltarel.q.administration.shared.domain.agent.AgentStatusUI;
import com.raltarel.q.administration.shared.domain.agent.FullAgentStatusUI;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.qp.core.agent.AgentProfileState;
import com.raltarel.qp.core.agent.AgentState;
import com.raltarel.qp.core.agent.AgentStatus;
import com.raltarel.qp.core.agent.DaemonManager;
import com.raltarel.qp.core.agent.JiqlManager;
import com.raltarel.qp.core.domain.agent.AgentConnectionsDto;
import com.raltarel.qp.core.domain.agent.QueueAgentDao;
import com.raltarel.qp.core.domain.agent.QueueAgentProfileDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.sysadm.manager.AgentProfileManager;

import javax.ejb.EJB;
import javax.servlet.annotation.WebServlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet(urlPatterns = "/Administration/agentStatus")
public class AgentStatusRpcServlet extends RemoteServiceServlet implements AgentStatusRpc {

    private final static Logger log = LoggerFactory.getLogger(AgentStatusRpcServlet.class);
    /**
     * Injected through setDaemonManager rather than on the field, so every status and action call
     * depends on that setter having run first.
     */
    private DaemonManager daemonManager;
    @EJB
    private QueueAgentDao queueAgentDao;
    @EJB
    private QueueAgentProfileDao queueAgentProfileDao;
    @EJB
    private AgentProfileManager agentProfileManager;
    @EJB
    private JiqlManager jiqlManager;

    /**
     * Lets the client poll cheaply: it sends the two flags it last showed, and true comes back
     * when either differs from the stored connections. For example, the client sends jiql true and
     * daemon false while both are stored as true, so the result is true.
     */
    @Override
    public Boolean connectionsChanged(String id, boolean jiqlConnected, boolean daemonConnected) throws QGwtException {
        try {
            AgentConnectionsDto statusConnection = queueAgentDao.getConnections(id);
            if (jiqlConnected != statusConnection.isJiqlConnected()
                    || daemonConnected != statusConnection.isDaemonConnected()) {
                return true;
            }
            return false;
        } catch (QException e) {
            // The QException's message and error code are not carried into this QGwtException.
            throw new QGwtException();
        }
    }

    @Override
    public AgentStatusUI getAgentStatus(String agentId) throws QGwtException {
        try {
            log.debug("Getting agent status for agent " + agentId);
            // The daemon status supplies agent state, profile state and both profiles, and all of
            // these feed the result below.
            AgentStatus agentStatus = daemonManager.getStatus(agentId);
            FullAgentStatusUI statusUi = new FullAgentStatusUI(AgentStatusTransformer.
                    transform(agentStatus.getAgentState(),
                    agentStatus.getProfileState()));

            // Connection flags come from the DAO, not from the daemon status, so the two sources
            // are read separately on every call.
            AgentConnectionsDto statusConnection = queueAgentDao.getConnections(agentId);
            statusUi.setJiqlConnected(statusConnection.isJiqlConnected());
            statusUi.setDaemonConnected(statusConnection.isDaemonConnected());

            // Only id and name of each profile are copied into the UI object, and a null profile
            // leaves that field unset on statusUi.
            if (agentStatus.getPreparedProfile() != null) {
                AgentProfileUI preparedUi = new AgentProfileUI();
                preparedUi.setId(agentStatus.getPreparedProfile().getId());
                preparedUi.setName(agentStatus.getPreparedProfile().getName());
                statusUi.setPreparedProfile(preparedUi);
            }

            if (agentStatus.getCurrentProfile() != null) {
                AgentProfileUI currentUi = new AgentProfileUI();
                currentUi.setId(agentStatus.getCurrentProfile().getId());
                currentUi.setName(agentStatus.getCurrentProfile().getName());
                statusUi.setCurrentProfile(currentUi);
            }

            log.debug("Returning agent status " + agentStatus.getAgentState().toString() + " for agent " + agentId);
            // When a value is absent the ternary yields that null itself, so the log shows "null"
            // instead of calling a method on it.
            log.debug("Returning current agent profile " + (agentStatus.getCurrentProfile() == null
                    ? agentStatus.getCurrentProfile() : agentStatus.getCurrentProfile().getName()) + " for agent " + agentId);
            log.debug("Returning prepared agent profile " + (agentStatus.getPreparedProfile() == null
                    ? agentStatus.getPreparedProfile() : agentStatus.getPreparedProfile().getName()) + " for agent " + agentId);
            log.debug("Returning agent profile state " + (agentStatus.getProfileState() == null
                    ? agentStatus.getProfileState() : agentStatus.getProfileState().toString()) + " for agent " + agentId);

            return statusUi;
        } catch (QException e) {
            // Unlike connectionsChanged, this keeps both the original message and the error code
            // for the client.
            throw new QGwtException("getAgentStatus failed. " + e.getMessage(), e.getErrorCode());
        }
    }

    @Override
    public AgentStatusUI.AgentStateUI performAgentAction(AgentDetailsUI.AgentActionUI action, String agentId) throws QGwtException {
        try {
            // Calling equals on the enum constant means a null action matches no branch and falls
            // through to UNKNOWN instead of throwing.
            if (AgentDetailsUI.AgentActionUI.START.equals(action)) {
                AgentState agentState = daemonManager.start(agentId);
                return AgentStatusTransformer.transform(agentState);
            } else if (AgentDetailsUI.AgentActionUI.STOP.equals(action)) {
                AgentState agentState = daemonManager.stop(agentId);
                return AgentStatusTransformer.transform(agentState);
            } else if (AgentDetailsUI.AgentActionUI.RESET_DATABASE.equals(action)) {
                AgentState agentState = daemonManager.resetDatabase(agentId);
                return AgentStatusTransformer.transform(agentState);
            } else if (AgentDetailsUI.AgentActionUI.RESET_CFM_MEDIA.equals(action)) {
                // The two CFM resets are handled by jiqlManager, while start, stop and database
                // reset go to daemonManager.
                AgentState agentState = jiqlManager.resetCfmMedia(agentId);
                return AgentStatusTransformer.transform(agentState);
            } else if (AgentDetailsUI.AgentActionUI.RESET_CFM_LOGIC.equals(action)) {
                AgentState agentState = jiqlManager.resetCfm(agentId);
                return AgentStatusTransformer.transform(agentState);
            }
        } catch (QException e) {
            throw new QGwtException(e.getMessage(), e.getErrorCode());
        }
        // Reached only when the action matches none of the five branches.
        return AgentStatusUI.AgentStateUI.UNKNOWN;
    }

    @Override
    public AgentStatusUI.ProfileStateUI performProfileAction(AgentDetailsUI.ProfileActionUI action, String agentId, Integer profileId) throws QGwtException {
        try {
            AgentProfileState status = null;

            // A null action makes this switch throw NullPointerException, which the QException
            // handler does not catch.
            switch (action) {
                case PREPARE_FOR_SYNCHRONIZATION:
                    // The third argument picks the mode: false only prepares synchronization, and
                    // true forces it. The UI state returned is fixed for each action.
                    status = daemonManager.synchronize(agentId, profileId, false);
                    return AgentStatusUI.ProfileStateUI.PREPARED_FOR_SYNCHRONIZATION;
                case FORCE_SYNCHRONIZATION:
                    status = daemonManager.synchronize(agentId, profileId, true);
                    return AgentStatusUI.ProfileStateUI.SYNCHRONIZING;
                case DEPLOY:
                    status = daemonManager.deploy(agentId);
                    return AgentStatusUI.ProfileStateUI.DEPLOYING;
                default:
                    throw new QGwtException("Unsupported Operation", 0);
            }
        } catch (QException e) {
            throw new QGwtException(e.getMessage(), e.getErrorCode());
        }
    }

    @EJB
    public void setDaemonManager(DaemonManager daemonManager) {
        this.daemonManager = daemonManager;
    }
}
