/*
 * Extends FlexTable with one call that appends a row of widgets.
 */
package com.raltarel.q.common.gwt.component;

import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.Widget;

/**
 * A table whose rows are filled one at a time, one widget per cell.
 */
public class QTableCellPanel extends FlexTable {

  public void addRowContent(Widget[] widgets) {
    // The row count is the next free index: with rows 0 to 2 present, the widgets fill row 3. An
    // empty array adds nothing.
    int row = getRowCount();
    for (int column = 0; column < widgets.length; column++) {
      setWidget(row, column, widgets[column]);
    }
  }
}
