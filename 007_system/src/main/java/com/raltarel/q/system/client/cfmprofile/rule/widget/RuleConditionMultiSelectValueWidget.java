/*
 * Rule-condition value editor that offers a set of options as checkboxes. Its value is the texts
 * of the checked options joined by ", ". The checkboxes start from the stored value, and each
 * click rebuilds both the value and the toggle anchor text.
 */
package com.raltarel.q.system.client.cfmprofile.rule.widget;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.CheckBox;
import com.raltarel.q.common.gwt.language.QLanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RuleConditionMultiSelectValueWidget extends RuleConditionValueWidget {
    private List<CheckBox> checkBoxes = new ArrayList<CheckBox>();
    private String param;
    private String currentValue;

    public RuleConditionMultiSelectValueWidget(final QLanguage language, String param, String[] options, String value) {
        super(language);
        this.param = param;
        this.currentValue = value;

        if (this.currentValue != null){
            conditionValueToggleAnchor.setText(currentValue);
        }

        for(String option : options) {
            final CheckBox checkBox = new CheckBox(option);
            checkBox.getElement().getStyle().setDisplay(Style.Display.BLOCK);
            // An option starts checked when its text equals one of the ", "-separated entries of
            // the stored value. For example, with the value "AB, C", option "A" is not checked.
            if(currentValue != null && Arrays.asList(currentValue.split(", ")).contains(option)) {
                checkBox.setValue(true);
            }

            checkBoxes.add(checkBox);
            controlPanel.add(checkBox);

            checkBox.addClickHandler(new ClickHandler() {

                @Override
                public void onClick(ClickEvent event) {
                    updateValue(language);
                }
            });
        }
    }

    private void updateValue(QLanguage language) {
        // Rebuilds from scratch in panel order, not click order: with options A, B and C, checking
        // C and then A gives "A, C".
        currentValue = "";
        for(int i = 0; i < controlPanel.getWidgetCount(); i++) {
            // The check skips any other widget the panel holds.
            if(controlPanel.getWidget(i) instanceof CheckBox) {
                CheckBox checkBox = (CheckBox) controlPanel.getWidget(i);
                if(checkBox.getValue()) {
                    if(!currentValue.isEmpty()) {
                        currentValue += ", ";
                    }

                    currentValue += checkBox.getText();
                }
            }
        }
        if(!currentValue.isEmpty()) {
            conditionValueToggleAnchor.setText(currentValue);
        } else {
            // With nothing checked, the value stays the empty string while the anchor shows the
            // not-set label.
            conditionValueToggleAnchor.setText(language.get("label.valueNotSet"));
        }
    }

    @Override
    public boolean validate() {
        // Looks at the checkbox states, not at currentValue, so at least one option must be
        // checked.
        for(CheckBox checkBox : checkBoxes) {
            if(checkBox.getValue()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String getParamName() {
        return param;
    }

    @Override
    public String getValue() {
        // Returns the value passed to the constructor, which may be null, until the first click.
        return currentValue;
    }
}
