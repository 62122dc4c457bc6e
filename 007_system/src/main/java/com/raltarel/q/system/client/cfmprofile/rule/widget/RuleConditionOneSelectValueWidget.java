/*
 * Rule-condition value editor that offers its options as radio buttons, of which only one can be
 * chosen. The stored value preselects the matching radio. Clicking a radio makes its text the
 * value and the anchor text.
 */
package com.raltarel.q.system.client.cfmprofile.rule.widget;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.RadioButton;
import com.raltarel.q.common.gwt.language.QLanguage;

import java.util.ArrayList;
import java.util.List;

public class RuleConditionOneSelectValueWidget extends RuleConditionValueWidget {
    private List<RadioButton> radioButtons = new ArrayList<RadioButton>();
    private String param;
    private String currentValue;

    public RuleConditionOneSelectValueWidget(final QLanguage language, String param, String[] options, String value) {
        super(language);
        this.param = param;
        this.currentValue = value;

        // All radios here share one group name that is unique to this widget. GWT radios with equal names are
        // mutually exclusive.
        String groupName = "radio-" + DOM.createUniqueId();

        if (currentValue != null){
            conditionValueToggleAnchor.setText(currentValue);
        }

        // Options appear in array order, one per line, because each radio is displayed as a block.
        for(String option : options) {
            final RadioButton radio = new RadioButton(groupName, option);
            radio.getElement().getStyle().setDisplay(Style.Display.BLOCK);
            // Like each entry in the multi-select widget, this needs an exact match to preselect an option.
            if(option.equals(currentValue)) {
                radio.setValue(true);
            }
            radioButtons.add(radio);
            controlPanel.add(radio);

            radio.addClickHandler(new ClickHandler() {

                @Override
                public void onClick(ClickEvent event) {
                    // Acts only when the clicked radio is checked after the click.
                    if(radio.getValue()) {
                        conditionValueToggleAnchor.setText(radio.getText());
                        currentValue = radio.getText();
                    }
                }
            });
        }
    }

    @Override
    public boolean validate() {
        // Returns true once any radio is checked, whether it was preselected or clicked.
        for(RadioButton radio : radioButtons) {
            if(radio.getValue()) {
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
        // Stays null, or at a stored value that matches no option, until a radio is clicked; in
        // that second case validate returns false while this value is non-null.
        return currentValue;
    }
}
