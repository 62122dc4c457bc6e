package com.raltarel.qp.common.client;

import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.common.client.ui.HeaderPresenter;
import com.raltarel.qp.common.client.layout.StatusMessageView;

/**
 * Forwards each layout call to the View given at construction and adds only a few rules of its
 * own.
 */
public class RootLayoutPresenterImpl implements RootLayoutPresenter {

	private View view;
	
	public RootLayoutPresenterImpl(View view) {
		this.view = view;
	}
	
	/* (non-Javadoc)
	 * @see com.raltarel.qp.common.client.RootLayoutPresenter#displaySystemError(java.lang.String, java.lang.String)
	 */
	@Override
	public void displaySystemError(String translatedString, String reloadLabel) {
		// A null message is rejected before the view is touched; reloadLabel is not checked.
		if(translatedString == null) {
			throw new IllegalArgumentException("Error message null. Can not display system error.");
		}
		
		// Only the system error methods tolerate a null view; every other method calls the view
		// directly and needs one.
		if(view != null) {
			view.showSystemError(translatedString, reloadLabel);
		}
	}

	/* (non-Javadoc)
	 * @see com.raltarel.qp.common.client.RootLayoutPresenter#hideSystemError()
	 */
	@Override
	public void hideSystemError() {
		if(view != null) {
			view.hideSystemError();
		}
	}

	/* (non-Javadoc)
	 * @see com.raltarel.qp.common.client.RootLayoutPresenter.View#setHeaderWidget(com.google.gwt.user.client.ui.IsWidget)
	 */
	@Override
	public void setHeaderView(HeaderPresenter.View headerView) {
		view.setHeaderWidget(headerView);
	}
	
	/* (non-Javadoc)
	 * @see com.raltarel.qp.common.client.RootLayoutPresenter#createToolbar(java.lang.String, com.google.gwt.user.client.ui.Widget[])
	 */
	@Override
	public void createToolbar(String pageHeadline, Widget... widgets) {
		// The toolbar goes first, then setViewMode with no buttons empties the varargs array and
		// removes view-mode buttons left by an earlier updatePageHeader.
		view.createToolbar(pageHeadline, widgets);
	
		// Clears the view mode buttons.
		view.setViewMode();		
	}
	
	/**
	 * Show a message in status message area.
	 * 
	 * @param message The translated message.
	 * @param status The status is mapped to a predefined css style 
	 * by the view for a pre-defined layout (for example a warning message should be showed in red).
	 */
	@Override
	public void showStatusMessage(String message, StatusMessageView.Status status) {
		view.showStatusMessage(message, status);
	}
	
	/* (non-Javadoc)
	 * @see com.raltarel.qp.common.client.RootLayoutPresenter.View#setFooterWidget(com.google.gwt.user.client.ui.IsWidget)
	 */
	@Override
	public void setFooterView(IsWidget footerView) {
		view.setFooterWidget(footerView);
	}
	
	/* (non-Javadoc)
	 * @see com.raltarel.qp.common.client.RootLayoutPresenter#getContentPanel()
	 */
	@Override
	public AcceptsOneWidget getContentPanel() {
		return view.getContentPanel();
	}
	
	/* (non-Javadoc)
	 * @see com.raltarel.qp.common.client.RootLayoutPresenter#getView()
	 */
	@Override
	public View getView() {
		return view;
	}
	
	/* (non-Javadoc)
	 * @see com.raltarel.qp.common.client.RootLayoutPresenter#updatePageHeader(java.lang.String, com.google.gwt.user.client.ui.Button[])
	 */
	@Override
	public void updatePageHeader(String title, Button... viewChoices) {
		// Title and view-mode buttons are always replaced together; an empty viewChoices clears
		// the old buttons.
		view.updatePageHeader(title);
		view.setViewMode(viewChoices);
	}
	
	@Override
	public void updateBreadcrumb(String breadcrumb) {
		view.updateBreadcrumb(breadcrumb);
	}

}
