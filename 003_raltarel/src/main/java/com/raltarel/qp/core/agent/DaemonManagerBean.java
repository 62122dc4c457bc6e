/*
 * Handles commands and events coming from queue agent daemons, and drives daemon lifecycle
 * operations from the server side. Incoming commands enter through handleCommand and incoming
 * events through handleEvent. Both fan out to handlers that load the agent record through the
 * DAOs, change it inside a bean-managed UserTransaction, and log the change through the activity
 * manager. Outgoing operations such as start, stop, deploy, synchronize and the log-file requests
 * build a Command and send it through the WebSocket server. Log files are fetched in two steps:
 * fetchLogFiles clears the stored entries and requests the files, and each later FILE_EVENT stores
 * one file's bytes and republishes the event internally.
 */
package com.raltarel.qp.core.agent;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.CommandType;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.connectors.dto.FileInfo;
import com.raltarel.qp.api.domain.IdAndNameDTO;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.handlers.CommandHandler;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.core.common.QPCommand;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.domain.agent.AgentLogDao;
import com.raltarel.qp.core.domain.agent.AgentLogJpa;
import com.raltarel.qp.core.domain.agent.AgentStateUpdateTimestamp;
import com.raltarel.qp.core.domain.agent.QueueAgentDao;
import com.raltarel.qp.core.domain.agent.QueueAgentJpa;
import com.raltarel.qp.core.domain.agent.QueueAgentProfileDao;
import com.raltarel.qp.core.domain.agent.QueueAgentProfileJpa;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.publish.BranchPublishedConfigDao;
import com.raltarel.qp.core.event.jms.MessageDestination;
import com.raltarel.qp.core.event.jms.MessageSender;
import com.raltarel.qp.core.media.MediaManager;
import com.raltarel.qp.core.qagent.AgentActivityManager;
import com.raltarel.qp.core.qagent.ConfigExportManager;
import com.raltarel.qp.core.stat.CentralAgentEventManagerBean;
import com.raltarel.qp.core.util.AgentUtil;
import com.raltarel.qp.core.util.CommandFactory;
import com.raltarel.qp.core.util.ExceptionUtil;
import com.raltarel.qp.core.websocket.server.WebSocketServer;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.util.DaemonUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.EJBContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.SerializationException;
import org.apache.commons.lang.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bean-managed transactions: the container starts none, so each method that writes to the database
 * opens and commits its own UserTransaction taken from context.
 */
@Stateless
@TransactionManagement(TransactionManagementType.BEAN)
public class DaemonManagerBean implements DaemonManager {

    static final Logger log = LoggerFactory.getLogger(DaemonManagerBean.class);

    QueueAgentDao agentDao;
    QueueAgentProfileDao agentProfileDao;
    ConfigExportManager cemb;
    private WebSocketServer webSocketServer;
    MediaManager mediaManager;
    AgentActivityManager activityManager;
    BranchPublishedConfigDao branchPublishedConfigDao;
    MessageSender messageSender;
    AgentLogDao agentLogDao;
    CentralAgentEventManagerBean statEventManagerBean;
    /**
     * One TimeUtilV2 per bean instance; its server-time strings stamp INIT registrations and
     * stored log files.
     */
    private TimeUtilV2 timeUtilV2 = new TimeUtilV2();
 
    /**
     * Source of the UserTransaction used by every writing method here; setEJBContext can replace
     * it.
     */
    @Resource
    private EJBContext context;

    /**
     * Holds per-channel state-update timestamps; INIT records its registration time here under the
     * command's channelId.
     */
    @EJB
    private AgentStateUpdateTimestamp agentStateUpdateTimestamp;

    /**
     * Dispatches on the command name. Any exception from a handler, including a QException, is
     * logged and wrapped as E1343 with the command text. A name outside the three cases leaves
     * result null and ends as E1210. So does a handler that returns null, for example a media
     * check or CFM reset whose WebSocket reply was null.
     */
    @Override
    public Result handleCommand(Command command, Object caller) throws QException {
        QPResult result = null;
        try {
            switch (command.getCommand()) {
                case "INIT":
                    result = handleInitCommand(command);
                    break;
                case "DAEMON_IS_MEDIA_SYNCHRONIZED":
                    result = handleIsMediaSynchronizedCommand(command);
                    break;
                case "DAEMON_RESET_CFM_LOGIC":
                    result = handleResetCfmLogic(command);
                    break;
            }
        } catch (Exception e) {
            log.warn("Error handling incoming command: " + e.getMessage(), ExceptionUtil.getQStackTrace(e));
            throw new QException(e, "QPCore", QExceptionCode.E1343, new String[]{command.toString(), e.getMessage()});
        }
        if (result == null) {
            throw new QException(QExceptionCode.E1210, new String[]{command.getCommand()});
        }
        return result;
    }

