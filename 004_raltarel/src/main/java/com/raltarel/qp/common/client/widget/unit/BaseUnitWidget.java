/*
 * An abstract GWT composite that shows a unit's info, its parameters and, optionally, its
 * identifiers, with the layout bound from a UiBinder template. addParameters filters the
 * parameters by permission level through UnitParameterUtil and gives each visible one a row in
 * parameterTable: a bold name label plus a value widget chosen from its type and write access.
 * Simple types get their widget at once. List-backed types call one of the abstract fetchers that
 * subclasses implement, and a callback later replaces the empty placeholder label in the value
 * cell. Subclasses must call initUnitIdentiferTable before using the identifier methods, because
 * identiferTable stays null until then.
 */
package com.raltarel.qp.common.client.widget.unit;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.CaptionPanel;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.google.web.bindery.event.shared.EventBus;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.CommonAsyncCallback;
import com.raltarel.qp.common.client.domain.SelectItemUI;
import com.raltarel.qp.common.client.domain.UnitIdentifierUI;
import com.raltarel.qp.common.client.domain.UnitParameterType;
import com.raltarel.qp.common.client.domain.UnitParameterUI;
import com.raltarel.qp.common.client.widget.CheckboxParameterWidget;
import com.raltarel.qp.common.client.widget.ListParameterWidget;
import com.raltarel.qp.common.client.widget.OptionsParameterWidget;
import com.raltarel.qp.common.client.widget.SelectParameterWidget;
import com.raltarel.qp.common.client.widget.StringParameterWidget;
import com.raltarel.qp.common.client.widget.UnitIdentifierSelectParameterWidget;
import com.raltarel.qp.common.client.widget.UnitIdentifierTable;
import com.raltarel.qp.common.client.widget.UnitSelectParameterWidget;

import java.util.List;

public abstract class BaseUnitWidget extends Composite {

    /**
     * Unit-type keys passed to the unit selectors, which compare them with the type carried by
     * each unit-added event.
     */
    private static final String UTT_SERVICE_POINT_IDENTIFIERS = "SERVICE_POINT_IDENTIFIERS";
    private static final String UTT_DEVICE_CONTROLLER = "DEVICE_CONTROLLER";
    private static final String UTT_ENTRY_POINT = "ENTRY_POINT";
    private static final String UTT_DISPLAY_POINT = "DISPLAY_POINT";
    private static final String UTT_SERVICE_POINT = "SERVICE_POINT";

    private static final int COL_INDEX_PARAM_LABEL = 0;
    private static final int COL_INDEX_PARAM_VALUE = 1;

    interface BaseUnitWidgetUiBinder extends UiBinder<Widget, BaseUnitWidget> {
    }

    private static BaseUnitWidgetUiBinder uiBinder = GWT.create(BaseUnitWidgetUiBinder.class);

    @UiField
    Label infoFormGroupLabel;
    @UiField
    Label parametersFormGroupLabel;
    @UiField
    protected HTMLPanel outerContainerPanel;
    @UiField
    protected HTMLPanel unitBoxPanel;
    @UiField
    protected Image icon;
    @UiField
    protected FlexTable infoTable;
    @UiField
    protected FlexTable parameterTable;
    @UiField
    protected CaptionPanel identifierCaptionPanel;
    /**
     * Not bound from the template; it is created in initUnitIdentiferTable.
     */
    protected UnitIdentifierTable identiferTable;
    @UiField
    protected FlowPanel actionPanel;
    protected EventBus eventBus;

    private QLanguage language;

    public BaseUnitWidget(EventBus eventBus, QLanguage language) {
        this.eventBus = eventBus;
        this.language = language;

        initWidget(uiBinder.createAndBindUi(this));
        infoFormGroupLabel.setText(language.get("label.unitInfo"));
        parametersFormGroupLabel.setText(language.get("label.unitParameters"));
    }

    /**
     * Builds a fresh FlexTable inside the caption panel and wraps it. Calling this again replaces
     * the earlier table.
     */
    protected void initUnitIdentiferTable() {
        identifierCaptionPanel.setCaptionText(language.get("label.unitIdentifiers"));
        identifierCaptionPanel.getElement().addClassName("formgroup");
        identifierCaptionPanel.getElement().addClassName("identifier");

        FlexTable identifierFlexTable = new FlexTable();
        identifierCaptionPanel.setContentWidget(identifierFlexTable);
        identiferTable = new UnitIdentifierTable(identifierFlexTable, language, eventBus);
    }

