/*
 * Builds one editor row per parameter in a three-column FlexTable. The columns hold a translated
 * label with an optional tooltip, an input widget chosen by the parameter type, and an optional
 * icon that restores the definition's default value. Every editor writes its current value as a
 * string into the values map given to the constructor. The class keeps that map itself rather than
 * a copy, so the caller sees the edits. Multi-option parameters take one row per option and span
 * the label and icon cells over those rows. The second constructor adds a map of default values
 * that can be shown beside each input.
 */
package com.raltarel.q.administration.client.parameter;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.administration.shared.domain.param.ParameterDefinitionUI;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.validatedtextinput.ValidatedTextInput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ParameterRenderUtil {

	/**
	 * Shown in place of the stored text, so the field never displays the value it was created
	 * with. Typing replaces it, and the change handler then stores the typed text.
	 */
	private final static String PASSWORD_MASK = "        ";

	private QLanguage language;
	/**
	 * Null when built with the two-argument constructor; every shown default value is then the
	 * empty string.
	 */
	private Map<String, String> defaultValues;

	/**
	 * Written only through updateValue. Each entry holds the string form that the matching editor
	 * produces.
	 */
	private Map<String, String> values;
	
	/**
	 * Column layout of each row: label, input, restore icon.
	 */
	private static final int COLUMN_INDEX_LABEL = 0;
	private static final int COLUMN_INDEX_INPUT = 1;
	private static final int COLUMN_INDEX_REVERT = 2;

	public ParameterRenderUtil(QLanguage language, Map<String, String> values) {
		this.defaultValues = null;
		this.language = language;
		this.values = values;
	}

	public ParameterRenderUtil(QLanguage language, Map<String, String> values, Map<String, String> defaultValues) {
		this(language, values);
		this.defaultValues = defaultValues;
	}

	/**
	 * Appends rows starting at the table's current row count, so one call per definition stacks
	 * parameters in call order. includeDefaultValue puts the value from defaultValues next to the
	 * input. showDefaultValueButton adds the restore icon in the third column. PASSWORD gets
	 * neither of these.
	 */
	public void addParameterToCategory(final FlexTable table, final ParameterDefinitionUI param, final String value,
			boolean includeDefaultValue, boolean showDefaultValueButton) {
		int row = table.getRowCount();
		String title = getTooltipIfAvalible(param.getKey());

		// The label text is looked up as "label." plus the key. The same tooltip is set on both
		// the label and the input.
		Label firstColumnLabel = new Label(language.get("label." + param.getKey()));
		firstColumnLabel.setTitle(title);
		table.setWidget(row, COLUMN_INDEX_LABEL, firstColumnLabel);
		table.getCellFormatter().getElement(row, COLUMN_INDEX_LABEL).getStyle().setFontSize(11.0, Style.Unit.PX);
		table.setWidth("100%");

		// Stays empty when the key is missing or there is no defaultValues map.
		String defaultValue = "";
		if (defaultValues != null && defaultValues.containsKey(param.getKey())) {
			defaultValue = defaultValues.get(param.getKey());
		}
		// For the key "mail.smtp.host" this gives "id_prm_mail_smtp_host".
		String elementId = "id_prm_" + param.getKey().replace(".", "_");
		switch (param.getType()) {
		case STRING: {
			Widget widget;
			final ValidatedTextInput stringValue = createStringValueField(param, value);
			stringValue.getElement().setId(elementId);
			if (notEmpty(param.getValidation())) {
				stringValue.setRegExpValidator(param.getValidation(),
						language.get("label.doesNotMatchRegExp", param.getValidation()));
			}
			stringValue.setTitle(title);
			widget = getMiddleColumnParameterWidget(stringValue, defaultValue, includeDefaultValue);
			table.setWidget(row, COLUMN_INDEX_INPUT, widget);
			if (showDefaultValueButton) {
				createDefaultStringValueField(table, param, stringValue, row);
			}
			break;
		}
		case INTEGER: {
			Widget widget;
			final ValidatedTextInput integerValue = createStringValueField(param, value);
			integerValue.getElement().setId(elementId);
			// Passes a digits-only pattern as the allowed keys. Any validation pattern is set as a
			// separate regular-expression check.
			integerValue.setAllowedKeys("^([0-9])+$");
			if (notEmpty(param.getValidation())) {
				integerValue.setRegExpValidator(param.getValidation(),
						language.get("label.doesNotMatchRegExp", param.getValidation()));
			}
			integerValue.setTitle(title);
			widget = getMiddleColumnParameterWidget(integerValue, defaultValue, includeDefaultValue);
			table.setWidget(row, COLUMN_INDEX_INPUT, widget);
			if (showDefaultValueButton) {
				createDefaultStringValueField(table, param, integerValue, row);
			}
			break;
		}
		case BOOLEAN: {
			Widget widget;
			final CheckBox booleanValue = createBooleanValueField(param, value);
			booleanValue.getElement().setId(elementId);

			booleanValue.setTitle(title);
			widget = getMiddleColumnParameterWidget(booleanValue, defaultValue, includeDefaultValue);
			table.setWidget(row, COLUMN_INDEX_INPUT, widget);
			if (showDefaultValueButton) {
				createDefaultBooleanValueField(table, param, booleanValue, row);
			}
			break;
		}
		case PASSWORD: {
			final ValidatedTextInput passwordValue = createStringValueField(param, value);
			passwordValue.getElement().setId(elementId);
			passwordValue.setTitle(title);
			// Masked, with no default label and no restore icon.
			passwordValue.asPassword();
			passwordValue.setText(PASSWORD_MASK);
			table.setWidget(row, COLUMN_INDEX_INPUT, passwordValue);
			break;
		}
		case OPTION: {
			Widget widget;
			// Unlike the other types, the list box gets no element id.
			final ListBox optionValue = createOptionValueField(param, value);
			optionValue.setTitle(title);
			widget = getMiddleColumnParameterWidget(optionValue, defaultValue, includeDefaultValue);
			table.setWidget(row, COLUMN_INDEX_INPUT, widget);
			if (showDefaultValueButton) {
				createDefaultOptionValueField(table, param, optionValue, row);
			}
			break;
		}
		case MULTI_OPTION: {
			// One checkbox per comma-separated entry in the validation string, each on its own
			// row.
			final List<CheckBox> options = createMultiCheckboxValueField(param, value);
			int firstRow = row;
			for (CheckBox optionItem : options) {
				boolean isFirstRow = row == firstRow;
				// Later options go into column 0 of their own rows. Because the first row's label
				// cell spans those rows, that cell is drawn under the input column, which is why
				// formatMultiOptionRow styles it param_middle.
				int widgetTargetColumn = isFirstRow ? COLUMN_INDEX_INPUT : COLUMN_INDEX_LABEL;
				// For the key "a.b" and the option "Red", the text key is "label.a.b.red".
				String optionRowLabel = "label." + param.getKey() + "." + optionItem.getName().toLowerCase();
				optionItem.setText(language.get(optionRowLabel));
				table.setWidget(row, widgetTargetColumn, optionItem);
				formatMultiOptionRow(table, row, isFirstRow);
				row++;
			}
			// The span equals the option count, so three options make the first row's label and
			// icon cells cover three rows.
			int headerColSpan = options.size();
			table.getFlexCellFormatter().setRowSpan(firstRow, COLUMN_INDEX_LABEL, headerColSpan);
			table.getFlexCellFormatter().setRowSpan(firstRow, COLUMN_INDEX_REVERT, headerColSpan);
			if (showDefaultValueButton) {
				createDefaultMultiCheckboxValueField(table, param, firstRow, options);
			}
			// Only the starting row takes the three column styles; formatMultiOptionRow has
			// already styled the later rows.
			row = firstRow;// For formatting below
			break;
		}
		// Unknown types get only the label.
		default:
			break;
		}
		
		formatParamTableColumns(table, row);

	}

	private void formatParamTableColumns(final FlexTable table, int row) {
		table.getCellFormatter().addStyleName(row, COLUMN_INDEX_LABEL, "param_left");
		table.getCellFormatter().addStyleName(row, COLUMN_INDEX_INPUT, "param_middle");
		table.getCellFormatter().addStyleName(row, COLUMN_INDEX_REVERT, "param_right");
	}
	
	private void formatMultiOptionRow(final FlexTable table, int row, boolean isFirstRow){
		if (isFirstRow){
			formatParamTableColumns(table, row);
		} else {
			table.getCellFormatter().addStyleName(row, COLUMN_INDEX_LABEL, "param_middle");
		}		
	}
	
	/**
	 * Returns the bare widget unless defaults are shown. In that case a FlowPanel holds the
	 * default-value label followed by the widget.
	 */
	private Widget getMiddleColumnParameterWidget(Widget widget, String defaultValue, boolean includeDefaultValue){
		if(!includeDefaultValue) return widget;
		return getFlowPanelWithDefaultValueAndWidget(widget, defaultValue);
	}
	
	private FlowPanel getFlowPanelWithDefaultValueAndWidget(Widget widget, String defaultValue){
		FlowPanel flowPanel = new FlowPanel();
		Label label = new Label(defaultValue);
		label.setStyleName("param-default-value");
		flowPanel.add(label);
		flowPanel.add(widget);
		return flowPanel;
	}

	/**
	 * A lookup that returns the key itself counts as untranslated and gives an empty tooltip.
	 */
	private String getTooltipIfAvalible(String key) {
		String tooltipKey = "tooltip." + key;
		String title = language.get(tooltipKey);
		if (title.equals(tooltipKey)) {
			title = "";
		}
		return title;
	}

	private void createDefaultMultiCheckboxValueField(FlexTable table, final ParameterDefinitionUI param, final int row,
			final List<CheckBox> options) {
		// Restoring sets the checkboxes from the default string and stores that same string. The
		// stored value is therefore the definition's default as written, not a rebuild in checkbox
		// order.
		Image defaultIcon = createDefaultIcon(param, new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				String defaultValue = param.getDefaultValue();
				updateMultiCheckboxesFromValues(options, defaultValue);
				updateValue(param.getKey(), defaultValue);				
			}
		});
		table.setWidget(row, COLUMN_INDEX_REVERT, defaultIcon);
	}

	private List<CheckBox> createMultiCheckboxValueField(final ParameterDefinitionUI param, String paramValue) {
		final List<CheckBox> options = new ArrayList<CheckBox>();
		// The validation string holds the options as a comma-separated list, for example
		// "red,green,blue".
		String optionsAsString = param.getValidation();
		List<String> values = Arrays.asList(optionsAsString.split(","));
		for (String valueItem : values) {
			final CheckBox option = new CheckBox();
			option.setName(valueItem);
			options.add(option);
			option.addClickHandler(new ClickHandler() {
				@Override
				public void onClick(ClickEvent event) {
					// Rebuilds the whole value from all boxes in definition order. With options
					// "a,b,c" and a and c checked, it gives "a,c".
					String valueItem = getOptionsAsString(options);
					updateValue(param.getKey(), valueItem);
				}
			});
		}
		updateMultiCheckboxesFromValues(options, paramValue);
		return options;
	}

	private void updateMultiCheckboxesFromValues(List<CheckBox> options, String values){
		// Each entry must match a checkbox name exactly, with no trimming, so "a, b" selects "a"
		// but not "b". Entries without a checkbox are ignored.
		List<String> selectedValues = Arrays.asList(values.split(","));
		for (CheckBox optionItem : options) {
			String optionName = optionItem.getName();
			boolean isSelected = selectedValues.contains(optionName);
			optionItem.setValue(isSelected);
		}
	}
	
	private String getOptionsAsString(List<CheckBox> options) {
		StringBuilder valueString = new StringBuilder();
		for (CheckBox optionItem : options) {
			if (optionItem.getValue()) {
				addOptionValueToString(valueString, optionItem.getName());
			}
		}
		return valueString.toString();
	}

	private void addOptionValueToString(StringBuilder valueString, String value) {
		// The comma goes only between entries, so the result has no leading or trailing comma.
		if (valueString.length() > 0) {
			valueString.append(",");
		}
		valueString.append(value);
	}

	private ValidatedTextInput createStringValueField(final ParameterDefinitionUI param, String paramValue) {
		final ValidatedTextInput value = new ValidatedTextInput();
		// The change handler stores the field text under the parameter key.
		value.setText(paramValue);
		value.addChangeHandler(new ChangeHandler() {
			@Override
			public void onChange(ChangeEvent event) {
				updateValue(param.getKey(), value.getText());
			}
		});
		if (param.getValidation() != null) {
			value.setRegExpValidator(param.getValidation(),
					language.get("label.doesNotMatchRegExp", param.getValidation()));
		}
		return value;
	}

	private CheckBox createBooleanValueField(final ParameterDefinitionUI param, String paramValue) {
		final CheckBox value = new CheckBox();
		// Checked only for the exact string "true"; "TRUE" or "1" show as unchecked.
		value.setValue(paramValue.equals("true"));
		value.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				String valueString;
				if (value.getValue()) {
					valueString = "true";
				} else {
					valueString = "false";
				}
				updateValue(param.getKey(), valueString);
			}
		});
		return value;
	}

	private ListBox createOptionValueField(final ParameterDefinitionUI param, String paramValue) {
		final ListBox value = new ListBox();
		value.setStyleName("inputfield");
		int selectedIndex = 0;

		// The validation is read as an alternation such as "^(a|b|null)$". Removing "^(" and ")$"
		// and splitting on "|" gives the items a, b and null.
		String optionstring = param.getValidation();

		if (notEmpty(optionstring)) {
			String[] options = null;

			optionstring = optionstring.replaceAll("\\^\\(", "");
			optionstring = optionstring.replaceAll("\\)\\$", "");
			options = optionstring.split("\\|");

			for (int i = 0; i < options.length; i++) {
				String optionValue = options[i];
				String optionHtml = options[i];

				// The literal "null" stays as the item value but is shown as empty text.
				if (optionHtml.equals("null")) {
					optionHtml = "";
				}
				value.addItem(optionHtml, optionValue);
				// Falls back to the first item when no option equals the current value; with
				// duplicates, the last match wins.
				if (options[i].equals(paramValue)) {
					selectedIndex = i;
				}
			}
			value.setSelectedIndex(selectedIndex);
		}
		value.addChangeHandler(new ChangeHandler() {
			@Override
			public void onChange(ChangeEvent event) {
				// Stores the item value, not its shown text, so the empty-looking entry stores
				// "null".
				updateValue(param.getKey(), value.getValue(value.getSelectedIndex()));
			}
		});
		return value;

	}

	private void createDefaultStringValueField(final FlexTable table, final ParameterDefinitionUI param,
			final ValidatedTextInput value, final int row) {
		Image defaultIcon = createDefaultIcon(param, new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// The restored text is validated at once and stored here directly, not through the
				// field's change handler.
				value.setText(param.getDefaultValue());
				value.validateNow();
				updateValue(param.getKey(), value.getText());
			}
		});

		table.setWidget(row, COLUMN_INDEX_REVERT, defaultIcon);
	}

	private void createDefaultBooleanValueField(final FlexTable table, final ParameterDefinitionUI param,
			final CheckBox booleanValue, final int row) {
		Image defaultIcon = createDefaultIcon(param, new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// Sets the box from the default and stores the default string itself.
				boolean booleanDefaultValue = param.getDefaultValue().equals("true");
				booleanValue.setValue(booleanDefaultValue);
				updateValue(param.getKey(), param.getDefaultValue());
			}
		});

		table.setWidget(row, COLUMN_INDEX_REVERT, defaultIcon);
	}

	private void createDefaultOptionValueField(final FlexTable table, final ParameterDefinitionUI param,
			final ListBox optionValue, final int row) {
		Image defaultIcon = createDefaultIcon(param, new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				int defaultIndex = 0;

				try {
					// Matches on item value. Running past the last item throws, and the first item
					// is selected instead.
					while (!optionValue.getValue(defaultIndex).equals(param.getDefaultValue())) {
						defaultIndex++;
					}
				} catch (Exception e) {
					GWT.log("OptionDefaultValue out of bounds. Shouldn't get here");
					defaultIndex = 0;
				}

				optionValue.setSelectedIndex(defaultIndex);
				// The stored value is the definition's default string, whichever item ends up
				// selected.
				updateValue(param.getKey(), param.getDefaultValue());
			}
		});
		table.setWidget(row, COLUMN_INDEX_REVERT, defaultIcon);
	}

	private Image createDefaultIcon(final ParameterDefinitionUI param, final ClickHandler clickHandler) {
		Image defaultValue = new Image("/images/icons/revert.png");

		String parameterDefaultValue = param.getDefaultValue();

		// A default of "null" or empty shows the translated "label.empty" in the tooltip. The
		// restore action still uses the raw default.
		if (parameterDefaultValue.equals("null") || parameterDefaultValue.equals("")) {
			parameterDefaultValue = language.get("label.empty");
		}

		defaultValue.setTitle(language.get("label.restoreTo", parameterDefaultValue));
		defaultValue.addClickHandler(clickHandler);

		return defaultValue;
	}

	private boolean notEmpty(String string) {
		return string != null && !string.isEmpty();
	}

	/**
	 * Every editor handler goes through this. It writes into the map that was passed to the
	 * constructor.
	 */
	void updateValue(String key, String value) {
		values.put(key, value);
	}

}
