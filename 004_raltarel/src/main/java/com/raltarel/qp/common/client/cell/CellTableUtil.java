/*
 * Builds GWT cell tables backed by a ListDataProvider and turns row clicks into select or delete
 * callbacks on a CellActionListener. createTable wires the click handling. Columns are then added
 * with createColumn and createDeleteColumn, and rows are changed through displayData, addRow,
 * updateRow and deleteRow. Those methods also set the hover title of each row's delete cell.
 * addRow and updateRow throttle re-sorting with a timer held by the instance, so every table one
 * instance serves shares one throttle window.
 */
package com.raltarel.qp.common.client.cell;

import com.google.gwt.cell.client.CheckboxCell;
import com.google.gwt.cell.client.ImageResourceCell;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.cellview.client.HasKeyboardSelectionPolicy;
import com.google.gwt.user.client.Timer;
import com.google.gwt.view.client.CellPreviewEvent;
import com.google.gwt.view.client.ListDataProvider;
import com.google.gwt.view.client.NoSelectionModel;
import com.raltarel.qp.common.client.GlobalClientBundle;
import com.raltarel.qp.common.shared.domain.IsDeletableUI;

import java.util.ArrayList;
import java.util.List;

public class CellTableUtil<T extends IsDeletableUI> {

	/**
	 * Non-null while a ten-second sort window is open; the timer clears it once a window ends with
	 * no new request.
	 */
	private Timer sortingTimer = null;
	/**
	 * Set by sort requests that arrive inside an open window, so the timer fires one catch-up sort
	 * when the window ends.
	 */
	private boolean sortRequested = false;
	
	public CellTable<T> createTable(ListDataProvider<T> dataProvider, 
			final CellActionListener<T> cellActionListener) {
		// With selection and keyboard selection off, the click callbacks wired in initListeners
		// are the only row reactions.
		CellTable<T> table = new CellTable<T>();

		// Selection disabled
		table.setSelectionModel(new NoSelectionModel());
		table.setKeyboardSelectionPolicy(HasKeyboardSelectionPolicy.KeyboardSelectionPolicy.DISABLED);
		table.setWidth("100%");
		
		initListeners(table, dataProvider, cellActionListener);
		
		return table;
	}

	/**
	 * Replaces the provider's list with a fresh empty one, dropping any rows it held, before
	 * attaching the table as its display.
	 */
	void initListeners(final CellTable<T> table, ListDataProvider<T> dataProvider,
			final CellActionListener<T> cellActionListener) {
		// Init data
		List<T> data = new ArrayList<T>();
		dataProvider.setList(data);
		dataProvider.addDataDisplay(table);

		// Add row events
		table.addCellPreviewHandler(new CellPreviewEvent.Handler<T>() {
			public void onCellPreview(CellPreviewEvent<T> event) {
				if ("click".equals(event.getNativeEvent().getType())) {
					int visibleIndex = event.getIndex();
					T visibleT = table.getVisibleItems().get(visibleIndex);

					// The last column holds the delete icon
					int indexOfLastColumn = table.getColumnCount() - 1;
					// A click in a checkbox column is left to the checkbox and raises no select
					// callback.
					boolean isCheckboxColumn = table.getColumn(event
							.getColumn()).getCell() instanceof CheckboxCell;
					
					// This relies on the delete column being the last column; a click there on a
					// non-deletable row matches neither branch and does nothing.
					if (event.getColumn() == indexOfLastColumn
							&& visibleT.isDeletable()) {
						// Delete icon clicked
						Element cellElement = Element.as(event
								.getNativeEvent().getEventTarget());
						cellActionListener.onRowDelete(visibleT, cellElement);
					} else if (event.getColumn() != indexOfLastColumn && !isCheckboxColumn) {
						cellActionListener.onRowSelect(visibleT);
					}
				}
			}
		});
	}

	public void createColumn(CellTable<T> table, Column<T, ?> column, String header) {
		table.addColumn(column, header);
	}