    /*
     * Template name may contain spaces; they are encoded as %20 in the URL.
     */
    protected String getIconUrl(String unitTemplateName) {
        // Only spaces are encoded: "Main Hall" gives
        // "/cms/content/unit/templates/Main%20Hall/unit.png".
        return "/cms/content/unit/templates/" + unitTemplateName.replaceAll(" ", "%20") + "/unit.png";
    }

    protected abstract List<UnitParameterUI> getParameters();

    protected void addParameters(List<UnitParameterUI> parameters, String permissionLevel) {
        // rowIndex counts only the parameters that are shown, so hidden ones leave no gaps and the
        // zebra shading follows the visible rows. For parameters A (readable), B (no access) and C
        // (writable), A lands in row 0 and C in row 1.
        int rowIndex = 0;
        for (UnitParameterUI param : parameters) {
            boolean writeAllowed = UnitParameterUtil.isWriteAllowed(param, permissionLevel);
            // A parameter is shown if either read or write is allowed for the level.
            if (!UnitParameterUtil.isReadAllowed(param, permissionLevel) && !writeAllowed) {
                continue;
            }

            addToParameterTable(param, rowIndex, writeAllowed);
            rowIndex++;
        }

        // When nothing is shown, rowIndex is 0 and an empty label pair fills row 0, so the width
        // call below always has a cell at (0, 0).
        if (parameters.isEmpty() || rowIndex == 0) {
            parameterTable.setWidget(rowIndex, COL_INDEX_PARAM_LABEL, new Label());
            parameterTable.setWidget(rowIndex, COL_INDEX_PARAM_VALUE, new Label());
        }

        // Sets the width of the label column through its first cell.
        parameterTable.getCellFormatter().setWidth(0, 0, "140px");
    }

    protected void addToParameterTable(UnitParameterUI param, Integer rowIndex, boolean writeAllowed) {
        Label paramName = new Label(param.getLabel());

        paramName.getElement().setAttribute("style", "font-size: 10px; font-weight: bold;");
        paramName.setTitle(param.getDescription());
        parameterTable.setWidget(rowIndex, COL_INDEX_PARAM_LABEL, paramName);
        // The empty Label is a placeholder. setParameterWidget replaces it, except for types it
        // does not handle or fetches that never deliver, where it stays.
        parameterTable.setWidget(rowIndex, COL_INDEX_PARAM_VALUE, new Label());

        setParameterWidget(rowIndex, param, writeAllowed);

        final String WHITE_SMOKE = "whitesmoke";
        // Parameter rows have no header, so the first visible parameter (row 0) is shaded.
        if (rowIndex % 2 == 0) {
            parameterTable.getCellFormatter().getElement(rowIndex, COL_INDEX_PARAM_LABEL).getStyle().setBackgroundColor(WHITE_SMOKE);
            parameterTable.getCellFormatter().getElement(rowIndex, COL_INDEX_PARAM_VALUE).getStyle().setBackgroundColor(WHITE_SMOKE);
        }
    }

    protected int getUnitIdentifierRows() {
        return identiferTable.getRowCount();
    }

    /**
     * Row 1, column 1 is the name box of the first identifier row, because row 0 is the header.
     * The text is only set when that cell holds a TextBox.
     */
    protected void changeFirstIdentifierTableColumnName(String name) {

        int identifierNameRow = 1;
        int identifierNameColumn = 1;

        Widget widget = identiferTable.getTable().getWidget(identifierNameRow, identifierNameColumn);

        if (widget instanceof TextBox) {
            ((TextBox) widget).setText(name);
        }
    }

    /**
     * rowIndex is ignored; UnitIdentifierTable.addRow always appends after the last row.
     */
    protected void addToUnitIdentiferTable(UnitIdentifierUI identifier, Integer rowIndex) {
        identiferTable.addRow(identifier);
    }

    protected void shrinkIdentifierTable(int size) {
        identiferTable.shrinkTable(size);
    }

    protected void addIdentifiersToTable(List<UnitIdentifierUI> unitIdentifiers) {
        int rowIndex = getUnitIdentifierRows();
        for (UnitIdentifierUI unitIdentifierItem : unitIdentifiers) {
            addToUnitIdentiferTable(unitIdentifierItem, rowIndex);
            rowIndex++;
        }
    }

