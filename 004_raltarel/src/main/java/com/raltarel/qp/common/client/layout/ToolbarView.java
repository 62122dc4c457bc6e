/*
 * Fills a UiBinder toolbar with a headline label and a horizontal panel of buttons. The
 * constructor adds the buttons once, in argument order. After that, only the headline can change,
 * through setHeadline.
 */
package com.raltarel.qp.common.client.layout;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;

/**
 * Toolbar with headline and action buttons as content
 *
 */
public class ToolbarView extends Composite {

	interface ToolbarViewUiBinder extends UiBinder<Widget, ToolbarView> {
	}

	private static ToolbarViewUiBinder uiBinder = GWT.create(ToolbarViewUiBinder.class);

    @UiField
    Label pageHeadlineLabel;

    @UiField
    HorizontalPanel buttonPanel;

	/**
	 * With no buttons passed, the varargs array is empty and the panel stays empty.
	 */
	public ToolbarView(String pageHeadline, Button... buttons) {
		initWidget(uiBinder.createAndBindUi(this));
        pageHeadlineLabel.setText(pageHeadline);
        for (Button button : buttons) {
            buttonPanel.add(button);
        }
	}

	public void setHeadline(String pageHeadline) {
	    pageHeadlineLabel.setText(pageHeadline);
    }

}
