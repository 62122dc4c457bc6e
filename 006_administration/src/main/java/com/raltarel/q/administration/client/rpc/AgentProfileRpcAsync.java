package com.raltarel.q.administration.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.raltarel.q.administration.shared.domain.SimpleFileUI;
import com.raltarel.q.administration.shared.domain.agent.AgentProfileUI;
import com.raltarel.qp.common.shared.domain.ListSnapshotUI;

import java.util.Map;

/**
 * Async counterpart of AgentProfileRpc: GWT pairs the two by method name and parameter list, so a
 * change to either interface must be made in both.
 */
public interface AgentProfileRpcAsync {
	/**
	 * On success the callback receives the profile object the server returned, not the one passed
	 * in.
	 */
	void saveProfile(AgentProfileUI profile, Map<String, String> changedParameters, AsyncCallback<AgentProfileUI> callback);

	void getProfiles(boolean isOrderAsc, AsyncCallback<ListSnapshotUI<AgentProfileUI>> callback);

	void getProfile(Integer id, AsyncCallback<AgentProfileUI> callback);

	void scanDisc(String path, AsyncCallback<SimpleFileUI> callback);

	void deleteProfile(Integer id, AsyncCallback<Void> callback);

	/**
	 * Has no arguments besides the callback; success delivers null.
	 */
	void setScanRequired(AsyncCallback<Void> callback);
}
