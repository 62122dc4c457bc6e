/*
 * Checkbox bound to a unit parameter. It starts checked only when the value equals "true",
 * ignoring case, and writes "true" or "false" back into the parameter on each change.
 */
package com.raltarel.qp.common.client.widget;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.ui.CheckBox;
import com.raltarel.qp.common.client.domain.UnitParameterUI;

public class CheckboxParameterWidget extends CheckBox {
	
	public CheckboxParameterWidget(UnitParameterUI param, boolean writeAllowed) {
		// A null value or any other text leaves the box unchecked.
		setValue("true".trim().equalsIgnoreCase(param.getValue()));
		setTitle(param.getDescription());
		addValueChangeHandler(new BooleanValueChangeHandler(param));
		// A disabled box still shows the stored value, but the user cannot change it, so the
		// handler never fires.
		setEnabled(writeAllowed);
	}

	class BooleanValueChangeHandler implements ValueChangeHandler<Boolean> {

		private final UnitParameterUI param;
		
		BooleanValueChangeHandler(UnitParameterUI param) {
			this.param = param;
		}
		
		@Override
		public void onValueChange(ValueChangeEvent<Boolean> event) {
			param.setValue(event.getValue() ? "true" : "false");
		}
		
	}
	
}
