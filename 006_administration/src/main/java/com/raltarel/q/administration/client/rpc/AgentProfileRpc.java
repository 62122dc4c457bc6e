/*
 * Declares the GWT RPC contract for agent profiles under "qagentProfiles": listing, loading by id,
 * saving, deleting, a disk scan by path and a scan flag. Each method's result, or a thrown
 * QGwtException, is serialized back to the async caller.
 */
package com.raltarel.q.administration.client.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.raltarel.q.administration.shared.domain.SimpleFileUI;
import com.raltarel.q.administration.shared.domain.agent.AgentProfileUI;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.qp.common.shared.domain.ListSnapshotUI;

import java.util.Map;

@RemoteServiceRelativePath("qagentProfiles")
public interface AgentProfileRpc extends RemoteService {
	/**
	 * The changed parameters travel as a separate string-to-string map beside the profile, and the
	 * saved profile is sent back as the result.
	 */
	AgentProfileUI saveProfile(AgentProfileUI profile, Map<String, String> changedParameters) throws QGwtException;

	ListSnapshotUI<AgentProfileUI> getProfiles(boolean isOrderAsc) throws QGwtException;

	AgentProfileUI getProfile(Integer id) throws QGwtException;

	/**
	 * Takes a plain path string and returns a single SimpleFileUI.
	 */
	SimpleFileUI scanDisc(String path) throws QGwtException;

	void deleteProfile(Integer id) throws QGwtException;

	void setScanRequired();
}