	/**
	 * Call this after all other columns, because the click handler treats the last column as the
	 * delete column.
	 */
	public void createDeleteColumn(CellTable<T> table) {
		// Remove button column
		Column<T, ImageResource> deleteButtonColumn = new Column<T, ImageResource>(
				new ImageResourceCell()) {
			@Override
			public ImageResource getValue(T object) {
				if (object.isDeletable()) {
					return GlobalClientBundle.INSTANCE.deleteUp();
				} else {
					return GlobalClientBundle.INSTANCE.deleteDisabled();
				}
			}
		};

		// Add the delete button column.
		table.addColumn(deleteButtonColumn);
		table.setColumnWidth(deleteButtonColumn, 20, Style.Unit.PX);
		deleteButtonColumn.setSortable(false);
	}

	public void displayData(ListDataProvider<T> dataProvider,
			CellTable<T> table, List<T> result, int deleteColumnIndex, String titleOnEnable,
			String titleOnDisabled) {
		dataProvider.getList().addAll(result);
		// flush pushes the new rows to the table at once, so the row elements exist when the loop
		// sets the title of each visible row's delete cell.
		dataProvider.flush();
		for (int i = 0; i < table.getVisibleItemCount(); i++) {
			setDeleteTitle(table, table.getVisibleItem(i), i, deleteColumnIndex, titleOnEnable,
				titleOnDisabled);
		}
	}

	public void addRow(ListDataProvider<T> dataProvider, CellTable<T> table,
			T result, int deleteColumnIndex, String titleOnEnable,
			String titleOnDisabled) {
		dataProvider.getList().add(0, result);
		setDeleteTitle(table, result, 0, deleteColumnIndex, titleOnEnable, titleOnDisabled);
		scheduleSorting(table);
	}
	
	public void updateRow(ListDataProvider<T> dataProvider,
			CellTable<T> table, int rowIndex, T result, int deleteColumnIndex, String titleOnEnable,
			String titleOnDisabled) {
		// rowIndex indexes the provider's list, and setDeleteTitle then uses the same number as a
		// rendered row index.
		dataProvider.getList().set(rowIndex, result);
		setDeleteTitle(table, dataProvider.getList().get(rowIndex), rowIndex, deleteColumnIndex, 
				titleOnEnable, titleOnDisabled);
		scheduleSorting(table);
	}
	
	/**
	 * The first call sorts at once and opens a 10-second window; later calls only set
	 * sortRequested. An add at 0 s sorts at once, updates at 2, 4 and 6 s cause one sort at 10 s
	 * and a new window, and with nothing more by 20 s the timer is cleared.
	 */
	private void scheduleSorting(final CellTable<T> table) {
		if (sortingTimer == null) {
			sortRequested = false;
			ColumnSortEvent.fire(table, table.getColumnSortList());
			sortingTimer = new Timer() {
				@Override
				public void run() {
					if (sortRequested) {
						sortRequested = false;
						ColumnSortEvent.fire(table, table.getColumnSortList());
						sortingTimer.schedule(10000);
					} else {
						sortingTimer = null;
					}
				}
			};
			sortingTimer.schedule(10000);
		}
		else {
			sortRequested = true;
		}
	}

	/**
	 * Both indexes are zero-based, and the row at rowIndex must already be drawn.
	 */
	private void setDeleteTitle(CellTable<T> table, T result, int rowIndex, int deleteColumnIndex, 
			String titleOnEnable, String titleOnDisabled) {
		// Title of the delete cell depends on whether the row can be deleted
		TableCellElement deleteImageCell = table.getRowElement(rowIndex).getCells().getItem(deleteColumnIndex);
		if (result.isDeletable()) {
			deleteImageCell.setTitle(titleOnEnable);
		} else {
			deleteImageCell.setTitle(titleOnDisabled);
		}
	}
	
	public void deleteRow(ListDataProvider<T> dataProvider, int index) {
		// Removing the item from the provider's list is enough; the provider then updates the
		// attached table.
		dataProvider.getList().remove(index);
	};

	public interface CellActionListener<T> {
		void onRowSelect(T object);

		/**
		 * deleteCell is the element the click landed on inside the delete column.
		 */
		void onRowDelete(T object, Element deleteCell);
	}
}
