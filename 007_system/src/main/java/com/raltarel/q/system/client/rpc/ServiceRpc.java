/*
 * GWT RPC contract for services, served at "services". It covers loading, listing, saving and
 * deleting a service, plus the lookup lists the edit screen needs: services as select items,
 * ticket templates and system languages.
 */
package com.raltarel.q.system.client.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.q.system.shared.domain.ServiceListRowUI;
import com.raltarel.q.system.shared.domain.ServiceUI;
import com.raltarel.q.system.shared.domain.SystemLanguageUI;
import com.raltarel.qp.common.client.domain.SelectItemUI;
import com.raltarel.qp.common.shared.domain.IdAndNameUI;

import java.util.List;

@RemoteServiceRelativePath("services")
public interface ServiceRpc extends RemoteService {
	ServiceUI getService(Integer serviceId) throws QGwtException;
	List<ServiceListRowUI> getServices() throws QGwtException;
	/**
	 * Returns the stored service; ServiceEditActivity keeps its id so later saves target the same
	 * record.
	 */
	ServiceUI saveService(ServiceUI service) throws QGwtException;
	void deleteService(Integer serviceId) throws QGwtException;
	List<SelectItemUI> getServicesAsSelectItems() throws QGwtException;
	/**
	 * An empty result is reported by ServiceEditActivity as an error, although the list is still
	 * shown.
	 */
	List<IdAndNameUI> getTicketTemplates() throws QGwtException;
	List<SystemLanguageUI> getSystemLanguages() throws QGwtException;
}
