/*
 * Callback form of ServiceRpc injected into ServiceEditActivity. Each call returns at once, and
 * the service, list or failure is delivered later to the callback.
 */
package com.raltarel.q.system.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.raltarel.q.system.shared.domain.ServiceListRowUI;
import com.raltarel.q.system.shared.domain.ServiceUI;
import com.raltarel.q.system.shared.domain.SystemLanguageUI;
import com.raltarel.qp.common.client.domain.SelectItemUI;
import com.raltarel.qp.common.shared.domain.IdAndNameUI;

import java.util.List;

public interface ServiceRpcAsync {
	void getServices(AsyncCallback<List<ServiceListRowUI>> callback);
	void saveService(ServiceUI service, AsyncCallback<ServiceUI> callback);
	/**
	 * The Integer argument is the service id, as in ServiceRpc.deleteService.
	 */
	void deleteService(Integer service, AsyncCallback<Void> callback);
	void getService(Integer service,AsyncCallback<ServiceUI> callback);
	void getServicesAsSelectItems(AsyncCallback<List<SelectItemUI>> callback);
	void getTicketTemplates(AsyncCallback<List<IdAndNameUI>> callback);
	void getSystemLanguages(AsyncCallback<List<SystemLanguageUI>> callback);
}
