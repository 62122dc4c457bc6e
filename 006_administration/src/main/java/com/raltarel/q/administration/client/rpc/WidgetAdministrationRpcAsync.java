/*
 * Async twin of WidgetAdministrationRpc, with one callback-taking method for each sync method and
 * every result or failure arriving in its callback. Void callbacks receive null once the call
 * succeeds.
 */
package com.raltarel.q.administration.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.raltarel.q.administration.shared.domain.WidgetSurfaceTypeMappingUI;
import com.raltarel.q.administration.shared.domain.WidgetUI;
import com.raltarel.q.administration.shared.domain.WidgetWhitelistUI;

import java.util.List;

public interface WidgetAdministrationRpcAsync {
	void getWidgets(AsyncCallback<List<WidgetUI>> callback);

	void saveWidgetDeviceMapping(WidgetUI widget, AsyncCallback<Void> callback);
	
	void getWidget(String id, AsyncCallback<WidgetUI> callback);
	
	void getAllSurfaceTypes(AsyncCallback<List<WidgetSurfaceTypeMappingUI>> callback);
	
	void syncSurfaceTypes(AsyncCallback<Void> callback);
	
	void deleteWidget(String id, AsyncCallback<Void> callback);
	
	/**
	 * The callback uses Boolean because GWT callbacks need an object type for the sync method's
	 * primitive boolean.
	 */
	void pingWidgetServer(AsyncCallback<Boolean> callback);
	
	void saveWidgetWhitelist(List<WidgetWhitelistUI> widgetWhitelistItems, AsyncCallback<Void> callback);
	
	/**
	 * The callback receives the same list type that saveWidgetWhitelist sends.
	 */
	void loadWhitelist(AsyncCallback<List<WidgetWhitelistUI>> callback);
}
