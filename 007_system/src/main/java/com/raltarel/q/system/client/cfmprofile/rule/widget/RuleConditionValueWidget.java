/*
 * Gives each rule condition value editor a clickable toggle and a panel that starts hidden.
 * Subclasses add their inputs to controlPanel and report their value through the abstract methods.
 */
package com.raltarel.q.system.client.cfmprofile.rule.widget;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.raltarel.q.common.gwt.language.QLanguage;

/**
 * Base of the value editors of a rule condition: an anchor showing the current value, which opens
 * and closes the panel holding the editing controls of the subclass.
 */
public abstract class RuleConditionValueWidget extends Composite {

    /**
     * Protected so that subclasses can replace the initial translated text.
     */
    protected Anchor conditionValueToggleAnchor = new Anchor();
    protected FlowPanel controlPanel = new FlowPanel();

    public RuleConditionValueWidget(QLanguage language) {
        FlowPanel mainPanel = new FlowPanel();
        conditionValueToggleAnchor.setText(language.get("label.setValue"));
        conditionValueToggleAnchor.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                controlPanel.setVisible(!controlPanel.isVisible());
            }
        });
        // Starts hidden; each anchor click flips visibility.
        controlPanel.setVisible(false);
        mainPanel.add(conditionValueToggleAnchor);
        mainPanel.add(controlPanel);
        initWidget(mainPanel);
    }

    /**
     * Subclasses decide what counts as a valid value.
     */
    public abstract boolean validate();

    public abstract String getParamName();

    public abstract String getValue();
}
