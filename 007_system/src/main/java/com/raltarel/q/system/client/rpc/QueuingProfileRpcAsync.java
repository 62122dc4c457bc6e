/*
 * Callback form of QueuingProfileRpc. Each method returns void and delivers the server's answer or
 * failure to the trailing callback.
 */
package com.raltarel.q.system.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.raltarel.q.system.shared.domain.CFMEntityReferencesUI;
import com.raltarel.q.system.shared.domain.cfm.QueuingProfileUI;

import java.util.List;

public interface QueuingProfileRpcAsync{
	void getQueuingProfile(Integer queuingProfileId, AsyncCallback<QueuingProfileUI> callback) ;
	void saveQueuingProfile(QueuingProfileUI queuingProfile, AsyncCallback<Void> callback);
	void checkWhereWorkProfileIsUsed(Integer workProfileId, AsyncCallback<CFMEntityReferencesUI> asyncCallback);
	/**
	 * The order here differs from QueuingProfileRpc; GWT matches the two interfaces by method name
	 * and parameter types, so declaration order does not matter.
	 */
	void checkWhereQueuesAreUsed(List<Integer> queueIds, AsyncCallback<CFMEntityReferencesUI> asyncCallback);
	void checkWhereServicesIsUsed(List<Integer> serviceIds, Integer queuingProfileId, AsyncCallback<CFMEntityReferencesUI> asyncCallback);
}
