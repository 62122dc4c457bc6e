/*
 * Builds the mark-type screen from UiBinder around a provided CellTable, plus one shared edit
 * dialog used both to create and to edit. The fields markType and createNew record which row is
 * open and whether it is new; the dialog's save button validates the form and sends the result to
 * the presenter with that flag. The presenter then calls renderTable, which refills the list in
 * place and hides the dialog. A click on the last column opens a delete confirmation unless the
 * row is an outcome type; a click on any other column opens the row in the dialog.
 */
package com.raltarel.q.administration.client.marktypes;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.cellview.client.HasKeyboardSelectionPolicy;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.CellPreviewEvent;
import com.google.gwt.view.client.ListDataProvider;
import com.google.gwt.view.client.NoSelectionModel;
import com.google.gwt.view.client.Range;
import com.google.gwt.view.client.RowCountChangeEvent;
import com.raltarel.q.administration.client.marktypes.widget.MarkTypeEditForm;
import com.raltarel.q.administration.shared.domain.MarkTypeUI;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.RootLayoutPresenterFactory;
import com.raltarel.qp.common.client.delete.ConfirmCallback;
import com.raltarel.qp.common.client.delete.ConfirmDeletePopup;
import com.raltarel.qp.common.client.dialogbox.DialogBoxClosable;

import java.util.ArrayList;
import java.util.List;

public class MarkTypeView extends Composite implements MarkTypePresenter.View {

	private static MarkTypeViewUiBinder uiBinder = GWT.create(MarkTypeViewUiBinder.class);
	interface MarkTypeViewUiBinder extends UiBinder<Widget, MarkTypeView> {
	}
	
	private MarkTypePresenter presenter;
	
	/**
	 * provided=true makes the binder use this field as it stands, so it must be assigned before
	 * createAndBindUi runs; this is why initTable comes first in the constructor.
	 */
	@UiField(provided=true)
	CellTable<MarkTypeUI> table;
	
	/**
	 * The one list behind the table; the sort handler keeps a reference to it, so it is changed in
	 * place and never replaced after initTable.
	 */
	ListDataProvider<MarkTypeUI> dataProvider = new ListDataProvider<MarkTypeUI>();
	
	DialogBoxClosable dialog;
	MarkTypeEditForm dialogContent;
	MarkTypeUI markType = new MarkTypeUI();
	/**
	 * True after the create button, false after a row click; it is passed as is to saveMarkType
	 * when the dialog is saved.
	 */
	boolean createNew;

