/*
 * A unit selector for one parameter, limited to units of a single type. With write access it
 * builds a ListBox (multi-select if the parameter says so) through the inherited setup. It then
 * subscribes to UnitChangeEvents on the event bus to add and remove entries as units of that type
 * appear or vanish. Without write access it only shows the raw parameter value in a Label.
 */
package com.raltarel.qp.common.client.widget;

import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.web.bindery.event.shared.EventBus;
import com.raltarel.qp.common.client.domain.SelectItemUI;
import com.raltarel.qp.common.client.domain.UnitParameterUI;

import java.util.List;

public class UnitSelectParameterWidget extends SelectParameterWidget {

    /**
     * Only one of listBox and label is created, depending on write access, so the other getter
     * returns null.
     */
    private ListBox listBox;
    private Label label;
    private boolean writeAccess;
    private EventBus eventBus;

    /**
     * This is the caller's list itself, so additions made by the unit event handler show up in it.
     */
    private List<SelectItemUI> options;

    public UnitSelectParameterWidget(final UnitParameterUI parameter, EventBus eventBus, final List<SelectItemUI> options, boolean writeAccess, final String unitType) {

        this.writeAccess = writeAccess;
        this.eventBus = eventBus;
        this.options = options;

        if (writeAccess) {
            listBox = new ListBox(parameter.isMultiSelect());
            listBox.setStyleName("inputfield");
            setupWriteable(parameter, eventBus, options, unitType);
            // The unit events and the change handler work on the list box, so they are set up
            // only with write access.
            setupUnitEventHandler(parameter, options, unitType);
            setupListBoxOnChangeEventHandler(parameter);
            updateValue(parameter, true);
        } else {
            setupReadable(parameter.getValue());
        }
    }

    private void setupUnitEventHandler(final UnitParameterUI parameter, final List<SelectItemUI> options, final String unitType) {
        eventBus.addHandler(UnitChangeEvent.TYPE, new UnitChangeEventHandler() {

            @Override
            public void unitAdded(int unitId, String unitName, String type) {
                // Events for other unit types are ignored, so the box only ever offers units of
                // the type given at construction.
                if (!unitType.equals(type)) {
                    return;
                }
                // The option is added both to the box and to options, so the two stay in the same
                // order.
                listBox.addItem(unitName, Integer.toString(unitId));
                options.add(new SelectItemUI(unitName, Integer.toString(unitId)));
                updateValue(parameter, true);
            }

            @Override
            public void unitDeleted(int unitId) {
                // Deletions carry no type, so they are matched by unit id alone.
                deleteItemByValue(unitId, options);
                updateValue(parameter, true);
            }
        });
    }

    private void setupReadable(String value) {
        label = new Label(value);
    }

    @Override
    public ListBox getListBox() {
        return listBox;
    }

    @Override
    public Label getLabel() {
        return label;
    }

    @Override
    public boolean isWriteAccess() {
        return writeAccess;
    }

    @Override
    public boolean isAddItemsSorted() {
        return false;
    }

    @Override
    public List<SelectItemUI> getOptions() {
        return options;
    }

}
