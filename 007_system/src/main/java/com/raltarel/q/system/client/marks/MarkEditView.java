/*
 * Edits the marks of one mark type in a cell table. displayMarks sets the type, adds or removes
 * the code column to match it, and shows only marks not flagged deleted. Every cell edit writes
 * into the mark and flags the whole type as modified. Add, save and discard go to the presenter
 * from toolbar buttons. Deleting a mark flags it and redraws the table, so the mark leaves the
 * table but stays in the type.
 */
package com.raltarel.q.system.client.marks;

import com.google.gwt.cell.client.FieldUpdater;
import com.google.gwt.cell.client.ImageResourceCell;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.q.system.shared.domain.MarkTypeUI;
import com.raltarel.q.system.shared.domain.MarkUI;
import com.raltarel.qp.common.client.GlobalClientBundle;
import com.raltarel.qp.common.client.RootLayoutPresenterFactory;
import com.raltarel.qp.common.client.layout.StatusMessageView;
import com.raltarel.qp.common.client.validatedtextinput.ValidatedColumn;
import com.raltarel.qp.common.client.validatedtextinput.ValidatedTextInputCell;

/**
 * The marks of one mark type in an editable table: name, code (shown only when the type uses
 * codes) and a delete icon. A deleted mark stays in the type, flagged, until the type is saved.
 */
public class MarkEditView extends Composite implements MarkEditPresenter.View {

	private QLanguage language;
	/**
	 * Type being shown, set by displayMarks; the field updaters change its marks and flag it
	 * modified, so they rely on displayMarks having run.
	 */
	private MarkTypeUI markType;
	private CellTable<MarkUI> markTable = new CellTable<MarkUI>();
	private Label headerLabel = new Label();
	/**
	 * Kept as a field so displayMarks can find, insert or remove it as the shown type's use of
	 * codes changes.
	 */
	private Column<MarkUI, String> codeColumn;

	@SuppressWarnings("unchecked")
	public MarkEditView(final MarkEditPresenter presenter, QLanguage language) {
		this.language = language;
		FlowPanel panel = new FlowPanel();
		panel.add(headerLabel);
		panel.add(markTable);
		initWidget(panel);

		ValidatedColumn<MarkUI, String> nameColumn = new ValidatedColumn<MarkUI, String>(new ValidatedTextInputCell<MarkUI>(),
				presenter.getNameValidator(language), true) {
			@Override
			public String getValue(MarkUI mark) {
				return mark.getName();
			}
		};
		nameColumn.setFieldUpdater(new FieldUpdater<MarkUI, String>() {
			@Override
			public void update(int index, MarkUI mark, String value) {
				mark.setName(value);
				// Any edit flags the whole type as modified, not only the mark.
				markType.setModifiedTo(true);
			}
		});
		markTable.addColumn(nameColumn, language.get("label.name"));

		ValidatedTextInputCell<MarkUI> codeCell = new ValidatedTextInputCell<MarkUI>();
		// Only digits may be typed into the code cell.
		codeCell.setAllowedKeys("^([0-9])+$");
		codeColumn = new ValidatedColumn<MarkUI, String>(codeCell, presenter.getCodeValidator(language), false) {
			@Override
			public String getValue(MarkUI mark) {
				return mark.getCode() == null ? "" : mark.getCode().toString();
			}
		};
		codeColumn.setFieldUpdater(new FieldUpdater<MarkUI, String>() {
			@Override
			public void update(int index, MarkUI mark, String value) {
				try {
					// An empty value clears the code. A value too large for an int, such as
					// 99999999999, throws NumberFormatException and also leaves the code null.
					mark.setCode(value == null || value.isEmpty() ? null : Integer.valueOf(value));
				} catch (NumberFormatException e) {
					mark.setCode(null);
				}
				markType.setModifiedTo(true);
			}
		});

		// Every row shows the same icon; a click on it runs the field updater below.
		Column<MarkUI, ImageResource> deleteColumn = new Column<MarkUI, ImageResource>(new ImageResourceCell()) {
			@Override
			public ImageResource getValue(MarkUI mark) {
				return GlobalClientBundle.INSTANCE.deleteUp();
			}
		};
		deleteColumn.setFieldUpdater(new FieldUpdater<MarkUI, ImageResource>() {
			@Override
			public void update(int index, MarkUI mark, ImageResource value) {
				mark.setDeleted(true);
				markType.setModifiedTo(true);
				// Redrawing drops the mark from the rows, because displayMarks shows only marks
				// not flagged deleted.
				displayMarks(markType);
			}
		});
		markTable.addColumn(deleteColumn, language.get("label.delete"));

		Button addButton = new Button(language.get("label.addMark"));
		addButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				presenter.addMark();
			}
		});
		Button saveButton = new Button(language.get("label.save"));
		saveButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				presenter.save();
			}
		});
		Button discardButton = new Button(language.get("label.discardChanges"));
		discardButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				presenter.discard();
			}
		});
		RootLayoutPresenterFactory.getPresenter().createToolbar(language.get("label.marks"), addButton, saveButton, discardButton);
	}

	@Override
	public void displayMarks(MarkTypeUI currentMarkType) {
		this.markType = currentMarkType;
		headerLabel.setText(currentMarkType.getName());
		// Index is negative when the code column is not in the table.
		int codeIndex = markTable.getColumnIndex(codeColumn);
		// Switching from a type that uses codes to one that does not removes the column, and
		// switching back inserts it again, so it never appears twice.
		if (currentMarkType.getUseCode() && codeIndex < 0) {
			// Index 1 places the code column between name and delete.
			markTable.insertColumn(1, codeColumn, language.get("label.code"));
		} else if (!currentMarkType.getUseCode() && codeIndex >= 0) {
			markTable.removeColumn(codeIndex);
		}
		markTable.setRowData(currentMarkType.getNotDeletedMarks());
	}

	@Override
	public void showError(String errorMessage, String... params) {
		RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get(errorMessage, params), StatusMessageView.Status.ERROR);
	}

	@Override
	public void showSuccess(String msgKey, String... params) {
		RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get(msgKey, params), StatusMessageView.Status.SUCCESS);
	}
}
