/*
 * Shows one widget's title above a paged table of surface types, with a checkbox per row for
 * whether the widget is mapped to that surface type, and writes the checked rows back into the
 * widget on save. The presenter calls displayWidget to supply the widget and the surface types.
 * The checkbox column edits each row object's selected flag in place, and the toolbar's save
 * button rebuilds the widget's service list from those flags before passing the same widget object
 * to presenter.save. The table, pager and sort handler all work on the one list held by
 * dataProvider, which is refilled in place rather than replaced.
 */
package com.raltarel.q.administration.client.widgetadmin;

import com.google.gwt.cell.client.CheckboxCell;
import com.google.gwt.cell.client.FieldUpdater;
import com.google.gwt.cell.client.TextCell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.cellview.client.HasKeyboardSelectionPolicy;
import com.google.gwt.user.cellview.client.SimplePager;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.ListDataProvider;
import com.google.gwt.view.client.NoSelectionModel;
import com.raltarel.q.administration.shared.domain.WidgetSurfaceTypeMappingUI;
import com.raltarel.q.administration.shared.domain.WidgetUI;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.RootLayoutPresenterFactory;
import com.raltarel.qp.common.client.cell.LocalizedPager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class WidgetDeviceMappingView extends Composite implements WidgetDeviceMappingPresenter.View {
	
	private static WidgetDeviceMappingViewUiBinder uiBinder = GWT.create(WidgetDeviceMappingViewUiBinder.class);
	
	interface WidgetDeviceMappingViewUiBinder extends UiBinder<Widget, WidgetDeviceMappingView> {
	}

	private WidgetDeviceMappingPresenter presenter;
	/**
	 * Both provided fields are built in the constructor instead of by UiBinder, so they must be
	 * assigned before createAndBindUi runs or the template would bind nulls.
	 */
	@UiField(provided = true)
	CellTable<WidgetSurfaceTypeMappingUI> cellTable;
	@UiField(provided = true)
	LocalizedPager pager;
	/**
	 * These buttons are not bound from the template; both are created here and handed to the
	 * shared root toolbar at the end of the constructor.
	 */
	Button cancelButton = new Button();
	Button saveButton = new Button();
	@UiField
	Label widgetName;
	private ListDataProvider<WidgetSurfaceTypeMappingUI> dataProvider = new ListDataProvider<WidgetSurfaceTypeMappingUI>();
	private QLanguage language;
	/**
	 * Set by displayWidget and changed in place by onSaveClick; it stays null until the presenter
	 * has called displayWidget.
	 */
	private WidgetUI widget;

	public WidgetDeviceMappingView(WidgetDeviceMappingPresenter presenter, QLanguage language) {
		this.language = language;
		this.presenter = presenter;
		cellTable = new CellTable<WidgetSurfaceTypeMappingUI>();
		cellTable.setWidth("100%", true);
		// Rows cannot be selected by click or keyboard, so the checkbox cell is the only way to
		// interact with a row.
		cellTable.setSelectionModel(new NoSelectionModel<WidgetSurfaceTypeMappingUI>());
		cellTable.setKeyboardSelectionPolicy(HasKeyboardSelectionPolicy.KeyboardSelectionPolicy.DISABLED);
		dataProvider.setList(new ArrayList<WidgetSurfaceTypeMappingUI>());
		dataProvider.addDataDisplay(cellTable);
		// The sort handler is created after setList, so it wraps the same list the table shows;
		// displayWidget later clears and refills that list instead of calling setList, which keeps
		// this link intact.
		ColumnSortEvent.ListHandler<WidgetSurfaceTypeMappingUI> sortHandler = new ColumnSortEvent.ListHandler<WidgetSurfaceTypeMappingUI>(
				dataProvider.getList());
		cellTable.addColumnSortHandler(sortHandler);
		initTableColumns(sortHandler);

		SimplePager.Resources pagerResources = GWT.create(SimplePager.Resources.class);
		pager = new LocalizedPager(SimplePager.TextLocation.CENTER, pagerResources, false, 0, true);
		pager.setLanguage(language);
		pager.setDisplay(cellTable);

		// Binding runs only after cellTable and pager exist, because the template uses both as
		// provided fields.
		initWidget(uiBinder.createAndBindUi(this));

		saveButton.setText(language.get("label.save"));
		saveButton.setStyleName("btn");
		saveButton.addClickHandler(new com.google.gwt.event.dom.client.ClickHandler() {
			public void onClick(com.google.gwt.event.dom.client.ClickEvent event) {
				onSaveClick(event);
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

		// Puts save and cancel in the shared root layout's toolbar under the localized mapping
		// title, rather than inside this view's own template.
		RootLayoutPresenterFactory.getPresenter().createToolbar(language.get("label.widget.mapping"), saveButton, cancelButton);
	}

	private void initTableColumns(ColumnSortEvent.ListHandler<WidgetSurfaceTypeMappingUI> sortHandler) {
		CheckboxCell checkboxCell = new CheckboxCell();

		Column<WidgetSurfaceTypeMappingUI, Boolean> checkColumn = new Column<WidgetSurfaceTypeMappingUI, Boolean>(checkboxCell) {
			@Override
			public Boolean getValue(WidgetSurfaceTypeMappingUI object) {
				return object.getIsSelected();
			}
		};
		checkColumn.setCellStyleNames("surface-type-checkbox");
		// Writes the new checkbox state straight into the row object; nothing is sent until save,
		// which reads this flag for every row.
		checkColumn.setFieldUpdater(new FieldUpdater<WidgetSurfaceTypeMappingUI, Boolean>() {
			public void update(int index, WidgetSurfaceTypeMappingUI object, Boolean value) {
				object.setIsSelected(value);
			}
		});
		

		cellTable.addColumn(checkColumn, language.get("label.mapped"));
		cellTable.setColumnWidth(checkColumn, 20, Style.Unit.PCT);
		
		Column<WidgetSurfaceTypeMappingUI, String> surfaceTypeColumn = new Column<WidgetSurfaceTypeMappingUI, String>(
				new TextCell()) {
			@Override
			public String getValue(WidgetSurfaceTypeMappingUI object) {
				// Shows the localized text stored under a key built from the row's device value;
				// for example, a value of 3 looks up surfaceType.name.3.
				return language.get("surfaceType.name." + object.getAllowedDeviceForSurface());
			}
		};
		
		surfaceTypeColumn.setCellStyleNames("surface-type-name");
		surfaceTypeColumn.setSortable(true);
		// Sorts by the same localized text the column displays, so the order follows what the user
		// reads; String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
		sortHandler.setComparator(surfaceTypeColumn, new Comparator<WidgetSurfaceTypeMappingUI>() {
			@Override
			public int compare(WidgetSurfaceTypeMappingUI o1, WidgetSurfaceTypeMappingUI o2) {
				String val1 = language.get("surfaceType.name." + o1.getAllowedDeviceForSurface());
				String val2 = language.get("surfaceType.name." + o2.getAllowedDeviceForSurface());
				return val1.compareTo(val2);
			}
		});
		cellTable.addColumn(surfaceTypeColumn, language.get("label.surface.type"));
		cellTable.setColumnWidth(surfaceTypeColumn, 80, Style.Unit.PCT);

	}
	
	@Override
	public void displayErrorMessage(Throwable x) {
		Window.alert(x.getMessage());
	}

	@Override
	public void displayWidget(WidgetUI widget, List<WidgetSurfaceTypeMappingUI> allSurfaceTypes) {
		this.widget = widget;
		this.widgetName.setText(widget.getTitle());
		
		// A row is checked when its device value equals any number in the widget's service list;
		// for example, services [2, 5] against rows 1, 2 and 3 check only row 2. Rows with no
		// match keep whatever selected flag they arrived with.
		for (WidgetSurfaceTypeMappingUI uiSurfaceType : allSurfaceTypes) {
			for (Integer mappedWidgetService : widget.getWidgetServices()) {
			    
			    if(uiSurfaceType.getAllowedDeviceForSurface().equals(mappedWidgetService)) {
			        uiSurfaceType.setIsSelected(true);
			    }
			}
			
		}
		
		// Refilling in place keeps the table, pager and sort handler bound to the same list.
		dataProvider.getList().clear();
		dataProvider.getList().addAll(allSurfaceTypes);
	}

	private void onSaveClick(ClickEvent e) {
		// Replaces the widget's service list with the device values of the checked rows across all
		// pages, not just the page on screen; for example, rows 1 and 3 checked gives [1, 3]. This
		// relies on displayWidget having set widget first.
		if (presenter != null) {
			this.widget.getWidgetServices().clear();
			for (WidgetSurfaceTypeMappingUI uiSurfaceType : dataProvider.getList()) {
    			if (uiSurfaceType.getIsSelected()) {
    				this.widget.getWidgetServices().add(uiSurfaceType.getAllowedDeviceForSurface());
    			}
			}
			this.presenter.save(this.widget);
		}
	}

}
