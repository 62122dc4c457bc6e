/*
 * Serves the admin client's agent-log screen over GWT RPC, which lists, prepares and fetches log
 * files for one agent. getLogFiles merges two lists from the daemon manager: files already fetched
 * to the central side, then file names still only on the agent. A central entry is added first, so
 * an agent entry that equals it is dropped and the entry keeps its retrieved or retrieving state.
 * QException from the managers is rethrown as QGwtException, the only kind the client interface
 * declares. Both managers are set through the container's EJB setters before any call.
 */
package com.raltarel.q.administration.server.rpc;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.raltarel.q.administration.client.rpc.AgentLogsRpc;
import com.raltarel.q.administration.shared.domain.agent.LogFileUI;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.qp.api.connectors.dto.FileInfo;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.core.agent.DaemonManager;
import com.raltarel.qp.core.agent.JiqlManager;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.ejb.EJB;
import javax.servlet.annotation.WebServlet;

@WebServlet(urlPatterns = {"/Administration/agentLogs"})
public class AgentLogsRpcServlet extends RemoteServiceServlet implements AgentLogsRpc {

    private DaemonManager daemonManager;
    private JiqlManager jiqlManager;
    private TimeUtilV2 timeUtilV2 = new TimeUtilV2();
    
    @Override
    public List<LogFileUI> getLogFiles(String agentId) throws QGwtException {
        try {
            List<LogFileUI> logFiles = new ArrayList<LogFileUI>();
            List<FileInfo> logsFromCentral = daemonManager.listFetchedLogFiles(agentId);
            addLogsFromCentral(logFiles, logsFromCentral);
            List<String> logsFromAgent = daemonManager.listLogFilesOnAgent(agentId);
            addLogsFromAgent(logFiles, logsFromAgent);
            // LogFileUI must be Comparable for this call, and its ordering sets what the client
            // sees.
            Collections.sort(logFiles);
            
            return logFiles;
        } catch (QException ex) {
            // Unlike the other methods, the raw manager message is passed on and the error code is
            // fixed at 0.
            throw new QGwtException(ex.getMessage(), 0);
        }
    }
    
    void addLogsFromCentral(List<LogFileUI> logFiles, List<FileInfo> logsFromCentral) {
        for (FileInfo file : logsFromCentral) {
            // A fetched entry with no modified date is still being copied: it shows as RETRIEVING
            // with an empty timestamp, and gets a formatted date and RETRIEVED only once the date
            // is set.
            LogFileUI.State state = LogFileUI.State.RETRIEVING;
            String displayTimestamp = "";
            if (file.getModifiedDate() != null) {
                state = LogFileUI.State.RETRIEVED;
                displayTimestamp = timeUtilV2.reformat(file.getModifiedDate(), "yyyy-MM-dd HH:mm:ss");
            }
            
            LogFileUI ui = new LogFileUI(file.getName(), displayTimestamp, "" + file.getSize(), state);
            logFiles.add(ui);
        }
    }
    
    void addLogsFromAgent(List<LogFileUI> logFiles, List<String> logsFromAgent) {
        for (String fileName : logsFromAgent) {
            // Agent-only files have no date or size yet, so both are empty strings.
            LogFileUI ui = new LogFileUI(fileName, "", "", LogFileUI.State.NOT_RETRIEVED);
            // This relies on LogFileUI equality to skip a name already listed from the central
            // side, so each file appears once.
            if (!logFiles.contains(ui)) {
                logFiles.add(ui);
            }
        }
    }

    @Override
    public void prepareLogs(String agentId) throws QGwtException {
        try {
            jiqlManager.prepareAgentLogFiles(agentId);
        } catch (QException ex) {
            throw new QGwtException("error.agentLog.prepareLogsFail", ex.getErrorCode());
        }
    }

    @Override
    public void fetchLog(String agentId, String logName) throws QGwtException {
        try {
            // A single name is wrapped in a list because the manager fetches a batch of files.
            daemonManager.fetchLogFiles(agentId, Arrays.asList(logName));
        } catch (QException ex) {
            throw new QGwtException("error.agentLog.fetchLogsFail", ex.getErrorCode());
        }
    }

    @EJB
    public void setDaemonManager(DaemonManager daemonManager) {
        this.daemonManager = daemonManager;
    }

    @EJB
    public void setJiqlManager(JiqlManager jiqlManager) {
        this.jiqlManager = jiqlManager;
    }

}
