/*
 * Renders one service as a check box, or as a radio button when multi-select is off, labelled with
 * its internal name and followed by its serving time. Rows marked disabled are greyed, italic and
 * small, get no click handler and never report as selected. Enabled rows forward each click to the
 * owning dialog so it can track the selection count.
 */
package com.raltarel.q.system.client.cfmprofile.servicegroup.widget;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.ButtonBase;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.system.shared.domain.ServiceListRowUI;

/* UI-implementation for a Service containing a check box and service name */
public class ServiceSelectionRow extends Composite {

	private static ServiceSelectionRowUiBinder uiBinder = GWT.create(ServiceSelectionRowUiBinder.class);

	interface ServiceSelectionRowUiBinder extends UiBinder<Widget, ServiceSelectionRow> {
	}

	@UiField
	HTMLPanel container;
	/**
	 * Provided rather than created by the binder, so the constructor must assign it before calling
	 * createAndBindUi.
	 */
	@UiField(provided = true)
	ButtonBase checkBox;
	@UiField
	Label servingTimeLabel;

	private ServiceListRowUI service;

	public ServiceSelectionRow(final ServiceListRowUI service, boolean checked, boolean disabled,
			final ServiceSelectionDialog dialog, boolean multiSelect) {
		this.service = service;
		if(multiSelect) {
		checkBox = new CheckBox();
		} else {
			
			// All radio buttons share the group name "service", so at most one of them can be
			// selected at a time.
			checkBox = new RadioButton("service");
		}
		initWidget(uiBinder.createAndBindUi(this));

		style(checked, disabled, multiSelect);

		checkBox.setText(service.getInternalName());
		// Minutes and seconds are not padded: 5 minutes 7 seconds shows as "(5:7)".
		servingTimeLabel.setText("(" + service.getServingTime().getMinutes() + ":"
				+ service.getServingTime().getSeconds() + ")");

		if (!disabled) {
			checkBox.addClickHandler(new ClickHandler() {
				@Override
				public void onClick(ClickEvent event) {
					if(checkBox instanceof CheckBox) {
					dialog.checkBoxChecked(((CheckBox) checkBox).getValue(), service.getId());
				} else { 
						dialog.checkBoxChecked(((RadioButton) checkBox).getValue(), service.getId() );
				}
					// Keeps the click from reaching handlers on enclosing widgets.
					event.stopPropagation();
				}
			});
		}
	}

	private void style(boolean checked, boolean disabled, boolean multiSelect) {
		if (checked) {
			if (multiSelect) {
				((CheckBox) checkBox).setValue(true);
			} else {
				
				((RadioButton) checkBox).setValue(true);
			}

		} else {
			if (multiSelect) {
				((CheckBox) checkBox).setValue(false);
			} else {
				((RadioButton) checkBox).setValue(false);
			}
			
		}
		// In the dialog, disabled means the service already belongs to another group.
		if (disabled) {
			checkBox.setEnabled(false);
			checkBox.getElement().getStyle().setColor("gray");
			checkBox.getElement().getStyle().setFontStyle(Style.FontStyle.ITALIC);
			checkBox.getElement().getStyle().setFontSize(11, Style.Unit.PX);
		}
	}

	/**
	 * A ticked but disabled row is left out of the dialog's result.
	 */
	public boolean isSelected() {
		if(checkBox instanceof CheckBox) {
			return ((CheckBox) checkBox).getValue() && checkBox.isEnabled();
		}
		return ((RadioButton) checkBox).getValue() && checkBox.isEnabled();
	}

	public ServiceListRowUI getService() {
		return service;
	}
}