    private QPResult handleInitCommand(Command command) throws QException {
        // The same timestamp string is stored for the channel and passed to registerDaemon, so
        // both records carry one time.
        String eventTimeStamp = timeUtilV2.getServerTimeAsString();
        String channelId = command.getParameter("channelId").toString();
        agentStateUpdateTimestamp.getStateUpdateTimestamp(channelId).setLastEventTimestamp(eventTimeStamp);
        cemb.registerDaemon(command,eventTimeStamp);
        String agentId = command.getParameter("qAgentId").toString();
        String name = (String) command.getParameter("name");
        String version = (String) command.getParameter("version");
        // getAgentIp receives the qAgentId value and builds the connection key from it; when the
        // WebSocket server is not running, the connection event carries an empty IP.
        String agentIp = getAgentIp(agentId);
        statEventManagerBean.sendDaemonConnectionEvent(agentId, version, name, agentIp);
        return new QPResult("OK");
    }
    
    /**
     * Looks up the remote address of the connection registered as id plus "_daemon"; for example,
     * id 42 gives the key "42_daemon". Returns an empty string when the server is not running.
     */
    protected String getAgentIp(String channelId) {
        String agentIp = "";
        if (webSocketServer.isWebSocketServerRunning()) {
            agentIp = webSocketServer.getRemoteIPAddress(channelId + "_" + "daemon");
        }
        return agentIp;
    }

    /**
     * Sends the resource checksums of the agent's profile to the agent on the qAgentId channel,
     * not the daemon channel id. The reply is a serialized set of file names that do not match. An
     * empty set gives true; any entry gives false and is logged; a null reply leaves the result
     * null.
     */
    private QPResult handleIsMediaSynchronizedCommand(Command command) throws QException {
        String qAgentId = command.getParameter("qAgentId").toString();
        Command isMediaSynchronizedCommand = CommandFactory.createJiqlIsMediaSynchronizedCommand();
        isMediaSynchronizedCommand.setParameter("checksums", mediaManager.getAgentProfileResourceChecksums(command));
        Result synchronizedResult = webSocketServer.sendCommand(qAgentId, isMediaSynchronizedCommand);
        QPResult result = null;
        if (synchronizedResult != null) {
            // The reply's payload must be a byte array holding a serialized set; any other type
            // fails the cast, and handleCommand wraps that failure.
            Set<String> listOfNonSynchronizedFiles = (Set<String>) deserializeFileSet((byte[]) synchronizedResult.getResult());
            if (!listOfNonSynchronizedFiles.isEmpty()) {
                log.warn("Found non-synchronized files: {}.", Arrays.toString(listOfNonSynchronizedFiles.toArray()));
                result = new QPResult(false);
            } else {
                result = new QPResult(true);
            }
        }
        return result;
    }

