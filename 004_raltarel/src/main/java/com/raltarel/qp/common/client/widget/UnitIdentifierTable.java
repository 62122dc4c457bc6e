/*
 * Shows unit identifiers in a GWT FlexTable. Row 0 is a header with name and logic-id labels in
 * columns 1 and 2. Each added identifier takes the next free row, holding the label, name box and
 * logic-id box that UnitIdentifierRow builds. The constructor writes the header before any row can
 * be added, so data rows start at 1. shrinkTable counts that header when it trims rows.
 */
package com.raltarel.qp.common.client.widget;

import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.Label;
import com.google.web.bindery.event.shared.EventBus;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.domain.UnitIdentifierUI;

public class UnitIdentifierTable {

    private Label column2Label;
    private Label column3Label;

    private FlexTable table;
    private QLanguage language;
    private EventBus eventBus;

    public UnitIdentifierTable(FlexTable table, QLanguage language, EventBus eventBus) {
        super();
        this.table = table;
        this.language = language;
        this.eventBus = eventBus;
        setupHeader();
        applyStyling();
    }

    private void applyStyling() {
        table.getElement().addClassName("branch-identifier");
    }

    public void addRow(UnitIdentifierUI unitIdentiferUI) {
        // Rows are appended after the last existing row. The header takes row 0, so the first
        // identifier lands in row 1 and is not shaded, while the second lands in row 2 and is
        // shaded.
        int targetRow = table.getRowCount();

        //Add label
        UnitIdentifierRow unitIdentifier = new UnitIdentifierRow(unitIdentiferUI, eventBus);
        table.setWidget(targetRow, 0, unitIdentifier.getLabel());
        table.setWidget(targetRow, 1, unitIdentifier.getNameBox());
        table.setWidget(targetRow, 2, unitIdentifier.getLogicIdBox());

        if (isIdentifierRowZebra(targetRow)) {
            applyZebra(table, targetRow);
        }
    }

    private boolean isIdentifierRowZebra(int identifierTableRowIndex) {
        return identifierTableRowIndex % 2 == 0;
    }

    private void applyZebra(FlexTable table, int rowIndex) {
        final String WHITE_SMOKE = "whitesmoke";

        // Only columns 0 and 1 get the background; the logic-id column 2 keeps its default colour.
        table.getCellFormatter().getElement(rowIndex, 0).getStyle().setBackgroundColor(WHITE_SMOKE);
        table.getCellFormatter().getElement(rowIndex, 1).getStyle().setBackgroundColor(WHITE_SMOKE);

    }

    public void shrinkTable(int size) {

        // size counts identifier rows only, so one is added for the header. With 5 rows (header
        // plus 4) and size 2, the loop removes rows 4 and 3 and leaves 3. Size 0 keeps just the
        // header, and a size at or above the current count removes nothing.
        int sizeWithHeaders = size + 1;

        // Removing from the bottom up keeps the indices of rows still to be removed unchanged.
        for (int i = table.getRowCount() - 1; i >= sizeWithHeaders; i--) {
            table.removeRow(i);
        }
    }

    public FlexTable getTable() {
        return table;
    }

    private void setupHeader() {
        // The labels must exist before they are placed, so setupLabels runs first. Header column 0
        // gets no widget, only its style.
        setupLabels();
        table.setWidget(0, 1, column2Label);
        table.setWidget(0, 2, column3Label);
        applyRowStyling(0);
    }

    private void applyRowStyling(int row) {
        table.getCellFormatter().setStyleName(row, 0, "col1");
        table.getCellFormatter().setStyleName(row, 1, "col2");
        table.getCellFormatter().setStyleName(row, 2, "col3");
    }

    private void setupLabels() {
        column2Label = new Label();
        column3Label = new Label();
        column2Label.setText(language.get("label.name"));
        column2Label.setTitle(language.get("label.nameOfUnitIdentifier"));
        column3Label.setText(language.get("label.logicId"));
        column3Label.setTitle(language.get("label.logicIdOfUnitIdentifier"));
    }

    public int getRowCount() {
        return table.getRowCount();
    }
}
