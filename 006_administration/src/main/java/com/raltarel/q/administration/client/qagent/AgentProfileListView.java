/*
 * Shows agent profiles in a sortable cell table backed by a ListDataProvider, with a create button
 * in the shared toolbar. Row clicks open a profile and the delete column opens a confirmation
 * popup, both going through the presenter. renderList hands each new snapshot to CellTableUtil,
 * and a ColumnSortEvent.ListHandler sorts the provider's list in place using the comparators set
 * per column.
 */
package com.raltarel.q.administration.client.qagent;

import com.google.gwt.cell.client.TextCell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.ListDataProvider;
import com.raltarel.q.administration.shared.domain.agent.AgentProfileUI;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.RootLayoutPresenterFactory;
import com.raltarel.qp.common.client.cell.CellTableUtil;
import com.raltarel.qp.common.client.delete.ConfirmCallback;
import com.raltarel.qp.common.client.delete.ConfirmDeletePopup;
import com.raltarel.qp.common.shared.domain.ListSnapshotUI;
import com.raltarel.qp.util.ObjectUtils;

import java.util.Comparator;

public class AgentProfileListView extends Composite implements AgentProfileListPresenter.View {
	private static AgentProfileListViewUiBinder uiBinder = GWT
			.create(AgentProfileListViewUiBinder.class);

	private AgentProfileListPresenter presenter;
	private QLanguage language;

	/**
	 * Provided rather than created by the binder, so it must be assigned before createAndBindUi
	 * runs.
	 */
	@UiField(provided=true)
	CellTable<AgentProfileUI> table;
	private ListDataProvider<AgentProfileUI> dataProvider = new ListDataProvider<AgentProfileUI>();
	CellTableUtil<AgentProfileUI> tableUtil;
	
	interface AgentProfileListViewUiBinder extends
			UiBinder<Widget, AgentProfileListView> {
	}

	public AgentProfileListView(QLanguage language, AgentProfileListPresenter presenter) {
		this.language = language;
		this.presenter = presenter;
		
		// Order matters: initTable assigns the provided table that the binder then places in the
		// template.
		initTable();
		initWidget(uiBinder.createAndBindUi(this));
		
		Button createButton = new Button(language.get("label.createProfile"));
		createButton.addClickHandler(new ClickHandler() {
			
			@Override
			public void onClick(ClickEvent event) {
				presenter.navigateToProfile(null);
			}
		});
		
		RootLayoutPresenterFactory.getPresenter().createToolbar(language.get("label.agentProfiles"), createButton);
	}

	void initTable() {
		CellTableUtil.CellActionListener<AgentProfileUI> rowListener = new CellTableUtil.CellActionListener<AgentProfileUI>() {

			@Override
			public void onRowSelect(AgentProfileUI profile) {
				presenter.navigateToProfile(profile.getId());
			}

			@Override
			public void onRowDelete(final AgentProfileUI profile, Element cellElement) {
				ConfirmCallback callback = new ConfirmCallback() {
					@Override
					public void doDelete() {
						// The delete request is sent only from the confirm callback, not when the
						// delete cell is clicked.
						presenter.deleteProfile(profile.getId());
					}
				};
				String deleteText = language.get("label.deleteX", profile.getName());
				new ConfirmDeletePopup(cellElement, callback, profile.getId(), deleteText, language);
			}
		};

		tableUtil = new CellTableUtil<AgentProfileUI>();
		table = tableUtil.createTable(dataProvider, rowListener);
		// The handler sorts the same list object the provider displays, so a header click reorders
		// rows without a reload.
		ColumnSortEvent.ListHandler<AgentProfileUI> listHandler = new ColumnSortEvent.ListHandler<AgentProfileUI>(dataProvider.getList()); 
		initializeColumns(listHandler);
		table.addColumnSortHandler(listHandler);		
	}

	void initializeColumns(ColumnSortEvent.ListHandler<AgentProfileUI> listHandler) {
		// Add columns
		addNameColumn(listHandler);
		addUsedColumn(listHandler);
		tableUtil.createDeleteColumn(table);
	}

	void addNameColumn(ColumnSortEvent.ListHandler<AgentProfileUI> listHandler) {
	    Column<AgentProfileUI, String> nameColumn = new Column<AgentProfileUI, String>(new TextCell()) {

			@Override
			public String getValue(AgentProfileUI profile) {
				return profile.getName();
			}
		};
		
		tableUtil.createColumn(table, nameColumn, language.get("label.name"));
        nameColumn.setSortable(true);
        listHandler.setComparator(nameColumn, new Comparator<AgentProfileUI>() {
            @Override
            public int compare(AgentProfileUI listItem1, AgentProfileUI listItem2) {
                return ObjectUtils.compare(listItem1.getName(), listItem2.getName());
            }
        });
        // set default sorting
        table.getColumnSortList().push(nameColumn);
	}

	/**
	 * Adds the in-use column with yes or no text. ColumnSortList.push inserts at the front, so
	 * because this runs after addNameColumn, this column ends up as the primary sort entry.
	 */
	void addUsedColumn(ColumnSortEvent.ListHandler<AgentProfileUI> listHandler) {
	    Column<AgentProfileUI, String> usedColumn = new Column<AgentProfileUI, String>(new TextCell()) {

			@Override
			public String getValue(AgentProfileUI profile) {
			    if (profile.isUsed()) {
			        return language.get("label.yes");
			    } else {
			        return language.get("label.no");
			    }
			}
		};
		
		tableUtil.createColumn(table, usedColumn, language.get("label.inUse"));
        usedColumn.setSortable(true);		
        listHandler.setComparator(usedColumn, new Comparator<AgentProfileUI>() {
            @Override
            public int compare(AgentProfileUI listItem1, AgentProfileUI listItem2) {
                // Boolean ordering puts false before true, so an ascending sort lists unused
                // profiles first.
                return Boolean.valueOf(listItem1.isUsed()).compareTo(listItem2.isUsed());
            }
        });
        // set default sorting
        table.getColumnSortList().push(usedColumn);
	}
	
	@Override
	public void renderList(ListSnapshotUI<AgentProfileUI> result) {
		// Passes the snapshot to CellTableUtil together with the localized texts for a delete that
		// is allowed and one that is not; the rows shown come from there.
		tableUtil.displayData(dataProvider, table, result.getSnapshot(), 2,
				language.get("label.profile.delete.allowed"),
				language.get("label.profile.delete.not.allowed"));
	}
}
