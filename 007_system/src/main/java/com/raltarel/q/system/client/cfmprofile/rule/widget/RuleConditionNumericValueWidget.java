/*
 * Rule-condition value editor that holds a digits-only text input. On each change, a valid entry
 * becomes the value and the anchor text.
 */
package com.raltarel.q.system.client.cfmprofile.rule.widget;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.validatedtextinput.ValidatedTextInput;

public class RuleConditionNumericValueWidget extends RuleConditionValueWidget {
    private final ValidatedTextInput textBox = new ValidatedTextInput();
    private String param;
    private String currentValue;

    public RuleConditionNumericValueWidget(final QLanguage language, String param, String value) {
        super(language);
        this.param = param;
        this.currentValue = value;
        // Restricts the keys typed into the input; validate below checks the whole text again.
        textBox.setAllowedKeys("^([0-9])+$");
        textBox.setWidth("34px");
        controlPanel.add(textBox);

        if(currentValue != null) {
            conditionValueToggleAnchor.setText(currentValue);
            textBox.setValue(currentValue);
        }

        textBox.addChangeHandler(new ChangeHandler() {

            @Override
            public void onChange(ChangeEvent event) {
                if(validate()) {
                    conditionValueToggleAnchor.setText(textBox.getValue());
                    currentValue = textBox.getValue();
                } else {
                    // An invalid entry leaves currentValue at its last valid value: "12" stays
                    // after the box is changed to "12a".
                    conditionValueToggleAnchor.setText(language.get("label.setValue"));
                }
            }
        });
    }

    @Override
    public boolean validate() {
        String text = textBox.getValue();
        // Empty text is invalid, so a cleared box never becomes the value.
        if(text.isEmpty()) {
            return false;
        }

        boolean valid = true;
        for(int i = 0; i < text.length(); i++) {
            if(!Character.isDigit(text.charAt(i))) {
                valid = false;
            }
        }

        return valid;
    }

    @Override
    public String getParamName() {
        return param;
    }

    @Override
    public String getValue() {
        // May still be null when the widget was built without a value and no valid entry has been
        // made.
        return currentValue;
    }
}
