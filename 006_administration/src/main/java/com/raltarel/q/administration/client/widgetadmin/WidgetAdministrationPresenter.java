/*
 * Contract between the widget administration activity and its view: the view reports user actions
 * through the four presenter methods, and the activity pushes the widget list and key-based or
 * Throwable-based messages back to it.
 */
package com.raltarel.q.administration.client.widgetadmin;

import com.google.gwt.user.client.ui.IsWidget;
import com.raltarel.q.administration.shared.domain.WidgetUI;

import java.util.List;

public interface WidgetAdministrationPresenter {
	
	void openMappingPage(String widgetIdentifier);
	void openWhitelistPage();
	void deleteWidget(String widgetIdentifier);
	void reloadWidgets();
	
	interface View extends IsWidget {
		
		void displayWidgets(List<WidgetUI> widgets);
		void displayErrorMessage(Throwable caught);
		void displayInfoMessage(String languageKey, String... params);
		void displayErrorMessage(String translationKey, String... params);
	}
	
}
