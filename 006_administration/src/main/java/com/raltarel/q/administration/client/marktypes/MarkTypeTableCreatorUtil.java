/*
 * Adds the mark-type columns to a CellTable in a fixed order: name, description, use code,
 * visible, number of marks, and a delete icon. Only name and description are sortable; their
 * comparators go into the shared ListHandler, which sorts the data provider's list when a header
 * is clicked. The view treats the last column as the delete column when it handles clicks, so any
 * new column must be added before createDeleteColumn.
 */
package com.raltarel.q.administration.client.marktypes;

import com.google.gwt.cell.client.ImageResourceCell;
import com.google.gwt.cell.client.TextCell;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent.ListHandler;
import com.raltarel.q.administration.shared.domain.MarkTypeUI;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.GlobalClientBundle;

import java.util.Comparator;

public class MarkTypeTableCreatorUtil {

	/**
	 * Labels come from language keys, and the same yes and no texts are reused for both boolean
	 * columns.
	 */
	public void initTable(CellTable<MarkTypeUI> table, ListHandler<MarkTypeUI> listHandler, QLanguage language) {
		createNameColumn(table, listHandler, language.get("label.name"));
		createDescriptionColumn(table, listHandler, language.get("label.description"));
		createUseCodeColumn(table, listHandler, language.get("label.marks.useCode"), language.get("label.yes"),
				language.get("label.no"));
		createVisibleColumn(table, listHandler, language.get("label.marks.visible"), language.get("label.yes"),
				language.get("label.no"));
		createNumberOfMarksColumn(table, listHandler, language.get("label.marks.numberOfMarks"));
		// Must stay the last call; the view's click handler compares the clicked column with the
		// last index to decide between editing and deleting.
		createDeleteColumn(table, listHandler);
	}

	void createNameColumn(CellTable<MarkTypeUI> table, ListHandler<MarkTypeUI> listHandler, String columnLabel) {
		Column<MarkTypeUI, String> nameColumn = new Column<MarkTypeUI, String>(new TextCell()) {

			@Override
			public String getValue(MarkTypeUI markType) {
				return markType.getName();
			}

		};

		table.addColumn(nameColumn, columnLabel);

		// Sorting needs both this flag and the comparator registered below; the boolean and count
		// columns have neither, so their headers do not sort.
		nameColumn.setSortable(true);
		listHandler.setComparator(nameColumn, new Comparator<MarkTypeUI>() {

			@Override
			public int compare(MarkTypeUI type1, MarkTypeUI type2) {
				// String.compareTo orders by UTF-16 code units, so case matters: "Zeta" sorts
				// before "alpha" because 'Z' (90) is less than 'a' (97).
				return type1.getName().compareTo(type2.getName());
			}

		});
		// Pushing only records name as the primary sort column; it fires no sort event, so rows
		// keep their received order until a header is clicked.
		table.getColumnSortList().push(nameColumn);
	}

	void createDescriptionColumn(CellTable<MarkTypeUI> table, ListHandler<MarkTypeUI> listHandler, String columnLabel) {
		Column<MarkTypeUI, String> descriptionColumn = new Column<MarkTypeUI, String>(new TextCell()) {

			@Override
			public String getValue(MarkTypeUI markType) {
				return markType.getDescription();
			}

		};

		table.addColumn(descriptionColumn, columnLabel);
		descriptionColumn.setSortable(true);
		listHandler.setComparator(descriptionColumn, new Comparator<MarkTypeUI>() {

			@Override
			public int compare(MarkTypeUI type1, MarkTypeUI type2) {
				// Same case-sensitive ordering as the name column, applied to descriptions.
				return type1.getDescription().compareTo(type2.getDescription());
			}

		});
	}

	void createUseCodeColumn(CellTable<MarkTypeUI> table, ListHandler<MarkTypeUI> listHandler, String columnLabel,
			String yesLabel, String noLabel) {
		Column<MarkTypeUI, String> useCodeColumn = new Column<MarkTypeUI, String>(new TextCell()) {

			@Override
			public String getValue(MarkTypeUI markType) {
				// Maps the flag to the localized yes or no text captured when the column was
				// created, so changing the language needs the table rebuilt.
				boolean useCode = markType.isUseCode();
				if (useCode) {
					return yesLabel;
				}
				return noLabel;
			}

		};

		table.addColumn(useCodeColumn, columnLabel);
	}
	
	void createVisibleColumn(CellTable<MarkTypeUI> table, ListHandler<MarkTypeUI> listHandler, String columnLabel, String yesLabel, String noLabel) {
		Column<MarkTypeUI, String> visibleColumn = new Column<MarkTypeUI, String>(new TextCell()) {

			@Override
			public String getValue(MarkTypeUI markType) {
				// Same yes/no mapping as the use code column, driven by the visible flag.
				boolean visible = markType.isVisible();
				if (visible) {
					return yesLabel;
				}
				return noLabel;
			}

		};

		table.addColumn(visibleColumn, columnLabel);
	}
	
	void createNumberOfMarksColumn(CellTable<MarkTypeUI> table, ListHandler<MarkTypeUI> listHandler, String columnLabel) {
		Column<MarkTypeUI, String> numberOfMarksColumn = new Column<MarkTypeUI, String>(new TextCell()) {

			@Override
			public String getValue(MarkTypeUI markType) {				
				// Concatenating with an empty string turns the count into decimal text, for
				// example 3 becomes "3", as the TextCell requires.
				return markType.getNumberOfMarks() + "";
			}

		};

		table.addColumn(numberOfMarksColumn, columnLabel);
	}

	void createDeleteColumn(CellTable<MarkTypeUI> table, ListHandler<MarkTypeUI> listHandler) {
		Column<MarkTypeUI, ImageResource> deleteColumn = new Column<MarkTypeUI, ImageResource>(
				new ImageResourceCell()) {

			@Override
			public ImageResource getValue(MarkTypeUI object) {
				// Outcome mark types cannot be deleted
				if (object.isOutcome()) {
					// The disabled icon only signals the rule; the view's click handler separately
					// skips the delete popup for outcome types.
					return GlobalClientBundle.INSTANCE.deleteDisabled();
				} else {
					return GlobalClientBundle.INSTANCE.deleteUp();
				}
			}
		};

		// Added without a header label, so the column shows only the icon.
		table.addColumn(deleteColumn);
		// Fixed at 20 pixels so the icon column does not take a share of the table's 100% width.
		table.setColumnWidth(deleteColumn, 20, Unit.PX);
	}

}
