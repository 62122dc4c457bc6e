/*
 * Declares the contract for a page skeleton with header, toolbar, status message, content, footer
 * and system error areas, split into a presenter API and a nested View that renders those areas.
 * The presenter's updatePageHeader takes view-mode buttons along with the title, while the View
 * splits this into updatePageHeader and setViewMode. getContentPanel exposes the single-widget
 * slot that holds page content.
 */
package com.raltarel.qp.common.client;

import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.common.client.ui.HeaderPresenter;
import com.raltarel.qp.common.client.layout.StatusMessageView;

public interface RootLayoutPresenter {

	void displaySystemError(String errorMessage, String reloadLabel);

	void hideSystemError();
	
	void setHeaderView(HeaderPresenter.View header);
		
	/**
	 * The toolbar accepts any widgets, not only buttons, after the headline.
	 */
	void createToolbar(String pageHeadline, Widget... buttonChoices);
	
	void updatePageHeader(String title, Button... viewChoices);
	
	void updateBreadcrumb(String breadcrumb);
				
	void showStatusMessage(String message, StatusMessageView.Status status);	
	
	void setFooterView(IsWidget footer);	
	
	AcceptsOneWidget getContentPanel();
	
	View getView();
	
	
	public static interface View extends IsWidget {		
		void showSystemError(String errorMessage, String reloadLabel);
		
		void hideSystemError();
		
		void setHeaderWidget(IsWidget header);
		
		void createToolbar(String pageHeadline, Widget... buttonChoices);
		
		void updatePageHeader(String title);
		
		void updateBreadcrumb(String breadcrumb);
			
		void setViewMode(Button... viewChoices);
		
		void showStatusMessage(String message, StatusMessageView.Status status);
		
		void setFooterWidget(IsWidget footer);	
		
		/**
		 * Inject <code>this</code> with {@link RootLayoutPresenter} for callbacks
		 */
		void setPresenter(RootLayoutPresenter presenter);
		
		AcceptsOneWidget getContentPanel();
	}

}
