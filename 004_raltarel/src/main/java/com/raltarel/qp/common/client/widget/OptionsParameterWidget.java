/*
 * List box bound to a unit parameter whose choices come from the parameter's own options. Like the
 * select-item list, a single-select gets a leading "-1" placeholder, stored values preselect
 * matching options, and changes are written back after the mandatory check. setStyleName replaces
 * any earlier class names with "inputfield" before the mandatory class is added.
 */
package com.raltarel.qp.common.client.widget;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.user.client.ui.ListBox;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.domain.UnitParamOptionUI;
import com.raltarel.qp.common.client.domain.UnitParameterUI;
import com.raltarel.qp.common.client.validation.UnitParameterValidator;

public class OptionsParameterWidget extends ListBox {
	
	public OptionsParameterWidget(UnitParameterUI param, QLanguage language) {
		super(param.isMultiSelect());
		setStyleName("inputfield");
		if (param.isMandatory()) {
			addStyleName("mandatory");
		}
		setTitle(param.getDescription());
		String optionValue = param.getValue();
		// index is the list position of the option being added and starts at 1 when the
		// placeholder occupies position 0.
		int index = 0;
		if (!param.isMultiSelect()) {
			if(param.isMandatory()) {
				addItem(language.get("label.pleaseSelect"), "-1");
			} else {
				addItem(language.get("label.no.item.selected"), "-1");
			}
			index++;
		}
		// Multi-select mode accepts a comma-separated stored value, while single-select compares
		// the whole stored value with each option.
		for (UnitParamOptionUI option : param.getOptions()) {
			addItem(option.getLabel(), option.getValue());
			if(param.isMultiSelect()) {
				handleItemSelectedMultiMode(optionValue, index, option);
			} else {
				handleItemSelectedSingleMode(optionValue, index, option);
			}
			index++;
		}
		// These fallbacks apply only when options exist and nothing is stored, and only for
		// mandatory parameters. A multi-select is flagged as an error, while a single-select
		// selects the placeholder, stores "-1" and is flagged. An optional parameter keeps its
		// empty value, unlike in the select-item list, which stores "-1".
		if (param.getOptions().size() > 0) {
			if (param.getValue() == null || param.getValue().trim().length() == 0) {
				if (param.isMandatory()) {
					if (param.isMultiSelect()){
						removeStyleName("mandatory");
						addStyleName("errmsg");
					} else {
						setItemSelected(0, true);
						param.setValue("-1");
						if (param.isMandatory()) {
							removeStyleName("mandatory");
							addStyleName("errmsg");
						}
					}
				}
			}
		}
		addChangeHandler(new OptionChangeHandler(param));
	}

	/**
	 * A null value or one without commas is matched whole. Otherwise each part is tried, so "x,y"
	 * selects both the option valued "x" and the one valued "y".
	 */
	private void handleItemSelectedMultiMode(String optionValue, int index, UnitParamOptionUI option) {
		if(optionValue == null || optionValue.indexOf(",") == -1) {
			handleItemSelectedSingleMode(optionValue, index, option);
		} else {
			String[] optionValues = optionValue.split(",");
			for(String singleOptionValue : optionValues) {
				handleItemSelectedSingleMode(singleOptionValue, index, option);
			}
		}
	}
	
	private void handleItemSelectedSingleMode(String optionValue, int index, UnitParamOptionUI option) {
		// The match ignores case, and a null value never matches because equalsIgnoreCase returns
		// false for null.
		if (option.getValue().equalsIgnoreCase(optionValue)) {
			setItemSelected(index, true);
		}
	}

	class OptionChangeHandler implements ChangeHandler {

		private final UnitParameterUI param;
		
		OptionChangeHandler(UnitParameterUI param) {
			this.param = param;
		}
		
		@Override
		public void onChange(ChangeEvent event) {
			if (event.getSource() instanceof OptionsParameterWidget) {
				OptionsParameterWidget widget = (OptionsParameterWidget) event.getSource();
				
				// Selected values are joined as "v1,v2" and stored whatever the mandatory check
				// decides. A single selection that fails the check stores "-1" instead.
				if (param.isMultiSelect()) {
					StringBuilder buf = new StringBuilder();
					for(int i = 0; i < widget.getItemCount(); i++) {
						if (widget.isItemSelected(i)) {
							buf.append(widget.getValue(i)).append(",");
						}
					}
					if (buf.length() > 0) {
						buf.setLength(buf.length() - 1);
					}
					UnitParameterValidator.performMandatoryValidation(buf.toString(), event.getSource(), param);
					param.setValue(buf.toString());
				} else {
					if (UnitParameterValidator.performMandatoryValidation(widget.getValue(widget.getSelectedIndex()),
							event.getSource(), param)) {
						param.setValue(widget.getValue(widget.getSelectedIndex()));							
					} else {
						param.setValue("-1");
					}
				}
			}
		}
		
	}
	
}