    /**
     * With write access, text-like types get a StringParameterWidget. Fetched lists become a
     * generic list widget for services, queues, surface applications, work profiles and ticket
     * templates, and a unit selector tied to a unit type for the point and controller types.
     * Read-only parameters instead show labels of their selected values.
     */
    protected void setParameterWidget(int rowIndex, UnitParameterUI param, boolean writeAllowed) {
        UnitParameterType parameterType = param.getParameterType();

        if (writeAllowed) {
            switch (parameterType) {
                case IdCode:
                case SubIdCode:
                case String:
                case Integer:
                case Double:
                case UnitId:
                    parameterTable.setWidget(rowIndex, COL_INDEX_PARAM_VALUE, new StringParameterWidget(param));
                    break;
                case Boolean:
                    parameterTable.setWidget(rowIndex, COL_INDEX_PARAM_VALUE, new CheckboxParameterWidget(param, writeAllowed));
                    break;
                case Options:
                    parameterTable.setWidget(rowIndex, COL_INDEX_PARAM_VALUE, new OptionsParameterWidget(param, language));
                    break;
                case Service:
                    // Fetch-backed cells fill in asynchronously, so the row keeps its placeholder
                    // until the subclass invokes the callback.
                    getServices(param, createSelectItemPopulatorCallback(rowIndex, param, false));
                    break;
                case Queue:
                    getQueues(createSelectItemPopulatorCallback(rowIndex, param, false));
                    break;
                case ServicePoint:
                    // writeAllowed is always true in this branch, so the unit selector builds an
                    // editable ListBox and subscribes to unit events.
                    getServicePoints(param, createUnitPopulatorCallback(rowIndex, param, writeAllowed, UTT_SERVICE_POINT));
                    break;
                case ServicePointIdentifier:
                    getServicePointIdentifiers(param, createUnitIdentifierPopulatorCallback(rowIndex, param, writeAllowed, UTT_SERVICE_POINT_IDENTIFIERS));
                    break;
                case PresentationPoint:
                    getPresentationPoints(param, createUnitPopulatorCallback(rowIndex, param, writeAllowed, UTT_DISPLAY_POINT));
                    break;
                case EntryPoint:
                    getEntryPoints(param, createUnitPopulatorCallback(rowIndex, param, writeAllowed, UTT_ENTRY_POINT));
                    break;
                case SurfaceApplication:
                    getSurfaceApplications(param, createSelectItemPopulatorCallback(rowIndex, param, false));
                    break;
                case DeviceController:
                    getDeviceControllers(param, createUnitPopulatorCallback(rowIndex, param, writeAllowed, UTT_DEVICE_CONTROLLER));
                    break;
                case WorkProfile:
                    getWorkProfiles(param, createSelectItemPopulatorCallback(rowIndex, param, false));
                    break;
                case TicketTemplate:
                    getTicketTemplates(param, createSelectItemPopulatorCallback(rowIndex, param, false));
                    break;
                // Any other type keeps the empty placeholder label.
                default:
                    break;
            }
        } else {
            switch (parameterType) {
                case Boolean:
                    parameterTable.setWidget(rowIndex, COL_INDEX_PARAM_VALUE, new CheckboxParameterWidget(param, writeAllowed));
                    break;
                case Options: 
                    Label optionValueLabel = new Label(UnitParameterUtil.getSelectedOptionValue(param));
                    optionValueLabel.setTitle(param.getDescription());
                    parameterTable.setWidget(rowIndex, COL_INDEX_PARAM_VALUE, optionValueLabel);
                    break;
                case Service:
                    getServices(param, createSelectItemPopulatorCallback(rowIndex, param, true));
                    break;
                case Queue:
                    getQueues(createSelectItemPopulatorCallback(rowIndex, param, true));
                    break;
                case ServicePoint:
                    // Read-only unit types use the generic callback, which renders selected labels
                    // and does not listen for unit events.
                    getServicePoints(param, createSelectItemPopulatorCallback(rowIndex, param, true));
                    break;
                case PresentationPoint:
                    getPresentationPoints(param, createSelectItemPopulatorCallback(rowIndex, param, true));
                    break;
                case EntryPoint:
                    getEntryPoints(param, createSelectItemPopulatorCallback(rowIndex, param, true));
                    break;
                case SurfaceApplication:
                    getSurfaceApplications(param, createSelectItemPopulatorCallback(rowIndex, param, true));
                    break;
                case DeviceController:
                    getDeviceControllers(param, createSelectItemPopulatorCallback(rowIndex, param, true));
                    break;
                case WorkProfile:
                    getWorkProfiles(param, createSelectItemPopulatorCallback(rowIndex, param, true));
                    break;
                case TicketTemplate:
                    getTicketTemplates(param, createSelectItemPopulatorCallback(rowIndex, param, true));
                    break;
                // The text-like types, ServicePointIdentifier and any others fall through here and
                // show the raw stored value.
                default:
                    Label valueLabel = new Label(param.getValue());
                    valueLabel.setTitle(param.getDescription());
                    parameterTable.setWidget(rowIndex, COL_INDEX_PARAM_VALUE, valueLabel);
                    break;
            }
        }
    }

