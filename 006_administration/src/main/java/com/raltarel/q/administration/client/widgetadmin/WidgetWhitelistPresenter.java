/*
 * Contract between the whitelist screen logic and its view: the view reports save and cancel, and
 * the presenter pushes the loaded list or an error back to it.
 */
package com.raltarel.q.administration.client.widgetadmin;

import com.google.gwt.user.client.ui.IsWidget;
import com.raltarel.q.administration.shared.domain.WidgetWhitelistUI;

import java.util.List;

public interface WidgetWhitelistPresenter {
	
	void save(List<WidgetWhitelistUI> whitelist);
	
	void cancel();

	public interface View extends IsWidget {

		void displayWhitelist(List<WidgetWhitelistUI> whitelist);
		
		void displayErrorMessage(Throwable error);
	}

}