	public MarkTypeView(MarkTypePresenter presenter, QLanguage language) {
		this.presenter = presenter;
		initTable(language);
		// The listener and dialog only need the table and language, but both must exist before the
		// binder wraps the widget and before the first click.
		initTableListener(language);
		initDialog(language);
		initWidget(uiBinder.createAndBindUi(this));
		
		Button createButton = new Button(language.get("label.marks.create"));
        createButton.addClickHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                // A fresh object keeps create from reusing the last row that was opened for
                // editing.
                markType = new MarkTypeUI();
                createNew = true;
                dialogContent.updateForm(markType);
                dialog.center();
            }
        });
		
		// The create button goes into the root layout's toolbar, not into this widget's own
		// markup.
		RootLayoutPresenterFactory.getPresenter().createToolbar(
				language.get("module.markTypes"), 
				new Widget[] {createButton});
	}

    void initTable(QLanguage language) {
		// Initiate table
		table = new CellTable<MarkTypeUI>();
		// Rows are never kept selected; all row interaction goes through the cell preview handler
		// instead.
		table.setSelectionModel(new NoSelectionModel<MarkTypeUI>());
		table.setKeyboardSelectionPolicy(HasKeyboardSelectionPolicy.KeyboardSelectionPolicy.DISABLED);
		table.setWidth("100%");
		
		// Remove paging
		removePagingInTable();
	
		// Initiate dataprovider which handles the table model
		dataProvider.setList(new ArrayList<MarkTypeUI>());
		dataProvider.addDataDisplay(table);
		
		// Sorting
        final ColumnSortEvent.ListHandler<MarkTypeUI> listHandler = new ColumnSortEvent.ListHandler<MarkTypeUI>(dataProvider.getList());
		table.addColumnSortHandler(listHandler);
		
		MarkTypeTableCreatorUtil tableCreator = new MarkTypeTableCreatorUtil();
		tableCreator.initTable(table, listHandler, language);
	}
	
	private void removePagingInTable() {
		table.addRowCountChangeHandler(new RowCountChangeEvent.Handler() {
			@Override
			public void onRowCountChange(RowCountChangeEvent event) {
				// Sets the visible range to every row, for example Range(0, 35) for 35 rows, so
				// the table never pages and a row index always matches its list position.
				table.setVisibleRange(new Range(0, event.getNewRowCount()));
			}
		});
	}
	
	void initTableListener(final QLanguage language) {
		table.addCellPreviewHandler(new CellPreviewEvent.Handler<MarkTypeUI>() {

			@Override
			public void onCellPreview(CellPreviewEvent<MarkTypeUI> event) {
				// Only clicks act; other preview events such as mouse moves and key presses pass
				// through.
				if ("click".equals(event.getNativeEvent().getType())) {
					// The event index addresses the provider's list directly; this holds because
					// all rows are visible from 0 and sorting reorders the list itself.
					final MarkTypeUI clickedMarkType = dataProvider.getList().get(event.getIndex());
					int indexOfLastColumn = table.getColumnCount() - 1;

					// With six columns the last index is 5, so a click in columns 0 to 4 opens the
					// editor.
					if (event.getColumn() != indexOfLastColumn) {
						// Edits go to the row's own object, so the table shows the changes before
						// they are saved.
						markType = clickedMarkType;
						createNew = false;
						dialogContent.updateForm(clickedMarkType);
						dialog.center();
					} else if (!clickedMarkType.isOutcome()) {
						ConfirmCallback callback = new ConfirmCallback() {							
							@Override public void doDelete() {
								presenter.deleteMarkType(clickedMarkType.getId());
							}
						};
						
						// Anchors the confirmation popup at the clicked element so it appears next
						// to the icon.
						Element cellElement = Element.as(event.getNativeEvent().getEventTarget());
						String deleteText = language.get("label.deleteX", clickedMarkType.getName());
						new ConfirmDeletePopup(cellElement, callback, clickedMarkType.getId(), deleteText, language);
					}
				}
			}
		});
	}

	void initDialog(final QLanguage language) {
		dialogContent = new MarkTypeEditForm(language, markType);		
		dialog = new DialogBoxClosable(language, language.get("label.marks.create"), dialogContent);
		// Sends form validation messages to the dialog's error area.
		dialogContent.setValidationErrorWidget(dialog.getValidationErrors());
		
		dialog.addOkButton(language.get("label.save"), new ClickHandler() {
			@Override public void onClick(ClickEvent event) {
				MarkTypeUI updatedMarkType = dialogContent.updateValues();
				// When validation fails nothing is sent and the dialog stays open for correction.
				if (dialogContent.validate(updatedMarkType)) {
					presenter.saveMarkType(updatedMarkType, createNew);
				}
			}
		});
	}
	
	boolean validate(MarkTypeUI markType) {
		// Trimming makes a name of only spaces, such as "  ", count as empty.
		if (markType.getName().trim().isEmpty()) {
			return false;
		}
		return true;
	}

	@Override
	public void renderTable(List<MarkTypeUI> markTypes) {
		if (dialog != null) {
			dialog.hide();
		}
		// The list is refilled in place, so the table shows the rows in server order until a
		// header is clicked again.
		dataProvider.getList().clear();
		dataProvider.getList().addAll(markTypes);
	}
}
