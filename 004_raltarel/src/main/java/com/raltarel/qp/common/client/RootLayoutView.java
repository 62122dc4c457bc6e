/*
 * Renders the page skeleton from a UiBinder template and fills its slots on request. The
 * constructor binds the template, then places a system error widget and a status message view into
 * their panels. Other methods replace or clear the header, toolbar, view-mode buttons, breadcrumb,
 * footer and status message. showSystemError and hideSystemError switch the error panel between
 * displayed and not displayed.
 */
package com.raltarel.qp.common.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.qp.common.client.layout.StatusMessageView;

/**
 * The skeleton view consisting of header, toolbar, status message, content and footer areas.
 * 
 */
public class RootLayoutView extends Composite implements RootLayoutPresenter.View {

	interface RootLayoutUiBinder extends UiBinder<HTMLPanel, RootLayoutView> {
	}

	private static RootLayoutUiBinder uiBinder = GWT.create(RootLayoutUiBinder.class);

	private RootLayoutPresenter presenter;
	
	private SystemErrorWidget systemErrorWidget;
	
	private StatusMessageView statusMessageView;
	
	@UiField
	SimplePanel headerPanel;
	
	@UiField
	FlowPanel toolbarPanel;
	
	@UiField
	SimplePanel statusMessagePanel;
	
	@UiField
	SimplePanel footerPanel;
		
	@UiField
	SimplePanel contentPanel;
	
	@UiField
	SimplePanel systemErrorPanel;

	@UiField
	Label pageHeaderLabel;
	
	@UiField
	Label breadcrumbLabel;
	
	@UiField
	FlowPanel viewModePanel;
		
	public RootLayoutView(GlobalClientBundle.CommonCssResource commonCss) {
		// Must run first, because the setWidget calls below use panels that only exist after
		// binding.
		initWidget(uiBinder.createAndBindUi(this));
				
		systemErrorWidget = new SystemErrorWidget(commonCss);
		systemErrorPanel.setWidget(systemErrorWidget);
		
		statusMessageView = new StatusMessageView();
		statusMessagePanel.setWidget(statusMessageView);	
	}	
	
	/* (non-Javadoc)
	 * @see com.raltarel.qp.common.client.RootLayoutPresenter.View#setHeaderWidget(com.google.gwt.user.client.ui.IsWidget)
	 */
	@Override
	public void setHeaderWidget(IsWidget header) {
		headerPanel.setWidget(header);
	}
	
	/* (non-Javadoc)
	 * @see com.raltarel.qp.common.client.RootLayoutPresenter.View#createToolbar(java.lang.String, com.google.gwt.user.client.ui.Widget[])
	 */
	@Override
	public void createToolbar(String pageHeadline, Widget... buttonChoices) {
		
		// Creating a toolbar also rewrites the page headline, so callers do not need a separate
		// updatePageHeader call.
		updatePageHeader(pageHeadline);
		
		toolbarPanel.clear();
		for(Widget widget : buttonChoices) {
			// Only Button instances get the "btn" class, and setStyleName replaces any class names
			// they already had. Other widgets are added unchanged.
			if(widget instanceof Button) {
				widget.setStyleName("btn");
			}
			toolbarPanel.add(widget);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.raltarel.qp.common.client.RootLayoutPresenter.View#updatePageHeader(java.lang.String)
	 */
	@Override
	public void updatePageHeader(String pageHeadline) {
		// String.valueOf turns a null headline into the text "null". Escaping makes the headline
		// display as text inside the h1 instead of being parsed as markup.
		pageHeaderLabel.getElement().setInnerHTML("<h1>" + SafeHtmlUtils.htmlEscape(String.valueOf(pageHeadline)) + "</h1>");
	}
	
	/* (non-Javadoc)
	 * @see com.raltarel.qp.common.client.RootLayoutPresenter.View#updateBreadcrumb(java.lang.String)
	 */
	@Override
	public void updateBreadcrumb(String text) {
		// Null, empty and whitespace-only text, such as "  ", all hide the label, so an empty
		// breadcrumb takes no space.
		if (text == null || text.trim().isEmpty()){
			breadcrumbLabel.setText("");
			breadcrumbLabel.setVisible(false);
		} else {
			breadcrumbLabel.setText(text);
			breadcrumbLabel.setVisible(true);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.raltarel.qp.common.client.RootLayoutPresenter.View#setViewMode(com.google.gwt.user.client.ui.Button[])
	 */
	@Override
	public void setViewMode(Button... buttons) {
		viewModePanel.clear();
		
		for(Button button : buttons) {
			// The widget count before each add equals the button's index. With three buttons,
			// index 0 gets "first" and index 2 (3 - 1) gets "last". A single button gets only
			// "first" because of the else-if. With no arguments, the panel is simply left cleared.
			if (viewModePanel.getWidgetCount() == 0) {
				button.addStyleName("first");	
			} else if(viewModePanel.getWidgetCount() == buttons.length - 1) {
				button.addStyleName("last");
			}
			viewModePanel.add(button);
		}
	}
	
	/** 
	 * 	Show a message in status message area.
	 * 
	 * 	@param message The translated message.
	 * 	@param status The status is mapped to a predefined css style by the view for a pre-defined layout (for example a warning message should be showed in red).
	 */
	@Override
	public void showStatusMessage(String message, StatusMessageView.Status status) {
		// status must not be null, since equals is called on it. CLEAR empties the area and
		// ignores the message.
		if(status.equals(StatusMessageView.Status.CLEAR)){
			statusMessageView.clearMessage();
		}else{
			statusMessageView.showMessage(status, message);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.raltarel.qp.common.client.RootLayoutPresenter.View#setFooterWidget(com.google.gwt.user.client.ui.IsWidget)
	 */
	@Override
	public void setFooterWidget(IsWidget footer) {
		footerPanel.setWidget(footer);
	}
	
	/* (non-Javadoc)
	 * @see com.raltarel.qp.common.client.RootLayoutPresenter.View#getContentPanel()
	 */
	@Override
	public AcceptsOneWidget getContentPanel() {
		return contentPanel;
	}
		
	/* (non-Javadoc)
	 * @see com.raltarel.qp.common.client.RootLayoutPresenter.View#showSystemError(java.lang.String, java.lang.String)
	 */
	@Override
	public void showSystemError(String translatedMessage, String reloadLabel) {
		// The panel is made visible before the widget's text is set. Both happen in the same call,
		// so the order is not visible to the user.
		systemErrorPanel.getElement().getStyle().setDisplay(Style.Display.BLOCK);
		systemErrorWidget.showSystemError(translatedMessage, reloadLabel);
	}
	
	/* (non-Javadoc)
	 * @see com.raltarel.qp.common.client.RootLayoutPresenter.View#setPresenter(com.raltarel.qp.common.client.RootLayoutPresenter)
	 */
	@Override
	public void setPresenter(RootLayoutPresenter presenter) {
		this.presenter = presenter;
	}
	
	/* (non-Javadoc)
	 * @see com.raltarel.qp.common.client.RootLayoutPresenter.View#hideSystemError()
	 */
	@Override
	public void hideSystemError() {
		// Only the panel is hidden. The widget keeps its last text until the next showSystemError
		// replaces it.
		systemErrorPanel.getElement().getStyle().setDisplay(Style.Display.NONE);
	}

}
