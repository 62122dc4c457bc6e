/*
 * Editable, paged table of whitelist URLs, with a delete icon on each row and an add button that
 * appends a new row. Edits go straight into the row objects held by dataProvider, and the
 * toolbar's save button hands that whole live list to presenter.save, which decides what is
 * actually sent. displayWhitelist refills the same list in place, so the table, pager and sort
 * handler stay attached to it.
 */
package com.raltarel.q.administration.client.widgetadmin;

import com.google.gwt.cell.client.FieldUpdater;
import com.google.gwt.cell.client.TextInputCell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.cellview.client.HasKeyboardSelectionPolicy;
import com.google.gwt.user.cellview.client.SimplePager;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.ListDataProvider;
import com.google.gwt.view.client.NoSelectionModel;
import com.raltarel.q.administration.shared.domain.WidgetWhitelistUI;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.GlobalClientBundle;
import com.raltarel.qp.common.client.RootLayoutPresenterFactory;
import com.raltarel.qp.common.client.cell.LocalizedPager;
import com.raltarel.qp.common.client.cell.QImageResourceCell;
import com.raltarel.qp.common.client.layout.StatusMessageView;

import java.util.ArrayList;
import java.util.List;

public class WidgetWhitelistView extends Composite implements WidgetWhitelistPresenter.View {

	private static WidgetWhitelistViewUiBinder uiBinder = GWT.create(WidgetWhitelistViewUiBinder.class);

	interface WidgetWhitelistViewUiBinder extends UiBinder<Widget, WidgetWhitelistView> {
	}

	private WidgetWhitelistPresenter presenter;
	/**
	 * Provided fields are built in the constructor and must exist before createAndBindUi runs.
	 */
	@UiField(provided = true)
	CellTable<WidgetWhitelistUI> cellTable;
	@UiField(provided = true)
	LocalizedPager pager;
	/**
	 * Created in code and placed in the shared root toolbar, not in this view's template.
	 */
	Button cancelButton = new Button();
	Button saveButton = new Button();
	@UiField
	Button addButton;
	private ListDataProvider<WidgetWhitelistUI> dataProvider = new ListDataProvider<WidgetWhitelistUI>();
	private QLanguage language;

	public WidgetWhitelistView(WidgetWhitelistPresenter presenter, QLanguage language) {
		this.language = language;
		this.presenter = presenter;
		cellTable = new CellTable<WidgetWhitelistUI>();
		cellTable.setWidth("100%", true);
		cellTable.setSelectionModel(new NoSelectionModel<WidgetWhitelistUI>());
		cellTable.setKeyboardSelectionPolicy(HasKeyboardSelectionPolicy.KeyboardSelectionPolicy.DISABLED);
		dataProvider.setList(new ArrayList<WidgetWhitelistUI>());
		dataProvider.addDataDisplay(cellTable);
		// Created after setList so it wraps the same list the table displays.
		ColumnSortEvent.ListHandler<WidgetWhitelistUI> sortHandler = new ColumnSortEvent.ListHandler<WidgetWhitelistUI>(dataProvider.getList());
		cellTable.addColumnSortHandler(sortHandler);
		initTableColumns(sortHandler);

		SimplePager.Resources pagerResources = GWT.create(SimplePager.Resources.class);
		pager = new LocalizedPager(SimplePager.TextLocation.CENTER, pagerResources, false, 0, true);
		pager.setLanguage(language);
		pager.setDisplay(cellTable);

		initWidget(uiBinder.createAndBindUi(this));

		saveButton.setText(language.get("label.save"));
		saveButton.setStyleName("btn");
		saveButton.addClickHandler(new com.google.gwt.event.dom.client.ClickHandler() {
			public void onClick(com.google.gwt.event.dom.client.ClickEvent event) {
				// Passes the live list, blank rows included; no filtering happens in this view.
				presenter.save(dataProvider.getList());
			}
		});

		cancelButton.setText(language.get("label.cancel"));
		cancelButton.setStyleName("btn");
		cancelButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				presenter.cancel();
			}
		});
		
		// Only the label is set here; the click is wired through the @UiHandler method onAddClick.
		addButton.setText(language.get("label.add"));

		RootLayoutPresenterFactory.getPresenter().createToolbar(language.get("label.widget.whitelist"), saveButton, cancelButton);
	}

	private void initTableColumns(ColumnSortEvent.ListHandler<WidgetWhitelistUI> sortHandler) {
		Column<WidgetWhitelistUI, String> whitelistEntryColumn = new Column<WidgetWhitelistUI, String>(
				new TextInputCell()) {
			@Override
			public String getValue(WidgetWhitelistUI object) {
				return object.getWhitelistUrl();
			}
		};
		whitelistEntryColumn.setFieldUpdater(new FieldUpdater<WidgetWhitelistUI, String>() {
			
			@Override
			public void update(int index, WidgetWhitelistUI object, String value) {
				if (value == null || !(value.startsWith("http://") || value.startsWith("https://"))) {
					RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get("error.widget.whitelist.entry.invalid", value), StatusMessageView.Status.ERROR);
				} else {					
					object.setWhitelistUrl(value);
				}
			}
		});
		whitelistEntryColumn.setSortable(true);
		cellTable.addColumn(whitelistEntryColumn, language.get("label.whitelist.entry"));
		cellTable.setColumnWidth(whitelistEntryColumn, 300, Style.Unit.PX);

		Column<WidgetWhitelistUI, ImageResource> deleteColumn = new Column<WidgetWhitelistUI, ImageResource>(
				new QImageResourceCell()) {
			@Override
			public ImageResource getValue(WidgetWhitelistUI object) {
				// Every row shows the same delete icon; the value exists only so the cell can
				// render a clickable image.
				return GlobalClientBundle.INSTANCE.deleteUp();
			}
		};
		cellTable.addColumn(deleteColumn, language.get("label.delete"));
		cellTable.setColumnWidth(deleteColumn, 60, Style.Unit.PX);
		deleteColumn.setSortable(false);
		deleteColumn.setFieldUpdater(new FieldUpdater<WidgetWhitelistUI, ImageResource>() {
			@Override
			public void update(int index, WidgetWhitelistUI object, ImageResource value) {
				// Removes the row at the index the table passes, which is its position in the full
				// list, so deletion works on any page. The server sees the removal only when save
				// is pressed.
				dataProvider.getList().remove(index);
			}
		});
	}
	
	@Override
	public void displayErrorMessage(Throwable x) {
		// Errors go to the shared status bar rather than to a browser alert.
		RootLayoutPresenterFactory.getPresenter().showStatusMessage(x.getMessage(), StatusMessageView.Status.ERROR);
	}

	@Override
	public void displayWhitelist(List<WidgetWhitelistUI> whitelist) {
		// Clearing and refilling in place discards any unsaved edits and added rows and shows the
		// loaded list instead.
		dataProvider.getList().clear();
		dataProvider.getList().addAll(whitelist);
	}

	@UiHandler("addButton")
	void onAddClick(ClickEvent e) {
		// Appends the new row at the end of the list, so with several pages it may not appear on
		// the page currently shown.
		dataProvider.getList().add(new WidgetWhitelistUI());
	}
	
}
