/*
 * Builds an error bar from a flow panel holding an inline message label and a reload link, styled
 * by the shared CSS resource. Clicking the link reloads the whole page through the browser
 * location. showSystemError only updates the texts. Showing or hiding the bar is done by the
 * hosting panel, as RootLayoutView does.
 */
package com.raltarel.qp.common.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineLabel;

/**
 * Shows a system error message together with a link that reloads the page
 * 
 */
public class SystemErrorWidget extends Composite {

	private FlowPanel errorPanel = new FlowPanel();
	private InlineLabel errorLabel = new InlineLabel();
	private Anchor reloadAnchor = new Anchor();
	
	/**
	 * The constructor
	 * @param commonCss
	 */
	public SystemErrorWidget(GlobalClientBundle.CommonCssResource commonCss) {
		initWidget(errorPanel);
		// The primary style comes from the class name generated by the CssResource, so its rules
		// apply to the whole bar.
		errorPanel.setStylePrimaryName(commonCss.systemErrorPanel());
		
		errorLabel.getElement().getStyle().setPaddingLeft(40, Style.Unit.PX);				
		errorPanel.add(errorLabel);

		errorPanel.add(reloadAnchor);
		reloadAnchor.getElement().getStyle().setPaddingLeft(10, Style.Unit.PX);
		reloadAnchor.getElement().getStyle().setCursor(Style.Cursor.POINTER);
		
		reloadAnchor.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				Window.Location.reload();
			}
		});
	}	
	
	/**
	 * Shows a system error message
	 * @param translatedString
	 * @param reloadLabel
	 */
	public void showSystemError(String translatedString, String reloadLabel) {
		// A null message leaves both the label and the link text unchanged and only logs. A
		// non-null message with a null reloadLabel still passes that label to the link.
		if(translatedString != null) {
			errorLabel.setText(translatedString);
			reloadAnchor.setText(reloadLabel);
		} else {
			GWT.log("SystemErrorWidget: showSystemError called but no message object provided");
		}
				
	}

}
