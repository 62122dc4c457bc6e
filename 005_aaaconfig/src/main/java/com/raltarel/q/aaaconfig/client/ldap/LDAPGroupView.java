/*
 * Shows LDAP group mappings in an editable GWT cell table and forwards save, discard, add and
 * delete actions to the presenter. The constructor builds the table, its data provider, sort
 * handler and selection model, then the toolbar, and binds the UiBinder template last. Columns are
 * added only after the role, branch and branch group option lists have all arrived through their
 * init methods, which can come in any order. Cell edits go through field updaters that change the
 * row object in place and refresh the provider. The presenter reads those rows back through
 * getDataProvider.
 */
package com.raltarel.q.aaaconfig.client.ldap;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.FieldUpdater;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.ListDataProvider;
import com.google.gwt.view.client.SingleSelectionModel;
import com.raltarel.q.aaaconfig.client.ldap.cell.CascadingSelectionCell;
import com.raltarel.q.aaaconfig.client.ldap.cell.ValueSelectionCell;
import com.raltarel.q.aaaconfig.shared.domain.LDAPGroupUI;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.GlobalClientBundle;
import com.raltarel.qp.common.client.RootLayoutPresenterFactory;
import com.raltarel.qp.common.client.delete.DeleteCell;
import com.raltarel.qp.common.client.layout.StatusMessageView;
import com.raltarel.qp.common.client.validatedtextinput.CellValidator;
import com.raltarel.qp.common.client.validatedtextinput.ValidatedColumn;
import com.raltarel.qp.common.client.validatedtextinput.ValidatedTextInputCell;
import com.raltarel.qp.common.shared.domain.IdAndNameUI;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LDAPGroupView extends Composite
	implements
		LDAPGroupPresenter.View {

	/**
	 * Created once through deferred binding and shared by every instance of the view.
	 */
	private static LDAPGroupViewUiBinder uiBinder = GWT
			.create(LDAPGroupViewUiBinder.class);

	interface LDAPGroupViewUiBinder extends UiBinder<Widget, LDAPGroupView> {
	}

	private QLanguage language;
	private LDAPGroupPresenter presenter;
	private ListDataProvider<LDAPGroupUI> dataProvider;
	private SingleSelectionModel<LDAPGroupUI> selectionModel;

	/**
	 * These lists are filled by the init methods and registered with the mapping cell when the
	 * columns are built.
	 */
	private ArrayList<CascadingSelectionCell.OptionData> roles = new ArrayList<CascadingSelectionCell.OptionData>();
	private ArrayList<CascadingSelectionCell.OptionData> branches = new ArrayList<CascadingSelectionCell.OptionData>();
	private ArrayList<CascadingSelectionCell.OptionData> branchGroups = new ArrayList<CascadingSelectionCell.OptionData>();
	/**
	 * Each flag is set by its matching init method, and finishSetup builds the columns only when
	 * all three are true.
	 */
	private boolean rolesSet = false;
	private boolean branchesSet = false;
	private boolean branchGroupsSet = false;

	/**
	 * Sorts the data provider's own list in place, so rows must be replaced inside that same list
	 * rather than by swapping in a new one.
	 */
	ColumnSortEvent.ListHandler<LDAPGroupUI> listHandler;

	private Column<LDAPGroupUI, String> mappingColumn;
	private Button saveButton;
	private Button discardButton;
	private Button addMappingButton;

	/**
	 * Provided fields are not created by UiBinder, so initTable must assign this before
	 * createAndBindUi runs.
	 */
	@UiField(provided = true)
	CellTable<LDAPGroupUI> ldapGroupTable;

	/**
	 * Constructs a LDAPGroupView object
	 */
	public LDAPGroupView(LDAPGroupPresenter presenter, QLanguage language) {
		this.presenter = presenter;
		this.language = language;

		// The table and toolbar are built before binding because the template uses the provided
		// table.
		initTable();
		initToolbar();

		initWidget(uiBinder.createAndBindUi(this));
	}

	private void finishSetup() {
		// Whichever option list arrives last triggers column creation, so the mapping column
		// always has all three lists.
		if (rolesSet && branchesSet && branchGroupsSet) {
			initColumns();
		}
	}

	@Override
	public void initRoleOptions(List<IdAndNameUI> RoleList) {
		// Created only as the enclosing instance that the inner OptionData class needs, and it is
		// discarded afterwards.
		CascadingSelectionCell csc = new CascadingSelectionCell();
		for (IdAndNameUI role : RoleList) {
			// The id is narrowed to int through intValue because OptionData takes an int.
			roles.add(csc.new OptionData(role.getId().intValue(), role.getName()));
		}
		// The flag is set only after the list is filled, so finishSetup never sees a half-filled
		// list.
		rolesSet = true;
		finishSetup();
	}

	@Override
	public void initBranchOptions(List<IdAndNameUI> branchList) {
		CascadingSelectionCell csc = new CascadingSelectionCell();
		for (IdAndNameUI branch : branchList) {
			branches.add(csc.new OptionData(branch.getId().intValue(), branch.getName()));
		}
		branchesSet = true;
		finishSetup();
	}

	@Override
	public void initBranchGroupOptions(List<IdAndNameUI> branchGroupList) {
		CascadingSelectionCell csc = new CascadingSelectionCell();
		for (IdAndNameUI branchGroup : branchGroupList) {
			branchGroups.add(csc.new OptionData(branchGroup.getId().intValue(), branchGroup
					.getName()));
		}
		branchGroupsSet = true;
		finishSetup();
	}

	/**
	 * Initialize table for LDAPGroup objects
	 */
	private void initTable() {
		// Provided fields must be initiated before calling createAndBindUi
		ldapGroupTable = new CellTable<LDAPGroupUI>();
		// Link the tables content to the data provider
		dataProvider = new ListDataProvider<LDAPGroupUI>();
		// The list is set once here, and later loads clear and refill it so the sort handler keeps
		// a valid reference.
		dataProvider.setList(new ArrayList<LDAPGroupUI>());
		dataProvider.addDataDisplay(ldapGroupTable);

		listHandler = new ColumnSortEvent.ListHandler<LDAPGroupUI>(dataProvider.getList());
		ldapGroupTable.addColumnSortHandler(listHandler);

		// A tab index of -1 takes the table out of the keyboard tab order.
		ldapGroupTable.setTabIndex(-1);
		selectionModel = new SingleSelectionModel<LDAPGroupUI>();
		ldapGroupTable.setSelectionModel(selectionModel);
	}

	@SuppressWarnings("deprecation")
	private void initColumns() {
		// The call order fixes the column order from left to right.
		createColumnName();
		createColumnType();
		createColumnMapping();
		createColumnDelete();
	}

	private void createColumnName() {
		// The validator comes from the presenter, so the name rules live outside the view.
		CellValidator<LDAPGroupUI> nameValidator = presenter
				.getNameValidator(language);
		ValidatedTextInputCell<LDAPGroupUI> cell = new ValidatedTextInputCell<LDAPGroupUI>();
		Column<LDAPGroupUI, String> nameColumn = new ValidatedColumn<LDAPGroupUI, String>(
				cell, nameValidator, true) {
			@Override
			public String getValue(LDAPGroupUI ldapGroup) {
				return ldapGroup.getName();
			}
		};
		ldapGroupTable.addColumn(nameColumn,
				language.get("label.name"));
		ldapGroupTable.setColumnWidth(nameColumn, 300.0, Style.Unit.PX);

		// For setting name from table (fieldupdater)
		nameColumn.setFieldUpdater(new FieldUpdater<LDAPGroupUI, String>() {

			@Override
			public void update(int index, LDAPGroupUI ldapGroup, String value) {
				// The row object is changed directly, and refresh pushes the edited list back to
				// the table.
				ldapGroup.setName(value);
				dataProvider.refresh();

			}
		});

		nameColumn.setSortable(true);

		// Create comparator
		listHandler.setComparator(nameColumn, new Comparator<LDAPGroupUI>() {
			@Override
			public int compare(LDAPGroupUI ldap1, LDAPGroupUI ldap2) {
				String name1 = ldap1.getName();
				String name2 = ldap2.getName();
				// String.compareTo is case-sensitive, so "Zed" sorts before "alpha", and both rows
				// need non-null names.
				return name1.compareTo(name2);
			}

		});
		// Set the initial sort list
		ldapGroupTable.getColumnSortList().push(nameColumn);
	}

	/**
	 * The enum LDAPMapType is wrapped in a SelectionCell and put in a Column
	 */
	private void createColumnType() {
		// Fetch the type labels
		List<String> values = LDAPGroupUI.LDAPMapType.getLabels();
		// Create a translated map. Used in the cell
		Map<String, String> translatedMap = new HashMap<String, String>();
		// Keys are the raw labels that getValue returns, and values are their translations for
		// display.
		for (String label : values) {
			translatedMap.put(label, language.get(label));
		}
		// Create a SelectionCell and initiate it with the translated enums
		ValueSelectionCell cell = new ValueSelectionCell(translatedMap);
		// Create the column by wrapping the cell we just created
		Column<LDAPGroupUI, String> typeColumn = new Column<LDAPGroupUI, String>(
				cell) {
			@Override
			public String getValue(LDAPGroupUI ldapGroup) {
				LDAPGroupUI.LDAPMapType type = ldapGroup.getType();
				// A row needs a non-null type, or this line throws when the cell renders.
				return type.getLabel();
			}
		};

		ldapGroupTable.addColumn(typeColumn,
				language.get("label.type"));
		ldapGroupTable.setColumnWidth(typeColumn, 300.0, Style.Unit.PX);

		// All edits must go through a fieldUpdater
		typeColumn.setFieldUpdater(new FieldUpdater<LDAPGroupUI, String>() {

			@Override
			public void update(int index, LDAPGroupUI ldapGroup, String value) {
				// Set the chosen enum on the ldapGroup row in the table
				LDAPGroupUI.LDAPMapType type = LDAPGroupUI.LDAPMapType.getType(value);
				ldapGroup.setType(type);
				// Reset mapID to -1 since we've changed maptype
				ldapGroup.setMappedId(-1);
				dataProvider.refresh();

			}

		});
	}

	/**
	 * Mapping column whose options depend on the row's map type
	 */
	private void createColumnMapping() {
		// A single cell holds all three option lists keyed by map type index. It is final so the
		// anonymous classes below can use it.
		final CascadingSelectionCell cell = new CascadingSelectionCell();
		// Register the options per map type
		cell.setOptions(branchGroups, LDAPGroupUI.LDAPMapType.BRANCH_GROUP
				.getIndex());
		cell.setOptions(branches, LDAPGroupUI.LDAPMapType.BRANCH.getIndex());
		cell.setOptions(roles, LDAPGroupUI.LDAPMapType.ROLE.getIndex());

		// Create the column by wrapping the cell we just created
		mappingColumn = new Column<LDAPGroupUI, String>(
				cell) {
			@Override
			public String getValue(LDAPGroupUI ldapGroup) {
				// Find the option name that shall be displayed in the cell
				return cell.getOption(ldapGroup.getType().getIndex(),
						ldapGroup.getMappedId());
			}
		};

		ldapGroupTable.addColumn(mappingColumn,
				language.get("label.mapping"));
		ldapGroupTable.setColumnWidth(mappingColumn, 300.0, Style.Unit.PX);

		// All edits must go through a fieldUpdater
		mappingColumn.setFieldUpdater(new FieldUpdater<LDAPGroupUI, String>() {

			@Override
			public void update(int index, LDAPGroupUI ldapGroup, String value) {
				// Set the chosen mapped id on the ldapGroup row in the table
				int mappedId = cell.getMappedIndex(ldapGroup.getType()
						.getIndex(), value);
				ldapGroup.setMappedId(mappedId);
				dataProvider.refresh();

			}

		});
	}

	private void createColumnDelete() {
		Column<LDAPGroupUI, ImageResource> deleteColumn = new Column<LDAPGroupUI, ImageResource>(
				(Cell) new DeleteCell()) {
			@Override
			public ImageResource getValue(LDAPGroupUI object) {
				// Every row shows the same delete image, so the value does not depend on the row.
				return GlobalClientBundle.INSTANCE.deleteUp();
			}
		};
		deleteColumn.setSortable(false);
		ldapGroupTable.addColumn(deleteColumn);
		ldapGroupTable.setColumnWidth(deleteColumn, 20, Style.Unit.PX);

		deleteColumn
				.setFieldUpdater(new FieldUpdater<LDAPGroupUI, ImageResource>() {
					@Override
					public void update(int index, LDAPGroupUI ldapGroup,
							ImageResource value) {
						// The view does not remove the row itself; the presenter handles it.
						presenter.deleteMapping(ldapGroup);
					}
				});
	}

	/**
	 * Create toolbar with save/discard/add mapping buttons
	 */
	private void initToolbar() {

		saveButton = new Button(language.get("label.save"));
		saveButton.addClickHandler(new ClickHandler() {

			@Override
			public void onClick(ClickEvent event) {
				presenter.save();
			}

		});

		discardButton = new Button(
				language.get("label.discardChanges"));
		discardButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				presenter.discard();
			}

		});

		addMappingButton = new Button(
				language.get("label.createMapping"));
		addMappingButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				presenter.addMapping();
				// The presenter adds the row, so the view refreshes and redraws to show it.
				dataProvider.refresh();
				ldapGroupTable.redraw();
			}

		});

		// The buttons are placed in the shared root layout toolbar, not in this widget's template.
		RootLayoutPresenterFactory.getPresenter().createToolbar(
				language.get("module.ldap"),
				new Widget[]{saveButton, discardButton, addMappingButton});
	}

	@Override
	public void showError(String messagePropertyKey, String... args) {
		// Each show method translates the key with its arguments, and they differ only in the
		// status level.
		RootLayoutPresenterFactory.getPresenter().showStatusMessage(
				language.get(messagePropertyKey, args), StatusMessageView.Status.ERROR);
	}

	@Override
	public void showWarning(String messagePropertyKey, String... args) {
		RootLayoutPresenterFactory.getPresenter().showStatusMessage(
				language.get(messagePropertyKey, args), StatusMessageView.Status.WARNING);
	}

	@Override
	public void showSuccess(String messagePropertyKey, String... args) {
		RootLayoutPresenterFactory.getPresenter().showStatusMessage(
				language.get(messagePropertyKey, args), StatusMessageView.Status.SUCCESS);
	}

	@Override
	public void showInfo(String messagePropertyKey, String... args) {
		RootLayoutPresenterFactory.getPresenter().showStatusMessage(
				language.get(messagePropertyKey, args), StatusMessageView.Status.INFO);
	}

	@Override
	public ListDataProvider<LDAPGroupUI> getDataProvider() {
		return dataProvider;
	}

	@Override
	public void displayLDAPGroups(List<LDAPGroupUI> ldapGroups) {
		// Clearing and refilling the same list keeps the sort handler's reference valid.
		dataProvider.getList().clear();
		dataProvider.getList().addAll(ldapGroups);
		// With the row count marked exact and the visible range covering every row, all rows show
		// on one page. An empty list gives the range 0 to 0.
		ldapGroupTable.setRowCount(ldapGroups.size(), true);
		ldapGroupTable.setVisibleRange(0, ldapGroups.size());
	}

}
