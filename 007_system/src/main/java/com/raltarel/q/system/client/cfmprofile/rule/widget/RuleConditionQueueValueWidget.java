/*
 * Rule-condition value editor that picks a queue name from a drop-down list built from the given
 * queue objects. The list starts with a blank entry, and the stored name is selected when it
 * matches a queue. A change on the list updates the value. A WorkProfileEvent on the event bus
 * rebuilds the list from the same option list.
 */
package com.raltarel.q.system.client.cfmprofile.rule.widget;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.user.client.ui.ListBox;
import com.google.web.bindery.event.shared.EventBus;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.q.system.client.events.WorkProfileEvent;
import com.raltarel.q.system.client.events.WorkProfileEventHandler;
import com.raltarel.q.system.shared.domain.cfm.QueueUI;

import java.util.List;

public class RuleConditionQueueValueWidget extends RuleConditionValueWidget {
    private final ListBox queuesBox = new ListBox();
    private String param;
    private String currentValue;

    @SuppressWarnings("unchecked")
    public RuleConditionQueueValueWidget(final QLanguage language, String param, String value, List<?> valueOptions,
            EventBus eventBus) {
        super(language);
        this.param = param;
        this.currentValue = value;

        renderOptions(language, param, valueOptions);

        controlPanel.add(queuesBox);

        initHandlers(language, param, valueOptions, eventBus);
    }

    private void initHandlers(final QLanguage language, final String param, final List<?> valueOptions, EventBus eventBus) {
        queuesBox.addChangeHandler(new ChangeHandler() {

            @Override
            public void onChange(ChangeEvent event) {
                updateValue(param);
            }
        });

        // Rebuilds from the same valueOptions list object, so the new entries show any changes
        // made to that list in place.
        eventBus.addHandler(WorkProfileEvent.TYPE, new WorkProfileEventHandler() {

            @SuppressWarnings("unchecked")
            @Override
            public void onQueueUsageUpdate() {
                renderOptions(language, param, valueOptions);
            }
        });
    }

    private void renderOptions(final QLanguage language, String param, final List<?> valueOptions) {
        conditionValueToggleAnchor.setText(language.get("label.setValue"));
        queuesBox.clear();
        // The blank first entry stands for no queue chosen, and validate rejects it.
        queuesBox.addItem("");

        for(Object queueObj : valueOptions) {
            // Each option is cast to QueueUI, so an element of another type throws
            // ClassCastException.
            QueueUI queue = (QueueUI) queueObj;
            queuesBox.addItem(queue.getName());
            if(currentValue != null && currentValue.equals(queue.getName())) {
                conditionValueToggleAnchor.setText(currentValue);
                // The matching item is the one just added: queues Q1 and Q2 with the value "Q2"
                // give the items "", "Q1" and "Q2", and index 2 is selected.
                queuesBox.setSelectedIndex(queuesBox.getItemCount() - 1);
            }
        }
    }

    private void updateValue(String param) {
        if(validate()) {
            conditionValueToggleAnchor.setText(queuesBox.getItemText(queuesBox.getSelectedIndex()));
            // addItem with one argument uses the name as the item value too, so this stores the
            // queue name.
            currentValue = queuesBox.getValue(queuesBox.getSelectedIndex());
        } else {
            conditionValueToggleAnchor.setText("<set value>");
            // Choosing the blank entry clears the value to null.
            currentValue = null;
        }
    }

    @Override
    public boolean validate() {
        String selected = queuesBox.getValue(queuesBox.getSelectedIndex());

        return !selected.isEmpty();
    }

    @Override
    public String getParamName() {
        return param;
    }

    @Override
    public String getValue() {
        return currentValue;
    }
}
