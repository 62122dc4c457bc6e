/*
 * Async twin of UnitTemplateRpc, with the list delivered to the callback and a Void callback for
 * delete.
 */
package com.raltarel.q.administration.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.raltarel.q.administration.shared.domain.UnitTemplateUI;

import java.util.List;

public interface UnitTemplateRpcAsync {
	void getTemplates(AsyncCallback<List<UnitTemplateUI>> callback);

	void deleteTemplate(Integer id, AsyncCallback<Void> callback);
}