    /**
     * Each fetcher must hand its list to the callback. The table cell only changes when onSuccess
     * runs.
     */
    protected abstract void getServices(UnitParameterUI parameter, AsyncCallback<List<SelectItemUI>> callback);

    protected abstract void getQueues(AsyncCallback<List<SelectItemUI>> callback);

    protected abstract void getServicePoints(UnitParameterUI parameter, AsyncCallback<List<SelectItemUI>> callback);

    protected abstract void getPresentationPoints(UnitParameterUI parameter, AsyncCallback<List<SelectItemUI>> callback);

    protected abstract void getEntryPoints(UnitParameterUI parameter, AsyncCallback<List<SelectItemUI>> callback);

    protected abstract void getSurfaceApplications(UnitParameterUI parameter, AsyncCallback<List<SelectItemUI>> callback);

    protected abstract void getDeviceControllers(UnitParameterUI parameter, AsyncCallback<List<SelectItemUI>> callback);

    protected abstract void getWorkProfiles(UnitParameterUI parameter, AsyncCallback<List<SelectItemUI>> callback);

    protected abstract void getTicketTemplates(UnitParameterUI parameter, AsyncCallback<List<SelectItemUI>> callback);

    protected abstract void getServicePointIdentifiers(UnitParameterUI parameter, AsyncCallback<List<SelectItemUI>> callback);

    /**
     * The callback chooses the value cell from readOnly and the list: editable with items gives a
     * ListParameterWidget, editable and empty gives a "none available" label, and read-only gives
     * the labels of the selected values. For a multi-select value "3,7" with items 3→"A" and
     * 7→"B", the read-only cell shows "A,B".
     */
    private AsyncCallback<List<SelectItemUI>> createSelectItemPopulatorCallback(final int rowIndex, final UnitParameterUI param, final boolean readOnly) {
        return new AsyncCallback<List<SelectItemUI>>() {

            @Override
            public void onSuccess(List<SelectItemUI> list) {
                if (!readOnly && list.size() > 0) {
                    parameterTable.setWidget(rowIndex, COL_INDEX_PARAM_VALUE, new ListParameterWidget(param, list, language));
                } else if (!readOnly && list.size()  == 0) {
                    Label valueLabel = new Label(language.get("label.noneAvailable"));
                    valueLabel.setTitle(param.getDescription());
                    parameterTable.setWidget(rowIndex, COL_INDEX_PARAM_VALUE, valueLabel);     
                } else {
                    Label valueLabel = new Label(UnitParameterUtil.getSelectedSelectItemUIValues(param, list));
                    valueLabel.setTitle(param.getDescription());
                    parameterTable.setWidget(rowIndex, COL_INDEX_PARAM_VALUE, valueLabel);
                }
            }

            // On failure the cell keeps the empty placeholder label.
            @Override
            public void onFailure(Throwable caught) {
            }
        };
    }

    private CommonAsyncCallback<List<SelectItemUI>> createUnitPopulatorCallback(final int rowIndex, final UnitParameterUI param, final boolean writeAllowed, final String unitType) {
        return new CommonAsyncCallback<List<SelectItemUI>>() {

            @Override
            public void onError(Throwable caught) {
                // Fail silent
            }

            @Override
            public void onSuccess(List<SelectItemUI> result) {
                SelectParameterWidget unitSelector = new UnitSelectParameterWidget(param, eventBus, result, writeAllowed, unitType);
                parameterTable.setWidget(rowIndex, COL_INDEX_PARAM_VALUE, unitSelector.asWidget());
            }
        };
    }

    private CommonAsyncCallback<List<SelectItemUI>> createUnitIdentifierPopulatorCallback(final int rowIndex, final UnitParameterUI param, final boolean writeAllowed, final String unitType) {
        return new CommonAsyncCallback<List<SelectItemUI>>() {

            @Override
            public void onError(Throwable caught) {
                // Fail silent
            }

            @Override
            public void onSuccess(List<SelectItemUI> result) {
                // Same as the unit callback, but builds an identifier selector for service-point
                // identifiers.
                SelectParameterWidget unitSelector = new UnitIdentifierSelectParameterWidget(param, eventBus, result, writeAllowed, unitType);
                parameterTable.setWidget(rowIndex, COL_INDEX_PARAM_VALUE, unitSelector.asWidget());
            }
        };
    }
}
