/*
 * Wraps a UiBinder-generated widget tree as a Composite. All of its content comes from the
 * template, and it has no fields or behaviour of its own.
 */
package com.raltarel.qp.common.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;

public class SpinnerWidget extends Composite {

	private static SpinnerWidgetUiBinder uiBinder = GWT
			.create(SpinnerWidgetUiBinder.class);

	interface SpinnerWidgetUiBinder extends UiBinder<Widget, SpinnerWidget> {
	}

	public SpinnerWidget() {
		initWidget(uiBinder.createAndBindUi(this));
	}
}
