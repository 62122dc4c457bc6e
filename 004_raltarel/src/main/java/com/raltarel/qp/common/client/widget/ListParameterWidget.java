/*
 * List box bound to a unit parameter whose choices come from a supplied list of select items. The
 * constructor builds the items, preselects those matching the stored value (one value or a
 * comma-separated list) and sets the "mandatory" or "errmsg" classes. The change handler then
 * writes the selection back into the parameter after the mandatory check. Single-select lists get
 * a leading "-1" placeholder item, which the validator treats as no value.
 */
package com.raltarel.qp.common.client.widget;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.user.client.ui.ListBox;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.domain.SelectItemUI;
import com.raltarel.qp.common.client.domain.UnitParameterType;
import com.raltarel.qp.common.client.domain.UnitParameterUI;
import com.raltarel.qp.common.client.validation.UnitParameterValidator;

import java.util.List;

public class ListParameterWidget extends ListBox {
	
	private UnitParameterType parameterType;
	
	public ListParameterWidget(UnitParameterUI param, List<SelectItemUI> items, QLanguage language) {
		super(param.isMultiSelect());
		this.parameterType = param.getParameterType();
		getElement().setAttribute("style", "padding: 0;");
		getElement().setAttribute("style", "width: 180px;");
		getElement().addClassName("inputfield");
		if (param.isMandatory()) {
			getElement().addClassName("mandatory");
		}
		setTitle(param.getDescription());
		String optionValue = param.getValue();
		// index tracks the list position of the current item and is one ahead of the item number
		// once the placeholder has been added.
		int index = 0;
		if (!param.isMultiSelect()) {
			if(param.isMandatory()) {
				addItem(language.get("label.pleaseSelect"), "-1");
			} else {
				addItem(language.get("label.no.item.selected"), "-1");
			}
			index++;
		}
		for (SelectItemUI option : items) {
			addItem(option.getLabel(), option.getValue());
			// For a stored value such as "a,b", each part is compared with this item ignoring
			// case, so several items can be selected.
			if(optionValue != null && optionValue.indexOf(",") > -1) {
				String[] values = optionValue.split(",");
				for(String value : values) {
					if (option.getValue().equalsIgnoreCase(value)) {
						setItemSelected(index, true);
					}	
				}
			}
			else if (option.getValue().equalsIgnoreCase(optionValue)) {
				setItemSelected(index, true);
			}
			index++;
		}
		// These fallbacks apply only when the list has items and nothing is stored. A mandatory
		// multi-select is flagged as an error, and an optional multi-select deselects its first
		// item. A single-select selects the placeholder at index 0, stores "-1", and is flagged
		// when mandatory.
		if (items.size() > 0) {
			if (param.getValue() == null || param.getValue().trim().length() == 0) {
				if (param.isMultiSelect() && param.isMandatory()) {
					getElement().removeClassName("mandatory");
					getElement().addClassName("errmsg");
				} else if (param.isMultiSelect() && !param.isMandatory()) {
					setItemSelected(0, false);
				} else {
					setItemSelected(0, true);
					param.setValue("-1");
					if (param.isMandatory()) {
						getElement().removeClassName("mandatory");
						getElement().addClassName("errmsg");
					}
				}
			}
		}
		addChangeHandler(new SelectChangeHandler(param));
	}

	public UnitParameterType getParameterType() {
		return parameterType;
	}

	class SelectChangeHandler implements ChangeHandler {

		private final UnitParameterUI param;
		
		SelectChangeHandler(UnitParameterUI param) {
			this.param = param;
		}
		
		@Override
		public void onChange(ChangeEvent event) {
			// Events from any other widget class are ignored.
			if (event.getSource() instanceof ListParameterWidget) {
				ListParameterWidget widget = (ListParameterWidget) event.getSource();
				
				// Selected values are joined with commas, so items "a" and "c" give "a,c" and no
				// selection gives "". The joined value is stored even when the mandatory check
				// fails, and that check only restyles the widget.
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
					// A single selection is stored only when it passes the mandatory check, and
					// otherwise "-1" is stored.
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
