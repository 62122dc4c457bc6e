/*
 * Client-side twin of AgentLogsRpc: each method matches one there by name and parameters, plus a
 * trailing callback that receives the result or the failure.
 */
package com.raltarel.q.administration.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.raltarel.q.administration.shared.domain.agent.LogFileUI;

import java.util.List;

public interface AgentLogsRpcAsync {
	void getLogFiles(String agentId, AsyncCallback<List<LogFileUI>> cb);
	void prepareLogs(String agentId, AsyncCallback<Void> cb);
	/**
	 * A Void callback gets null on success.
	 */
	void fetchLog(String agentId, String logFileName, AsyncCallback<Void> cb);
}
