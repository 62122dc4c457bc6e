/*
 * Text box bound to a UnitParameterUI. It takes its title, initial value, name and optional
 * display width from the parameter, marks mandatory fields, and checks the initial value during
 * construction. Later edits go through BasicValueChangeHandler, which runs the shared validator
 * and then copies the new text into the parameter.
 */
package com.raltarel.qp.common.client.widget;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.regexp.shared.RegExp;
import com.google.gwt.user.client.ui.TextBox;
import com.raltarel.qp.common.client.domain.UnitParameterUI;
import com.raltarel.qp.common.client.validation.UnitParameterValidator;

public class StringParameterWidget extends TextBox {
	public StringParameterWidget(final UnitParameterUI param) {
		super();
		setTitle(param.getDescription());
		setValue(param.getValue());
		setName(param.getId());
		
		setSize(param);
		
		this.addValueChangeHandler(new BasicValueChangeHandler(param));
		setStyleName("inputfield");
		if (param.isMandatory()) addStyleName("mandatory");
		validateParameterValue(param);
	}
	
		
	private void setSize(final UnitParameterUI param) {
		// A null or non-positive size leaves the default styling alone; otherwise the fixed width
		// is released and the size attribute, counted in characters, sets the width.
		if(param.getSize() != null && param.getSize() > 0) {
			getElement().getStyle().setProperty("minWidth", "0");
			getElement().getStyle().setProperty("width", "auto");
			getElement().setAttribute("size", ""+param.getSize());
		}
	}


	private void validateParameterValue(final UnitParameterUI param) {
		// When a regular expression is present it replaces the blank-mandatory check, and a match
		// swaps the error style for the "mandatory" one.
		if (param.getRegexp() != null) {
			RegExp p = RegExp.compile(param.getRegexp());
			if (!p.test(param.getValue())) {
				setMandatoryErrorMessageStyles();
			} else {
				addStyleName("mandatory");
				removeStyleName("errmsg");
			}
		} else if (isRequiredParameterAndBlank(param)) {
			setMandatoryErrorMessageStyles();
		}
	}


	private void setMandatoryErrorMessageStyles() {
		// Besides the style switching to the error class, focus moves to the failing field.
		setFocus(true);
		removeStyleName("mandatory");
		addStyleName("errmsg");
	}


	private boolean isRequiredParameterAndBlank(final UnitParameterUI param) {
		return ((param.getValue() == null || param.getValue().length() < 1) && param.isMandatory());
	}
	
	
	class BasicValueChangeHandler implements ValueChangeHandler<String> {
		
		private final UnitParameterUI param;

		BasicValueChangeHandler(UnitParameterUI param) {
			this.param = param;
		}

		@Override
		public void onValueChange(ValueChangeEvent<String> event) {
			UnitParameterValidator.validateParameterValue(event, param);
			// Validation runs before the value is stored, and the new text is stored whatever the
			// validator concludes.
			param.setValue(event.getValue());
		}
	}
}
