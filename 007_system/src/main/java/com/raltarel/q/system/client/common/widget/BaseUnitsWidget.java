/*
 * Lays out a units panel as one vertical sub-panel per unit category, each headed by a translated
 * label, for subclasses to fill through renderUnits. initUnitsPanel builds the sub-panels in the
 * fixed category order and keys them by category string in subPanels. clearCategoryPanels later
 * empties them and re-adds headers only for the categories that the given units use. A dirty flag,
 * reset on each rebuild, records whether the shown units have unsaved edits.
 */
package com.raltarel.q.system.client.common.widget;

import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.q.system.shared.domain.UnitUI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseUnitsWidget extends Composite {
    /**
     * Both arrays are paired by index, so they must keep the same length and order; categories
     * also fixes the on-screen order of the sub-panels.
     */
    private static final String [] categories = {"ENTRY_POINT", "SERVICE_POINT", "DISPLAY_POINT", "DEVICE_CONTROLLER", "DETECTION_POINT", "CUSTOM"};
    private static final String [] subPanelNames =  {"label.entryPoints", "label.servicePoints", "label.presentationPoints", "label.deviceControllers", "label.detectionPoints", "label.customUnitTemplate"};
    /**
     * Maps a category such as SERVICE_POINT to its label key, here label.servicePoints, which
     * getCategoryHeader translates.
     */
    private static final Map<String, String> categoryNames = new HashMap<String, String>();
    static {
        for (int i = 0; i < categories.length; i++) {
            categoryNames.put(categories[i], subPanelNames[i]);
        }
    }

    protected Map<String, VerticalPanel> subPanels = new HashMap<String, VerticalPanel>();
    /**
     * Bound by UiBinder, so it is null until the subclass has bound its template; initUnitsPanel
     * must run after that.
     */
    @UiField
    public VerticalPanel unitsPanel;
    protected QLanguage language;
    protected boolean isDirty = false;


    protected BaseUnitsWidget(QLanguage language){
        this.language = language;
    }


    public final void markAsDirty(boolean dirty){
       this.isDirty = dirty;
    }

    public boolean isDirty(){
        return this.isDirty;
    }


    protected void initUnitsPanel(){
        unitsPanel.clear();
        unitsPanel.setWidth("800px");
        VerticalPanel vp;
        for (String category : categories) {
            vp = getCategoryPanel(category);
            // Replaces any earlier entry for the category, so clearCategoryPanels only sees the
            // sub-panels built by the latest call.
            subPanels.put(category , vp);
            unitsPanel.add(subPanels.get(category));
        }
        isDirty = false;
    }

    private VerticalPanel getCategoryPanel(String category){
        VerticalPanel vp = new VerticalPanel();
        HorizontalPanel headerPanel =  getCategoryHeader(category);
        vp.add(headerPanel);
        return vp;
    }

    protected HorizontalPanel getCategoryHeader(String category){
        HorizontalPanel headerPanel = new HorizontalPanel();
        headerPanel.setStyleName("unit-category-heading-container");
        Label heading = new Label(language.get(categoryNames.get(category)));
        heading.addStyleName("unit-category-heading");
        headerPanel.add(heading);
        return headerPanel;
    }

    protected abstract <T extends UnitUI> void renderUnits(List<T> units);


    protected <T extends UnitUI> void clearCategoryPanels(List<T> units) {

        // When units is null every sub-panel ends up empty, headers included; a unit's type must
        // equal a category string exactly to count.
        for (String category : subPanels.keySet()) {
            subPanels.get(category).clear();
            if (units != null) {
                // Re-add the header only if at least one unit belongs to this category
                for (T unit : units) {
                    if (unit.getType().equals(category)) {
                        HorizontalPanel headerPanel = getCategoryHeader(category);
                        subPanels.get(category).add(headerPanel);
                        break;
                    }
                }
            }
        }

    }

}