    /**
     * Reads one serialized object from the bytes, resolving only classes whose package is exactly
     * java.lang or java.util. Any other class, such as java.io.File with package java.io, throws
     * InvalidClassException. That exception, ClassNotFoundException and other read errors are all
     * rethrown as SerializationException.
     */
    private static Object deserializeFileSet(byte[] bytes) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                // lastIndexOf gives -1 for a name without a dot, and a dot at position 0 also
                // counts as no package, so such names get the empty package and are rejected. An
                // array name such as "[Ljava.lang.String;" yields the package "[Ljava.lang" and is
                // rejected too.
                int lastDot = name.lastIndexOf('.');
                String pkg = lastDot > 0 ? name.substring(0, lastDot) : "";
                if (!"java.lang".equals(pkg) && !"java.util".equals(pkg)) {
                    throw new InvalidClassException(name, "Unexpected class in file set");
                }
                return super.resolveClass(desc);
            }
        }) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new SerializationException(e);
        }
    }

    /**
     * Deletes the agent's published branch configurations in one transaction, and only after the
     * commit sends RESET_CFM to the agent. A failure after the commit still reaches
     * rollbackTransaction, which finds no active transaction and does nothing, so the deletions
     * stay committed. A null reply returns null, which handleCommand turns into E1210.
     */
    private QPResult handleResetCfmLogic(Command command) throws Exception {
        UserTransaction tx = context.getUserTransaction();
        try {
            tx.begin();
            String qAgentId = command.getParameter("qAgentId").toString();
            deletePublishedConfigurations(qAgentId);
            tx.commit();
            
            Command resetCFMLogic = CommandFactory.createJiqlCommand(qAgentId, "RESET_CFM", CommandType.CFM_LOGIC);
            QPResult result = null;
            Result isCFMReset = webSocketServer.sendCommand(qAgentId, resetCFMLogic);
            if (isCFMReset != null) {
                result = new QPResult(isCFMReset);
            }
            return result;
        } catch (QException e) {
            rollbackTransaction(tx);
            log.error("QException caught when handling reset CFM logic. Error: {}", e.getMessage());
            throw e;
        } catch (Exception e) {
            rollbackTransaction(tx);
            log.error("Uncaught error when resetting CFM logic. Error: " + e.getMessage());
            throw e;        
        }
    }

    /**
     * Deletes one published-config row per branch id of the agent, inside the caller's
     * transaction; a null or empty branch list deletes nothing. If no agent has the id and
     * findById returns null, getBranches throws a NullPointerException, which the caller's
     * rollback path handles.
     */
    protected void deletePublishedConfigurations(String qAgentId) throws QException {
        QueueAgentJpa agentJpa = (QueueAgentJpa) agentDao.findById(qAgentId);
        List<BranchJpa> branches = agentJpa.getBranches();
        if (branches != null && branches.size() > 0) {
            for (BranchJpa branch : branches) {
                branchPublishedConfigDao.deleteById(branch.getId());
            }
        }
    }

    /**
     * DAEMON and CMS events share the same handling; events of any other type are ignored without
     * error.
     */
    @Override
    public void handleEvent(Event event) throws QException {
        switch (event.getEventType()) {
            case DAEMON:
            case CMS:
                handleEvtTypeDaemon(event);
                break;
            default:
                break;
        }

    }

    /**
     * Any event name other than DAEMON_STATE or FILE_EVENT throws E1210 with that name.
     */
    protected void handleEvtTypeDaemon(Event event) throws QException {
        switch (event.getEventName()) {
            case "DAEMON_STATE":
                handleStateEvent(event);
                break;
            case "FILE_EVENT":
                handleFileEvent(event);
                break;
            default:
                throw new QException(QExceptionCode.E1210, new String[]{event.getEventName()});
        }
    }

    /**
     * Stores the bytes of one fetched file under the agent and path, then republishes the event on
     * the internal destination. A QException passes through unchanged. Any other failure, such as
     * a parameter of the wrong type or a missing qAgentId, becomes E1219.
     */
    protected void handleFileEvent(Event event) throws QException {
        try {
            String fileName = (String) event.getParameter("filePath");
            byte[] fileBytes = (byte[]) event.getParameter("file");
            updateRetrieveFile(event.getParameter("qAgentId").toString(), fileName, fileBytes);
            sendLogFileRetrievalCompleteToTopic(event, fileName);
        } catch (QException qe) {
            throw qe;
        } catch (Exception e1) {
            throw new QException(e1, "QPCore", QExceptionCode.E1219, new String[]{event.toString(), e1.getMessage()});
        }
    }

    protected void handleStateEvent(Event event) throws QException {
        String agentId = (String) event.getParameter("qAgentId");
        // The state name is parsed before the try block, so an unknown or absent agentState
        // surfaces as the runtime exception from valueOf rather than as E1219.
        AgentState state = AgentState.valueOf((String) event.getParameter("agentState"));
        try {
            updateState(event, agentId, state);
        } catch (QException e) {
            log.error("QException when handling agent state event. Error: {}", e.getMessage());
            throw e;
        } catch (Exception e1) {
            throw new QException(e1, "QPCore", QExceptionCode.E1219, new String[]{event.toString(), e1.getMessage()});
        }
    }

    /**
     * Applies a reported daemon state in one transaction, and only the first matching branch runs.
     * A successful DAEMON_DEPLOY promotes the prepared profile to current and clears the prepared
     * fields; a failed one marks DEPLOY_FAILED. A STOPPED report while the stored state is
     * RESETTING_DATABASE logs a finished reset. A STOPPED report while synchronizing moves the
     * profile to PREPARED_FOR_SYNCHRONIZATION. Anything else only logs the state message.
     */
    void updateState(Event event, String agentId, AgentState state) throws Exception {
        UserTransaction tx = context.getUserTransaction();
        try {
            tx.begin();
            QueueAgentJpa agent = (QueueAgentJpa) agentDao.findById(agentId);
            String previousCommand = (String) event.getParameter("previousCommand");
            String previousCommandResult = (String) event.getParameter("prevResult");
            if ("DAEMON_DEPLOY".equals(previousCommand) && "OK".equals(previousCommandResult)) {
                agent.setCurrentProfile(agent.getPreparedProfile());
                agent.setPreparedProfile(null);
                agent.setPreparedProfileState(null);
                activityManager.logActivity(agent, "state.profiledeployment.succeeded");
            } else if ("DAEMON_DEPLOY".equals(previousCommand) && "FAILURE".equals(previousCommandResult)) {
                agent.setPreparedProfileState(AgentProfileState.DEPLOY_FAILED);
                activityManager.logActivity(agent, "state.profiledeployment.failed");
            } else if (AgentState.RESETTING_DATABASE.equals(agent.getAgentState()) && AgentState.STOPPED.equals(state)) {
                activityManager.logActivity(agent, "state.resetdatabase.succeeded");
            } else if (AgentState.STOPPED.equals(state)
                    && AgentProfileState.SYNCHRONIZING.equals(agent.getPreparedProfileState())) {
                agent.setPreparedProfileState(AgentProfileState.PREPARED_FOR_SYNCHRONIZATION);
                activityManager.logActivity(agent, AgentMessageConstants.getMessage(state));
            } else {
                activityManager.logActivity(agent, AgentMessageConstants.getMessage(state));
            }
            // The reported state is stored whichever branch ran, and listeners get the new agent
            // data before the commit.
            agent.setAgentState(state);
            agentDao.update(agent);
            activityManager.notifyAgentChange(agentId, Domains.ADMINISTRATION_AGENTS, AgentUtil.jpaToDaemonDto(agent));
            tx.commit();
        } catch (QException e) {
            rollbackTransaction(tx);
            log.error("QException when updating agent state for agent: {}, Error: {}", agentId, e.getMessage());
            throw e;
        } catch (Exception e) {
            rollbackTransaction(tx);
            log.error("Uncaught error when updating agent state for agent: {}, Error: {}", agentId, e.getMessage());
            throw e;
        }
    }

    /**
     * Throws E2205 when no agent has the id. The prepared and current profiles are set on the
     * status as id and name pairs only when they exist.
     */
    @Override
    public AgentStatus getStatus(String agentId) throws QException {
        QueueAgentJpa agent = (QueueAgentJpa) agentDao.findById(agentId);
        if (agent == null) {
            throw new QException(QExceptionCode.E2205, new String[]{agentId});
        }

        AgentStatus status = new AgentStatus(agent.getAgentState(), agent.getPreparedProfileState());
        if (agent.getPreparedProfile() != null) {
            IdAndNameDTO preparedProfile = new IdAndNameDTO(agent.getPreparedProfile().getId(), agent
                    .getPreparedProfile().getName());
            status.setPreparedProfile(preparedProfile);
        }
        if (agent.getCurrentProfile() != null) {
            IdAndNameDTO currentProfile = new IdAndNameDTO(agent.getCurrentProfile().getId(), agent.getCurrentProfile()
                    .getName());
            status.setCurrentProfile(currentProfile);
        }
        return status;
    }

    @Override
    public List<AgentEvent> getDaemonEvents(String agentId, Integer noEventEntries) throws QException {
        return activityManager.getLatestActivities(agentId, 10);
    }

    /**
     * Marks the agent STARTING, then sends DAEMON_START_CONTAINER on its daemon channel. If either
     * step fails, the state goes back to STOPPED with a failure log and the error is rethrown as a
     * QException: with the original code for a QException, or E1443 for a runtime error. The
     * returned state comes from updateAgentStateAndLog, not from the daemon's reply.
     */
    @Override
    public AgentState start(String agentId) throws QException {
        try {
            AgentState state = activityManager.updateAgentStateAndLog(AgentState.STARTING, agentId,
                    "state.start.inprogress");
            sendCommand("DAEMON_START_CONTAINER", agentId);
            return state;
        } catch (QException e) {
            log.error(e.getMessage(), e);
            activityManager.updateAgentStateAndLog(AgentState.STOPPED, agentId, "state.start.failed");
            throw new QException(e.getErrorCode(), "state.start.failed");
        } catch (RuntimeException e) {
            log.error(e.getMessage(), e);
            activityManager.updateAgentStateAndLog(AgentState.STOPPED, agentId, "state.start.failed");
            throw new QException(QExceptionCode.E1443, new String[]{"start", "state.start.failed"});
        }
    }

    /**
     * Mirror of start: STOPPING on entry, and back to STARTED on failure, with the same error
     * mapping.
     */
    @Override
    public AgentState stop(String agentId) throws QException {
        try {
            AgentState state = activityManager.updateAgentStateAndLog(AgentState.STOPPING, agentId,
                    "state.stop.inprogress");
            sendCommand("DAEMON_STOP_CONTAINER", agentId);
            return state;
        } catch (QException e) {
            log.error(e.getMessage(), e);
            activityManager.updateAgentStateAndLog(AgentState.STARTED, agentId, "state.stop.failed");
            throw new QException(e.getErrorCode(), "state.stop.failed");
        } catch (RuntimeException e) {
            log.error(e.getMessage(), e);
            activityManager.updateAgentStateAndLog(AgentState.STARTED, agentId, "state.stop.failed");
            throw new QException(QExceptionCode.E1443, new String[]{"stop", "state.stop.failed"});
        }
    }

    /**
     * Sends a daemon command on the agent's daemon channel and returns the payload of the reply.
     * The reply must be a QPResult; a null reply would end in a NullPointerException, which start,
     * stop and resetDatabase map to E1443.
     */
    Serializable sendCommand(String commandName, String agentId) throws QException {
        Command command = CommandFactory.createDaemonCommand(agentId, commandName);
        QPResult commandResult = (QPResult) webSocketServer.sendCommand(
                DaemonUtil.getDaemonChannelId(agentId), command);
        return commandResult.getResult();
    }

    /**
     * Refuses with E12020 before any transaction when a media scan is required, and that refusal
     * is not logged as an activity. With force, JIQL_SYNCHRONIZE_PROFILE is sent to the agent, and
     * its reply names the new prepared-profile state. Without force, the given profile becomes the
     * prepared one in PREPARED_FOR_SYNCHRONIZATION and nothing is sent. The inner catches roll
     * back and rethrow; the outer ones log a failed synchronization and rethrow with the message
     * key.
     */
    @Override
    public AgentProfileState synchronize(String agentId, Integer agentProfileId, boolean force) throws QException {
        if (mediaManager.isScanRequired()) {
            throw new QException(QExceptionCode.E12020.getCode(), "state.profilesynchronization.failed");
        }
        try {
            UserTransaction tx = context.getUserTransaction();
            try {
                tx.begin();
                QueueAgentJpa agent = (QueueAgentJpa) agentDao.findById(agentId);
                String message;
                if (force) {
                    Command synchronizeProfileCommand = CommandFactory.createJiqlCommand(agentId, "JIQL_SYNCHRONIZE_PROFILE", CommandType.MEDIA);
                    Result result = webSocketServer.sendCommand(agentId, synchronizeProfileCommand);
                    // The reply must be the exact name of an AgentProfileState constant; for
                    // example, "SYNCHRONIZING" maps to that constant, while any other text throws
                    // IllegalArgumentException and ends as E1443.
                    AgentProfileState state = AgentProfileState.valueOf((String) result.getResult());
                    agent.setPreparedProfileState(state);
                    message = AgentMessageConstants.getMessage(state);
                } else {
                    QueueAgentProfileJpa agentProfile = (QueueAgentProfileJpa) agentProfileDao.findById(agentProfileId);
                    agent.setPreparedProfile(agentProfile);
                    agent.setPreparedProfileState(AgentProfileState.PREPARED_FOR_SYNCHRONIZATION);
                    message = AgentMessageConstants.getMessage(AgentProfileState.PREPARED_FOR_SYNCHRONIZATION);
                }
                agentDao.update(agent);
                activityManager.logActivity(agent, message, true);
                tx.commit();
                return agent.getPreparedProfileState();
            } catch (QException e) {
                rollbackTransaction(tx);
                log.error("QException during agent synchronize for agent: {}, Error: {}", agentId, e.getMessage());
                throw e;
            } catch (Exception e) {
                rollbackTransaction(tx);
                log.error("Uncaught error during agent synchronize for agent: {}, Error: {}", agentId, e.getMessage());
                throw e;
            }
        } catch (QException e) {
            activityManager.logActivity(agentId, "state.profilesynchronization.failed", true);
            throw new QException(e.getErrorCode(), "state.profilesynchronization.failed");
        } catch (Exception e) {
            activityManager.logActivity(agentId, "state.profilesynchronization.failed", true);
            throw new QException(QExceptionCode.E1443,
                    new String[]{"synchronize", "state.profilesynchronization.failed"});
        }
    }

    /**
     * DAEMON_DEPLOY is sent before the transaction opens, so a failed send changes nothing in the
     * database. The reply must name an AgentProfileState constant, and that state is stored and
     * logged. A later DAEMON_STATE event whose previousCommand is DAEMON_DEPLOY is what promotes
     * or fails the prepared profile in updateState.
     */
    @Override
    public AgentProfileState deploy(String agentId) throws QException {
        try {
            Serializable result = sendCommand("DAEMON_DEPLOY", agentId);
            AgentProfileState state = AgentProfileState.valueOf((String) result);
            UserTransaction tx = context.getUserTransaction();
            try {
                tx.begin();
                QueueAgentJpa agent = (QueueAgentJpa) agentDao.findById(agentId);
                agent.setPreparedProfileState(state);
                agentDao.update(agent);
                String message = AgentMessageConstants.getMessage(state);
                activityManager.logActivity(agent, message);
                tx.commit();
                return state;
            } catch (QException e) {
                rollbackTransaction(tx);
                log.error("QException when updating agent state during deploy. Error: {}", e.getMessage());
                throw e;
            } catch (Exception e) {
                rollbackTransaction(tx);
                log.error("Uncaught error when updating agent state during deploy. Error: {}", e.getMessage());
                throw e;
            }
        } catch (QException e) {
            log.error(e.getMessage(), e);
            activityManager.logActivity(agentId, "state.profiledeployment.failed");
            throw new QException(e.getErrorCode(), "state.profiledeployment.failed");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            activityManager.logActivity(agentId, "state.profiledeployment.failed");
            throw new QException(QExceptionCode.E1443,
                    new String[]{"deploy", "state.profiledeployment.failed"});
        }
    }

    /**
     * Same pattern as start: RESETTING_DATABASE on entry and STOPPED on failure. A later STOPPED
     * state event that arrives while the stored state is still RESETTING_DATABASE is logged by
     * updateState as a finished reset.
     */
    @Override
    public AgentState resetDatabase(String agentId) throws QException {
        try {
            AgentState state = activityManager.updateAgentStateAndLog(AgentState.RESETTING_DATABASE, agentId,
                    "state.resetdatabase.inprogress");
            sendCommand("DAEMON_RESET_DATABASE", agentId);
            return state;
        } catch (QException e) {
            log.error(e.getMessage(), e);
            activityManager.updateAgentStateAndLog(AgentState.STOPPED, agentId,
                    "state.resetdatabase.failed");
            throw new QException(e.getErrorCode(), "state.resetdatabase.failed");
        } catch (RuntimeException e) {
            log.error(e.getMessage(), e);
            activityManager.updateAgentStateAndLog(AgentState.STOPPED, agentId,
                    "state.resetdatabase.failed");
            throw new QException(QExceptionCode.E1443,
                    new String[]{"resetDB", "state.resetdatabase.failed"});
        }
    }

    @Override
    public String runDatabaseCommand(String agentId, String sql) throws QException {
        throw new QException(QExceptionCode.E1010);
    }

    /**
     * Returns the paths the daemon lists, taken from the reply's serialized payload. A QException
     * propagates; any other failure, including a cast error, is only logged, and the empty
     * immutable list is returned.
     */
    @Override
    public List<String> listLogFilesOnAgent(String agentId) throws QException {
        List<String> logFiles = Collections.emptyList();
        try {
            Command command = CommandFactory.createDaemonCommand(agentId, "LS_FILES");
            QPResult result = (QPResult) webSocketServer.sendCommand(
                    DaemonUtil.getDaemonChannelId(agentId), command);
            logFiles = (List<String>) QPResult.getSerializedResult(result);
        } catch (QException qe) {
            throw qe;
        } catch (Exception e) {
            log.error("Failure during execution of LS_FILES", e);
        }
        return logFiles;
    }

    /**
     * Resets the stored entry of each requested file to size 0 with no data, each in its own
     * transaction, and then asks the daemon for the files; the bytes arrive later as FILE_EVENT
     * events. A QException from any reset stops the loop, with earlier entries already committed.
     * Other errors are only logged.
     */
    @Override
    public void fetchLogFiles(String agentId, List<String> logFiles) throws QException {
        try {
            if (log.isDebugEnabled()) {
               log.debug("Starting retrieval of log files [{}]", logFiles);
            }
            for (String logFile : logFiles) {
                updateRetrieveFile(agentId, logFile, null);
            }
            Command command = CommandFactory.createDaemonCommand(agentId, "GET_FILES");
            // The list is sent as Java-serialized bytes, so it must be a Serializable
            // implementation; otherwise the cast fails and the failure is only logged.
            command.setParameter("filePaths", SerializationUtils.serialize((Serializable) logFiles));
            webSocketServer.sendCommand(DaemonUtil.getDaemonChannelId(agentId), command);
        } catch (QException qe) {
            throw qe;
        } catch (Exception e) {
            log.error("Failure during execution of GET_FILES", e);
        }
    }

	/**
	 * Sends RM_FILES with the serialized path list and leaves the stored log entries here
	 * untouched; error handling matches fetchLogFiles.
	 */
	@Override
	public void deleteLogFiles(String agentId, List<String> logFiles) throws QException {
		try {
			if (log.isDebugEnabled()) {
				log.debug("Deleting log files [{}]", logFiles);
			}
			Command deleteFiles = CommandFactory.createDaemonCommand(agentId, "RM_FILES");
			deleteFiles.setParameter("filePaths", SerializationUtils.serialize((Serializable) logFiles));
			webSocketServer.sendCommand(DaemonUtil.getDaemonChannelId(agentId), deleteFiles);
		} catch (QException qe) {
			throw qe;
		} catch (Exception e) {
			log.error("Epic failure during execution of RM_FILES", e);
		}
	}

    @Override
    public List<FileInfo> listFetchedLogFiles(String agentId) {
        return agentLogDao.getFetchedLogFiles(agentId);
    }

    /**
     * Copies the stored bytes of one fetched file to out and returns the count from IOUtils.copy,
     * which is -1 when more than Integer.MAX_VALUE bytes were copied. Lookup and I/O failures both
     * become E1060 with the file name. The input stream is closed here; out is not.
     */
    @Override
    public int writeLogFile(String agentId, String logFileName, OutputStream out) throws QException {
        String logId = AgentLogJpa.createAgentLogId(agentId, logFileName);
        try (InputStream stream = agentLogDao.getBinaryStream(logId)) {
            return IOUtils.copy(stream, out);
        } catch (QException qe) {
            log.error("Could not get binary stream from agent log entry, for file " + logFileName, qe);
            throw new QException(QExceptionCode.E1060, new String[]{logFileName});
        } catch (IOException ioe) {
            log.error("Could not read/write bytes from agent log entry BLOB to given output stream, for file "
                    + logFileName, QException.getQPStackTrace(ioe));
            throw new QException(QExceptionCode.E1060, new String[]{logFileName});
        }
    }

    /**
     * Upserts the log entry keyed by agent id and file name in its own transaction, and links a
     * new entry to the agent record. Bytes set the size, a server timestamp and the data; for
     * example, 2048 bytes store size 2048. Null bytes clear all three, marking the file as
     * requested but not yet received.
     */
    protected void updateRetrieveFile(String agentId, String fileName, byte[] fileBytes) throws Exception {
        UserTransaction tx = context.getUserTransaction();
        try {
            tx.begin();
            String logId = AgentLogJpa.createAgentLogId(agentId, fileName);
            AgentLogJpa logEntry = (AgentLogJpa) agentLogDao.findById(logId);
            if (logEntry == null) {
                logEntry = new AgentLogJpa(agentId, fileName);
                QueueAgentJpa agent = (QueueAgentJpa) agentDao.findById(agentId);
                logEntry.setAgent(agent);
            }
            if (fileBytes != null) {
                logEntry.setSize(fileBytes.length);
                logEntry.setTimeStamp(timeUtilV2.getServerTimeAsString());
                logEntry.setFile(fileBytes);
            } else {
                logEntry.setSize(0);
                logEntry.setTimeStamp(null);
                logEntry.setFile(null);
            }
            agentLogDao.update(logEntry);
            tx.commit();
        } catch (QException e) {
            rollbackTransaction(tx);
            log.error("QException when updating agent log file entry for file: {}, Error: {}", fileName, e.getMessage());
            throw e;
        } catch (Exception e) {
            rollbackTransaction(tx);
            log.error("Uncaught error when updating agent log file entry for file: {}, Error: {}", fileName,
                    e.getMessage());
            throw e;
        }
    }

    /**
     * The file is already committed when this runs, so a publishing failure is only logged; the
     * stack trace is included only when debug logging is on.
     */
    private void sendLogFileRetrievalCompleteToTopic(Event event, String fileName) {
        try {
            messageSender.sendObjectMessage(MessageDestination.INTERNAL, event, false);
        } catch (Exception e) {
            String message = new StringBuilder("Could not send internal event [").append(event.getEventName())
                    .append("] for file [").append(fileName)
                    .append("]").append(" : ").append(e.getMessage()).toString();
            if (log.isDebugEnabled()) {
                log.warn(message, e);
            } else {
                log.warn(message);
            }
        }
    }

    //Utils
    private void rollbackTransaction(UserTransaction tx) {
        // Errors while checking status or rolling back are logged and swallowed, so the caller
        // still rethrows its own exception.
        try {
            // Only roll back when a transaction is associated with the thread
            if (tx.getStatus() != Status.STATUS_NO_TRANSACTION) {
                tx.rollback();
            }
        } catch (Exception e) {
            log.error("Could not roll back transaction. Error: {}", e.getMessage());
        }
    }

    /*
        EJB injections
    */

    @EJB
    public void setAgentDao(QueueAgentDao agentDao) {
        this.agentDao = agentDao;
    }

    @EJB
    public void setAgentProfileDao(QueueAgentProfileDao agentProfileDao) {
        this.agentProfileDao = agentProfileDao;
    }

    @EJB
    public void setCemb(ConfigExportManager cemb) {
        this.cemb = cemb;
    }

    @EJB
    public void setWebSocketServer(WebSocketServer webSocketServer) {
        this.webSocketServer = webSocketServer;
    }

    @EJB
    public void setMediaManager(MediaManager mediaManager) {
        this.mediaManager = mediaManager;
    }

    @EJB
    public void setActivityManager(AgentActivityManager activityManager) {
        this.activityManager = activityManager;
    }

    @EJB
    public void setAgentLogDao(AgentLogDao agentLogDao) {this.agentLogDao = agentLogDao;}

    @EJB
    public void setMessageSender(MessageSender messageSender) {this.messageSender = messageSender;}

    @EJB
    public void setPublishedBranchConfigDao(BranchPublishedConfigDao branchPublishedConfigDao) {
        this.branchPublishedConfigDao = branchPublishedConfigDao;
    }

    @EJB
    public void setStatEventManagerBean(CentralAgentEventManagerBean statEventManagerBean) {
        this.statEventManagerBean = statEventManagerBean;
    }

    public void setEJBContext(EJBContext context) {
        this.context = context;
    }

    @Override
    public CommandHandler getCommandHandler() throws QException {
        return null;
    }
    
}
