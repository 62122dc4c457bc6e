/*
 * Declares the synchronous GWT RPC contract for agent log files, mapped to the "agentLogs" servlet
 * path; clients reach it only through AgentLogsRpcAsync, and declared failures surface as
 * QGwtException.
 */
package com.raltarel.q.administration.client.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.raltarel.q.administration.shared.domain.agent.LogFileUI;
import com.raltarel.q.common.gwt.exception.QGwtException;

import java.util.List;

@RemoteServiceRelativePath("agentLogs")
public interface AgentLogsRpc extends RemoteService {
	List<LogFileUI> getLogFiles(String agentId) throws QGwtException;
	void prepareLogs(String agentId) throws QGwtException;
	/**
	 * Returns nothing, so a caller learns only whether the server-side call completed or threw.
	 */
	void fetchLog(String agentId, String logFileName) throws QGwtException;
}
