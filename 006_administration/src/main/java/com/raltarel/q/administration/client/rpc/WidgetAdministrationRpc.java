/*
 * Declares the GWT RPC contract at "widgets" for widget records, their device mapping,
 * surface-type mappings and a whitelist, plus a reachability check for the widget server. Reads
 * return widgets by list or by String id, and the whitelist is saved as a list and loaded back the
 * same way.
 */
package com.raltarel.q.administration.client.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.raltarel.q.administration.shared.domain.WidgetSurfaceTypeMappingUI;
import com.raltarel.q.administration.shared.domain.WidgetUI;
import com.raltarel.q.administration.shared.domain.WidgetWhitelistUI;
import com.raltarel.q.common.gwt.exception.QGwtException;

import java.util.List;

@RemoteServiceRelativePath("widgets")
public interface WidgetAdministrationRpc extends RemoteService {
	List<WidgetUI> getWidgets() throws QGwtException;

	void saveWidgetDeviceMapping(WidgetUI widget) throws QGwtException;
	
	WidgetUI getWidget(String id) throws QGwtException;
	
	List<WidgetSurfaceTypeMappingUI> getAllSurfaceTypes() throws QGwtException;
	
	/**
	 * Takes no arguments and returns nothing; only success or a QGwtException reaches the caller.
	 */
	void syncSurfaceTypes() throws QGwtException;
	
	void deleteWidget(String id) throws QGwtException;
	
	/**
	 * Returns a primitive boolean, and the async version boxes it as Boolean.
	 */
	boolean pingWidgetServer() throws QGwtException;
	
	/**
	 * The whole whitelist is sent in one list rather than as separate per-item calls.
	 */
	void saveWidgetWhitelist(List<WidgetWhitelistUI> widgetWhitelistItems) throws QGwtException;
	
	List<WidgetWhitelistUI> loadWhitelist() throws QGwtException;
}
