/*
 * Edits a tree of branch groups and the branches assigned to them, keeping the whole tree in
 * allBranchGroups and changing it locally until the save button hands the full list to the
 * presenter. The constructor builds the dialogs and the sub-group table, binds the template, and
 * asks the presenter for groups. setBranchHierarchy then requests branches, and displayBranches
 * stores them. Each time the selected group changes, rebuildBranchHierarchy must run after
 * setSelectedBranchGroup, because it refills the name, description, sub-group table and both
 * branch lists from selectedBranchGroup and branchMap. Groups created here carry negative
 * temporary ids until reloaded. Any local change sets the editing flag, which blocks deletes from
 * the sub-group table.
 */
package com.raltarel.q.system.client.branch;

import com.google.gwt.cell.client.ImageResourceCell;
import com.google.gwt.cell.client.TextCell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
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
import com.google.gwt.user.cellview.client.SimplePager;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.CellPreviewEvent;
import com.google.gwt.view.client.ListDataProvider;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.q.system.client.branch.widget.BranchGroupTree;
import com.raltarel.q.system.client.branch.widget.BranchGroupWidget;
import com.raltarel.q.system.client.branch.widget.ModifyBranchGroupWarningWidget;
import com.raltarel.q.system.shared.domain.BranchGroupUI;
import com.raltarel.q.system.shared.domain.BranchListRowUI;
import com.raltarel.qp.common.client.GlobalClientBundle;
import com.raltarel.qp.common.client.RootLayoutPresenterFactory;
import com.raltarel.qp.common.client.delete.ConfirmAndListDeletePopup;
import com.raltarel.qp.common.client.delete.ConfirmCallback;
import com.raltarel.qp.common.client.dialogbox.DialogBoxClosable;
import com.raltarel.qp.common.client.layout.StatusMessageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BranchHierarchyView extends Composite implements BranchHierarchyPresenter.View {

	/**
	 * Created once through GWT deferred binding and shared by every instance of this view.
	 */
	private static BranchHierarchyViewUiBinder uiBinder = GWT.create(BranchHierarchyViewUiBinder.class);

	interface BranchHierarchyViewUiBinder extends UiBinder<Widget, BranchHierarchyView> {}

	private BranchHierarchyPresenter presenter;
	private QLanguage language;

	/**
	 * Top-level groups, each holding its sub-groups recursively; this same list is mutated by
	 * local edits and sent whole to saveChanges. It stays null until setBranchHierarchy or
	 * updateBranchHierarchy supplies it.
	 */
	private List<BranchGroupUI> allBranchGroups;
	/**
	 * Flat list of every branch, set only by displayBranches; findBranch and
	 * updateAvailableBranchList iterate it, so they need it set first.
	 */
	private List<BranchListRowUI> allBranches;

	/**
	 * Null means the top level is shown; new groups are created as children of this group, or as
	 * top-level groups when it is null.
	 */
	private BranchGroupUI selectedBranchGroup;
	/**
	 * Root of the selected group's tree, set by rebuildBranchHierarchy and cleared at the top
	 * level.
	 */
	private BranchGroupUI currentGroupingUnit;

	@SuppressWarnings("unused")
	private BranchListRowUI selectedBranch;

	/**
	 * Next id handed to a newly created group; it counts down (-1, -2, ...) and goes back to -1
	 * whenever the hierarchy is reloaded.
	 */
	private Integer temporaryBranchGroupId = -1;

	/**
	 * Branch id to the group holding it, covering only the current grouping unit. Any branch id
	 * present here is left out of the available list; e.g. branch 7 in sub-group B of unit A gives
	 * {7 -> B} while A is shown, so 7 is not offered.
	 */
	private HashMap<Integer, BranchGroupUI> branchMap = new HashMap<Integer, BranchGroupUI>();

	private BranchGroupWidget createBranchGroupDialogContent;
	private DialogBoxClosable createBranchGroupDialog;
	/**
	 * Assigned once in each remove-dialog initialiser, so it ends up holding the remove-all
	 * widget; handlers read each dialog's own widget through getContent instead.
	 */
	private ModifyBranchGroupWarningWidget removeBranchesDialogContent;
	private DialogBoxClosable removeAllBranchesDialog;
	private DialogBoxClosable removeSelectedBranchesDialog;

	@SuppressWarnings("unused")
	private ModifyBranchGroupWarningWidget deleteBranchGroupDialogContent;
	@SuppressWarnings("unused")
	private DialogBoxClosable deleteBranchGroupDialog;

	/**
	 * Feeds subGroupGrid; its list is switched between allBranchGroups at the top level and the
	 * selected group's sub-groups.
	 */
	private ListDataProvider<BranchGroupUI> subGroupDataProvider = new ListDataProvider<BranchGroupUI>();

	/**
	 * Multi-select lists of branch names; an item is mapped back to its branch by name through
	 * findBranch, so names act as keys here.
	 */
	private ListBox availableBranches;
	private ListBox selectedBranches;

	@UiField
	BranchGroupTree branchHierarchy;
	@UiField
	Label branchGroupNameLabel;
	@UiField
	TextBox branchGroupNameInput;
	@UiField
	Label branchGroupDescriptionLabel;
	@UiField
	TextArea branchGroupDescription;

	@UiField
	Anchor createBranchGroupAnchor = new Anchor();

	/**
	 * Provided fields must exist before createAndBindUi, which is why initialiseBranchGroupList
	 * runs earlier in the constructor.
	 */
	@UiField(provided = true)
	CellTable<BranchGroupUI> subGroupGrid;

	/**
	 * Filled with the branch assignment table by initialiseBranchPanel after binding.
	 */
	@UiField
	SimplePanel branchPanel = new SimplePanel();

	@UiField(provided = true)
	SimplePager pager;

	@UiField
	Label hierarchyLabel;
	@UiField
	Label selectedGroupLabel;
	@UiField
	Label subGroupsLabel;
	@UiField
	Label assignBranchesLabel;

	private Button addBranchButton;
	private Button addAllBranchesButton;
	private Button removeBranchButton;
	private Button removeAllBranchesButton;

	/**
	 * Built in initialiseButtonPanel and placed in the shared root toolbar rather than in this
	 * view's template.
	 */
	Button saveBranchHierarchy;

	/**
	 * True after any local edit; while true, clicks on the delete column show an error instead of
	 * the delete confirmation.
	 */
	private Boolean editing = false;

	public BranchHierarchyView(final QLanguage language, BranchHierarchyPresenter presenter) {
		this.language = language;
		this.presenter = presenter;

		initialiseCreateBranchGroupDialog();
		initialiseRemoveSelectedBranchesDialog();
		initialiseRemoveAllBranchesDialog();

		// Must precede createAndBindUi because it creates the provided subGroupGrid and pager.
		initialiseBranchGroupList();

		initWidget(uiBinder.createAndBindUi(this));
		// Runs after binding because branchPanel is only ready once the template is bound.
		initialiseBranchPanel();

		createBranchGroupAnchor.setText(language.get("label.createBranchGroup"));

		initialiseButtonPanel();
		initialiseGuiLabels();

		// Starts the load chain; setBranchHierarchy in turn calls presenter.getBranches.
		presenter.getBranchGroups();
	}

	@Override
	public List<BranchGroupUI> getAllBranchGroups() {
		return allBranchGroups;
	}

	@Override
	public void setBranchHierarchy(List<BranchGroupUI> bg) {
		allBranchGroups = bg;
		temporaryBranchGroupId = -1;
		branchGroupNameInput.setValue(language.get("label.noBranchGroupSelected"));
		branchGroupDescription.setText("");
		subGroupDataProvider.setList(allBranchGroups);
		branchHierarchy.initialize(this, language);
		presenter.getBranches();
	}

	@Override
	public void updateBranchHierarchy(List<BranchGroupUI> branchGroups) {
		allBranchGroups = branchGroups;
		temporaryBranchGroupId = -1;
		selectedBranchGroup = null;

		rebuildBranchHierarchy();
		branchHierarchy.refresh();
	}

	/**
	 * The parent is looked up by id in the current tree rather than taken from getParent, so the
	 * child joins the instance held in allBranchGroups. The parent must be found there. Groups
	 * without a parent become top-level groups.
	 */
	public void addBranchGroupToBranchHierarchy(BranchGroupUI branchGroup) {
		if (branchGroup.getParent() != null) {
			BranchGroupUI parent = findBranchGroupById(branchGroup.getParent().getId());
			parent.getSubGroups().add(branchGroup);
		} else {
			allBranchGroups.add(branchGroup);
		}

		if (selectedBranchGroup != null) {
			// Re-resolves the selection by id so it points at the instance inside allBranchGroups
			// before the table and tree are rebuilt.
			selectedBranchGroup = findBranchGroupById(selectedBranchGroup.getId());
			subGroupDataProvider.setList(selectedBranchGroup.getSubGroups());
			rebuildBranchHierarchy();
			// Refreshes the tree for the selected group's grouping unit, identified by that unit's
			// name.
			branchHierarchy.refresh(selectedBranchGroup.getGroupingUnit().getName());
		} else {
			rebuildBranchHierarchy();
			branchHierarchy.refresh();
		}
	}

	/**
	 * Only detaches the group from its parent's sub-group list or from the top-level list; neither
	 * the table nor the tree is rebuilt here.
	 */
	public void removeBranchGroupFromBranchHierarchy(Integer branchGroupId) {
		BranchGroupUI branchGroup = findBranchGroupById(branchGroupId);

		if (branchGroup.getParent() != null) {
			branchGroup.getParent().getSubGroups().remove(branchGroup);
		} else {
			allBranchGroups.remove(branchGroup);
		}
	}

	/**
	 * Linear search by exact name returning the first match, or null when no branch has that name.
	 */
	public BranchListRowUI findBranch(String name) {
		for (BranchListRowUI branch : allBranches) {
			if (branch.getName().equals(name)) {
				return branch;
			}
		}
		return null;
	}

	public BranchGroupUI getSelectedBranchGroup() {
		return selectedBranchGroup;
	}

	/**
	 * Only records the group; the panels change only once rebuildBranchHierarchy runs.
	 */
	public void setSelectedBranchGroup(BranchGroupUI selectedBranchGroup) {
		this.selectedBranch = null;
		this.selectedBranchGroup = selectedBranchGroup;
	}

	public void setSelectedBranch(String name) {
		this.selectedBranch = findBranch(name);
	}

	/**
	 * Searches each top-level tree depth-first in list order and returns the first match; gives
	 * null when allBranchGroups is null or no id matches.
	 */
	public BranchGroupUI findBranchGroupById(Integer id) {
		BranchGroupUI found = null;

		if (allBranchGroups != null) {
			for (BranchGroupUI groupingUnit : allBranchGroups) {
				found = findBranchGroupById(groupingUnit, id);
				if (found != null) {
					return found;
				}
			}
		}
		return found;
	}

	/**
	 * Only unsaved groups (negative ids) can match, because the per-tree overload checks the id
	 * sign.
	 */
	public BranchGroupUI findBranchGroupByName(String name) {
		BranchGroupUI found = null;

		if (allBranchGroups != null) {
			for (BranchGroupUI groupingUnit : allBranchGroups) {
				found = findBranchGroupByName(groupingUnit, name);
				if (found != null) {
					return found;
				}
			}
		}
		return found;
	}

	/**
	 * A positive id is looked up directly; otherwise the name is used. For example id 12 goes to
	 * the id search, while id -3 goes to the name search, which matches only negative-id groups.
	 */
	public BranchGroupUI findBranchGroup(BranchGroupUI branchGroup) {
		BranchGroupUI found = null;
		if (branchGroup.getId() > 0) {
			found = findBranchGroupById(branchGroup.getId());
		} else {
			found = findBranchGroupByName(branchGroup.getName());
		}
		return found;
	}

	/**
	 * Pre-order recursion; id comparison uses equals, so Integer values compare by value. Each
	 * visited group must have a non-null id.
	 */
	public BranchGroupUI findBranchGroupById(BranchGroupUI group, Integer id) {
		BranchGroupUI found = null;

		if (group.getId().equals(id)) {
			return group;
		}

		if (group.getSubGroups() != null) {
			for (BranchGroupUI subGroup : group.getSubGroups()) {
				found = findBranchGroupById(subGroup, id);
				if (found != null) {
					return found;
				}
			}
		}

		return found;
	}

	/**
	 * A match needs an exact, case-sensitive name and a negative id, so saved groups with the same
	 * name are passed over.
	 */
	public BranchGroupUI findBranchGroupByName(BranchGroupUI group, String name) {
		BranchGroupUI found = null;

		if (group.getName().equals(name) && group.getId() < 0) {
			return group;
		}

		if (group.getSubGroups() != null) {
			for (BranchGroupUI subGroup : group.getSubGroups()) {
				found = findBranchGroupByName(subGroup, name);
				if (found != null) {
					return found;
				}
			}
		}

		return found;
	}

	@Override
	public void disableSaveButton() {
		saveBranchHierarchy.setEnabled(false);
	}

	@Override
	public void enableSaveButton() {
		saveBranchHierarchy.setEnabled(true);
	}

	/**
	 * Builds the save and discard buttons for the shared toolbar, plus the list/hierarchy mode
	 * buttons for the page header.
	 */
	private void initialiseButtonPanel() {
		saveBranchHierarchy = new Button();
		saveBranchHierarchy.setText(language.get("label.save"));
		saveBranchHierarchy.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				// Disabled at the start of every click; no path in this handler re-enables it, so
				// that goes through enableSaveButton.
				disableSaveButton();
				// With a group selected, the name input is checked and written into that group
				// before saving. At the top level the input holds a placeholder label and is not
				// read.
				if (selectedBranchGroup != null) {
					if (branchGroupNameInput.getText() != null && ! branchGroupNameInput.getText().equals("")) {
						// Checks the group's siblings, or the top-level list when it has no
						// parent, case-insensitively, skipping the group's own id so an unchanged
						// name still passes.
						if (isUsed(selectedBranchGroup.getId(), branchGroupNameInput.getText(), selectedBranchGroup.getParent())) {
							showErrorMessage("error.gui.branchgroup.exists", branchGroupNameInput.getText());
						} else {
							// The tree is updated before setName because the node is located by
							// its old name.
							branchHierarchy.updateNode(selectedBranchGroup.getName(), branchGroupNameInput.getText());
							selectedBranchGroup.setName(branchGroupNameInput.getText());
							selectedBranchGroup.setDescription(branchGroupDescription.getValue());
							presenter.saveChanges(allBranchGroups);
						}
					} else {
						showErrorMessage("error.gui.branchgroup.name.empty");
					}
				} else {
					// Sends the whole tree, not just the selected group.
					presenter.saveChanges(allBranchGroups);
				}
			}
		});

		Button cancelBranchHierarchy = new Button();
		cancelBranchHierarchy.setText(language.get("label.discardChanges"));
		cancelBranchHierarchy.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				// Asks the presenter for the groups again; local edits exist only in
				// allBranchGroups.
				presenter.getBranchGroups();
			}
		});

		Button branchList = new Button();
		branchList.setTitle(language.get("label.branchList"));
		branchList.setStyleName("btn");
        branchList.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
            	presenter.showBranchList();
            }
        });

		RootLayoutPresenterFactory.getPresenter().createToolbar(language.get("label.branches"), saveBranchHierarchy, cancelBranchHierarchy);

		// Has no click handler; its "selected" style marks hierarchy mode as the current view.
		Button selectedModeButton = new Button();
		selectedModeButton.setStyleName("btn selected");

		branchList.getElement().appendChild(new Image("/images/icons/viewMode_list.png").getElement());
        selectedModeButton.getElement().appendChild(new Image("/images/icons/viewMode_hierarchy.png").getElement());

        RootLayoutPresenterFactory.getPresenter().updatePageHeader(language.get("label.branches"), branchList, selectedModeButton);
	}

	private void initialiseBranchGroupList() {
		subGroupGrid = new CellTable<BranchGroupUI>();
		// Starts empty so the table can be attached before any groups arrive.
		subGroupDataProvider.setList(new ArrayList<BranchGroupUI>());
		subGroupDataProvider.addDataDisplay(subGroupGrid);

		ColumnSortEvent.ListHandler<BranchGroupUI> listHandler = new ColumnSortEvent.ListHandler<BranchGroupUI>(subGroupDataProvider.getList());
		initialiseBranchGroupColumns(listHandler);

		subGroupGrid.addCellPreviewHandler(new CellPreviewEvent.Handler<BranchGroupUI>() {
			@Override
			public void onCellPreview(CellPreviewEvent<BranchGroupUI> event) {
				// Only clicks are handled; hover and other preview events are ignored.
				if ("click".equals(event.getNativeEvent().getType())) {
					final BranchGroupUI branchGroup = subGroupDataProvider.getList().get(event.getIndex());
					if (branchGroup != null) {
						final Integer id = branchGroup.getId();
						// Column 2 is the delete icon, the third column added in
						// initialiseBranchGroupColumns after name (0) and description (1).
						if (event.getColumn() == 2) {
							if (editing) {
								showErrorMessage(language.get("error.gui.saveBeforeDelete"));
							} else {
								ConfirmCallback callback = new ConfirmCallback() {
									@Override
									public void doDelete() {
										// The callback captures the id from the click, so deletion
										// does not depend on the row still being at that index.
										presenter.deleteBranchGroup(id);
									}
								};

								Element cellElement = Element.as(event.getNativeEvent().getEventTarget());

								// Users assigned to the group or any descendant, each counted
								// once, feed both the warning count and the listed names.
								List<String> users = getUsersAssignedToSelectedBranchGroup(branchGroup);
								String numberUsers = users.size() + "";

								String deleteText = language.get("label.deleteBranchGroupWarning", branchGroup.getName(), numberUsers);
								String listText = language.get("label.listBranchGroupUsers", users.size() + "");

								new ConfirmAndListDeletePopup(cellElement,callback, id, deleteText, listText, users, language);
							}
						}
					}
				}
			}
		});

		SimplePager.Resources pagerResources = GWT.create(SimplePager.Resources.class);
		// Centred page text, no fast-forward button (so 0 fast-forward rows), and a last-page
		// button.
		pager = new SimplePager(SimplePager.TextLocation.CENTER, pagerResources, false, 0, true);
		pager.setDisplay(subGroupGrid);
	}

	/**
	 * Column order sets the column indexes that the click handler relies on.
	 */
	private void initialiseBranchGroupColumns(ColumnSortEvent.ListHandler<BranchGroupUI> listHandler) {
		Column<BranchGroupUI, String> nameColumn = new Column<BranchGroupUI, String>(new TextCell()) {
			@Override
			public String getValue(BranchGroupUI branchGroupUI) {
				return branchGroupUI.getName();
			}
		};
		subGroupGrid.addColumn(nameColumn, language.get("label.name"));

		Column<BranchGroupUI, String> descriptionColumn = new Column<BranchGroupUI, String>(new TextCell()) {
			@Override
			public String getValue(BranchGroupUI branchGroupUI) {
				// Descriptions shorter than 40 characters are shown whole; longer ones keep 39
				// characters plus "...", e.g. a 45-character text shows as 42 characters. The
				// description must not be null.
				if (branchGroupUI.getDescription().length() < 40) {
					return branchGroupUI.getDescription();
				} else {
					return branchGroupUI.getDescription().substring(0, 39) + "...";
				}
			}
		};
		subGroupGrid.addColumn(descriptionColumn, language.get("label.description"));

		Column<BranchGroupUI, ImageResource> deleteColumn = new Column<BranchGroupUI, ImageResource>(new ImageResourceCell()) {
			@Override
			public ImageResource getValue(BranchGroupUI object) {
				// Every row shows the same delete icon.
				return GlobalClientBundle.INSTANCE.deleteUp();
			}
		};
		subGroupGrid.addColumn(deleteColumn, language.get("label.delete"));
		subGroupGrid.setColumnWidth(deleteColumn, 20, Style.Unit.PX);
		deleteColumn.setSortable(false);
	}

	private void initialiseBranchPanel() {
		// Row 0 holds the list captions and row 1 holds available branches, the arrow buttons and
		// selected branches in columns 0, 1 and 2.
		FlexTable branchTable = new FlexTable();
		availableBranches = new ListBox(true);
		availableBranches.setVisibleItemCount(10);
		availableBranches.setWidth("200px");
		selectedBranches = new ListBox(true);
		selectedBranches.setVisibleItemCount(10);
		selectedBranches.setWidth("200px");

		branchTable.setText(0, 2, language.get("label.selectedBranches"));
		branchTable.setWidget(1, 2, selectedBranches);

		branchTable.setText(0, 0, language.get("label.availableBranches"));
		branchTable.setWidget(1, 0, availableBranches);

		VerticalPanel buttonPanel = new VerticalPanel();

		// Button's string constructor treats the text as HTML, so the entity renders as an arrow.
		addBranchButton = new Button("&gt;");
		addBranchButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// Nothing happens without a selection; at the top level the available list is
				// cleared by rebuildBranchHierarchy, so there is nothing to select there.
				if (countBranches(availableBranches) > 0) {
					addSelectedBranchesToBranchGroup();
				}
			}
		});
		addBranchButton.setStyleName("button");
		addBranchButton.setWidth("50px");
		addBranchButton.setHeight("30px");

		removeBranchButton = new Button("&lt;");
		removeBranchButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				if (countBranches(selectedBranches) > 0) {
					// If the group or its descendants have assigned users, removal waits for
					// confirmation in the dialog, which shows their count and names; otherwise
					// branches are removed at once.
					List<String> assignedUsers = getUsersAssignedToSelectedBranchGroup(selectedBranchGroup);
					if (assignedUsers != null && assignedUsers.size() > 0) {
						((ModifyBranchGroupWarningWidget) removeSelectedBranchesDialog.getContent())
						.setAffectedUsers(assignedUsers.size());
						((ModifyBranchGroupWarningWidget) removeSelectedBranchesDialog.getContent()).setUsers(assignedUsers);
						removeSelectedBranchesDialog.center();
					} else {
						removeSelectedBranchesFromBranchGroup();
					}
				}
			}
		});
		removeBranchButton.setStyleName("button");
		removeBranchButton.setWidth("50px");
		removeBranchButton.setHeight("30px");

		addAllBranchesButton = new Button("&gt;&gt;");
		addAllBranchesButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// Without a selected group there is no group to fill.
				if (selectedBranchGroup == null) {
					return;
				}
				addAllBranchesToBranchGroup();
			}
		});
		addAllBranchesButton.setStyleName("button");
		addAllBranchesButton.setWidth("50px");
		addAllBranchesButton.setHeight("30px");

		removeAllBranchesButton = new Button("&lt;&lt;");
		removeAllBranchesButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				if (selectedBranchGroup == null) {
					return;
				}
				// Same warning path as the single remove, but covering every branch of the group.
				List<String> assignedUsers = getUsersAssignedToSelectedBranchGroup(selectedBranchGroup);
				if (assignedUsers != null && assignedUsers.size() > 0) {
					((ModifyBranchGroupWarningWidget) removeAllBranchesDialog.getContent())
					.setAffectedUsers(assignedUsers.size());
					((ModifyBranchGroupWarningWidget) removeAllBranchesDialog.getContent()).setUsers(assignedUsers);
					removeAllBranchesDialog.center();
				} else {
					removeAllBranchesFromBranchGroup();
				}
			}
		});
		removeAllBranchesButton.setStyleName("button");
		removeAllBranchesButton.setWidth("50px");
		removeAllBranchesButton.setHeight("30px");

		buttonPanel.add(addBranchButton);
		buttonPanel.add(addAllBranchesButton);
		buttonPanel.add(removeBranchButton);
		buttonPanel.add(removeAllBranchesButton);

		branchTable.setWidget(1, 1, buttonPanel);
		branchPanel.add(branchTable);
	}

	private void initialiseGuiLabels() {
		branchGroupNameLabel.setText(language.get("label.name"));
		branchGroupDescriptionLabel.setText(language.get("label.description"));
		hierarchyLabel.setText(language.get("label.brancHierarchy"));
		selectedGroupLabel.setText(language.get("label.selectedGroup"));
		subGroupsLabel.setText(language.get("label.subGroups"));
		assignBranchesLabel.setText(language.get("label.assignBranches"));
	}

	/**
	 * Used when creating a group: compares against the children of the given parent, or the
	 * top-level groups when it is null, ignoring case, so "North" clashes with "north".
	 */
	protected boolean isUsed(String name, BranchGroupUI selectedBranchGroup) {
		List<BranchGroupUI> groupsToCheck = null;

		if (selectedBranchGroup == null) {
			groupsToCheck = allBranchGroups;
		} else {
			groupsToCheck = selectedBranchGroup.getSubGroups();
		}

		for (BranchGroupUI existing : groupsToCheck) {
			if (name.equalsIgnoreCase(existing.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Used when renaming: the same sibling check, but the group with groupId is skipped so it
	 * never clashes with itself.
	 */
	protected boolean isUsed(Integer groupId, String name, BranchGroupUI parentBranchGroup) {
		List<BranchGroupUI> groupsToCheck = null;

		if (parentBranchGroup == null) {
			groupsToCheck = allBranchGroups;
		} else {
			groupsToCheck = parentBranchGroup.getSubGroups();
		}

		for (BranchGroupUI existing : groupsToCheck) {
			if (! groupId.equals(existing.getId())) {
				if (name.equalsIgnoreCase(existing.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The OK button removes all branches and then closes the dialog. The custom button toggles the
	 * user list and flips its caption between show and hide.
	 */
	private void initialiseRemoveAllBranchesDialog() {
		removeBranchesDialogContent = new ModifyBranchGroupWarningWidget(language);
		removeAllBranchesDialog = new DialogBoxClosable(language, "label.modifySubgroup", removeBranchesDialogContent);
		removeAllBranchesDialog.addOkButton("label.modify", new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				removeAllBranchesFromBranchGroup();
				removeAllBranchesDialog.hide();
			}
		});
		removeAllBranchesDialog.addCustomButton("label.showUsers", new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				ModifyBranchGroupWarningWidget content = (ModifyBranchGroupWarningWidget) removeAllBranchesDialog.getContent();
				Boolean expanded = content.toggleUserList();
				if (expanded) {
					removeAllBranchesDialog.setCustomButtonCaption(language.get("label.hideUsers"));
				} else {
					removeAllBranchesDialog.setCustomButtonCaption(language.get("label.showUsers"));
				}
			}
		});
	}

	/**
	 * Same dialog shape as the remove-all one, but OK removes only the highlighted branches.
	 */
	private void initialiseRemoveSelectedBranchesDialog() {
		removeBranchesDialogContent = new ModifyBranchGroupWarningWidget(language);
		removeSelectedBranchesDialog = new DialogBoxClosable(language, "label.modifySubgroup", removeBranchesDialogContent);
		removeSelectedBranchesDialog.addOkButton("label.modify", new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				removeSelectedBranchesFromBranchGroup();
				removeSelectedBranchesDialog.hide();
			}
		});
		removeSelectedBranchesDialog.addCustomButton("label.showUsers", new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				ModifyBranchGroupWarningWidget content = (ModifyBranchGroupWarningWidget) removeSelectedBranchesDialog.getContent();
				Boolean expanded = content.toggleUserList();
				if (expanded) {
					removeSelectedBranchesDialog.setCustomButtonCaption(language.get("label.hideUsers"));
				} else {
					removeSelectedBranchesDialog.setCustomButtonCaption(language.get("label.showUsers"));
				}
			}
		});
	}

	/**
	 * The OK handler checks for an empty or duplicate name inside the dialog, then builds an
	 * unsaved group under the current selection.
	 */
	private void initialiseCreateBranchGroupDialog() {
		createBranchGroupDialogContent = new BranchGroupWidget(language);
		createBranchGroupDialog = new DialogBoxClosable(language, "label.createSubgroup", createBranchGroupDialogContent);
		createBranchGroupDialog.addOkButton("label.addBranchGroup", new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				String name = ((BranchGroupWidget) createBranchGroupDialog.getContent()).getName();
				if (name != null && ! name.equals("")) {

					if (isUsed(name, selectedBranchGroup)) {
						showDialogErrorMessage("error.gui.branchgroup.exists", name);
					} else {
						String description = ((BranchGroupWidget) createBranchGroupDialog.getContent()).getDescription();

						BranchGroupUI branchGroup = new BranchGroupUI();
						// unsaved groups get negative ids until the server assigns real ones
						branchGroup.setId(temporaryBranchGroupId);
						// The next created group gets the following lower id, e.g. -2 after -1.
						temporaryBranchGroupId--;
						branchGroup.setName(name);
						branchGroup.setDescription(description);
						// The parent is null when creating at the top level.
						branchGroup.setParent(selectedBranchGroup);
						branchGroup.setSubGroups(new ArrayList<BranchGroupUI>());
						branchGroup.setBranches(new ArrayList<BranchListRowUI>());
						// A child shares its parent's grouping unit; a new top-level group is its
						// own grouping unit.
						if (selectedBranchGroup != null) {
							branchGroup.setGroupingUnit(selectedBranchGroup.getGroupingUnit());
						} else {
							branchGroup.setGroupingUnit(branchGroup);
						}

						// Added before hiding so the tree and table already show the new group
						// when the dialog closes.
						addBranchGroupToBranchHierarchy(branchGroup);
						createBranchGroupDialog.hide();
						setEditing(true);
					}
				} else {
					showDialogErrorMessage("error.gui.branchGroupNameMissing");
				}
			}
		});
	}

	public HashMap<Integer, BranchGroupUI> getBranchMap() {
		return branchMap;
	}

	public void setBranchMap(HashMap<Integer, BranchGroupUI> branchMap) {
		this.branchMap = branchMap;
	}

	@Override
	public void setEditing(boolean editing) {
		this.editing = editing;
	}

	@Override
	public void setPresenter(BranchHierarchyPresenter presenter) {
		this.presenter = presenter;
	}

	@Override
	public void showSuccessMessage(String message){
		// Messages are language keys, translated here before reaching the shared status bar.
		RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get(message), StatusMessageView.Status.SUCCESS);
	}

	@Override
	public void showErrorMessage(String message, String... argValues) {
		RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get(message, argValues), StatusMessageView.Status.ERROR);
	}

	@Override
	public void showDialogErrorMessage(String message, String... argValues) {
		// Dialog errors always go to the create-group dialog, the only dialog that calls this.
		createBranchGroupDialog.showErrorMessage(language.get(message, argValues));
	}

	@Override
	public void showErrorMessage(String message){
		RootLayoutPresenterFactory.getPresenter().showStatusMessage(language.get(message), StatusMessageView.Status.ERROR);
	}

	@Override
	public void showDialogErrorMessage(String message){
		createBranchGroupDialog.showErrorMessage(language.get(message));
	}

	@Override
	public void hideBranchGroupDialog() {
		((BranchGroupWidget) createBranchGroupDialog.getContent()).clearFields();
		createBranchGroupDialog.hide();
	}

	/**
	 * Two modes: with a selection it fills every panel for that group; without one it shows the
	 * top-level groups and clears the branch lists and map.
	 */
	public void rebuildBranchHierarchy() {
		if (selectedBranchGroup != null) {
			// The map covers the whole grouping unit, not just the selected group, so branches
			// held anywhere in that unit are hidden from the available list while branches in
			// other units stay listed.
			rebuildBranchMap(selectedBranchGroup.getGroupingUnit());
			currentGroupingUnit = selectedBranchGroup.getGroupingUnit();
			branchGroupNameInput.setValue(selectedBranchGroup.getName());
			branchGroupDescription.setValue(selectedBranchGroup.getDescription());
			subGroupDataProvider.setList(selectedBranchGroup.getSubGroups());
			// Must follow rebuildBranchMap because the available list is filtered by the map.
			updateAvailableBranchList();
			updateSelectedBranchList();
		} else {
			branchGroupNameInput.setValue(language.get("label.branchHierarchy"));
			branchGroupDescription.setValue(language.get("label.topLevel"));
			selectedBranchGroup = null;
			currentGroupingUnit = null;
			branchMap.clear();
			selectedBranches.clear();
			availableBranches.clear();
			subGroupDataProvider.setList(allBranchGroups);
		}
	}

	private void rebuildBranchMap(BranchGroupUI groupingUnit) {
		branchMap.clear();
		addToBranchMap(groupingUnit);
	}

	/**
	 * Recursive over sub-groups; if one branch appears in two groups, the later visit overwrites
	 * the map entry.
	 */
	private void addToBranchMap(BranchGroupUI branchGroup) {
		if (branchGroup.getBranches() != null) {
			for (BranchListRowUI branch : branchGroup.getBranches()) {
				branchMap.put(branch.getId(), branchGroup);
			}
		}
		if (branchGroup.getSubGroups() != null) {
			for (BranchGroupUI subGroup : branchGroup.getSubGroups()) {
				addToBranchMap(subGroup);
			}
		}
	}

	/**
	 * Lists every branch whose id is not in branchMap, in allBranches order.
	 */
	private void updateAvailableBranchList() {
		availableBranches.clear();
		for (BranchListRowUI branch : allBranches) {
			if (!branchMap.containsKey(branch.getId())) {
				availableBranches.addItem(branch.getName());
			}
		}
	}

	private void updateSelectedBranchList() {
		selectedBranches.clear();
		for (BranchListRowUI branch : selectedBranchGroup.getBranches()) {
			selectedBranches.addItem(branch.getName());
		}
	}

	/**
	 * The list box is not changed inside the loop, so indexes stay stable; both lists are
	 * refreshed once afterwards. The map, the group's branches and the tree are updated for each
	 * branch.
	 */
	private void addSelectedBranchesToBranchGroup() {
		for (int i = 0; i < availableBranches.getItemCount(); i++) {
			if (availableBranches.isItemSelected(i)) {
				BranchListRowUI branch = findBranch(availableBranches.getItemText(i));
				branchMap.put(branch.getId(), selectedBranchGroup);
				selectedBranchGroup.getBranches().add(branch);
				branchHierarchy.addBranch(selectedBranchGroup.getId(), branch.getName(), branch.isEnabled());
			}
		}
		updateAvailableBranchList();
		updateSelectedBranchList();
		setEditing(true);
	}

	/**
	 * Number of highlighted items in a multi-select list box.
	 */
	private Integer countBranches(ListBox box) {
		Integer count = 0;

		for (int i = 0; i < box.getItemCount(); i++) {
			if (box.isItemSelected(i)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Each branch is matched by id within the selected group, removed from the group, the map and
	 * the tree, and only a real removal sets editing.
	 */
	private void removeSelectedBranchesFromBranchGroup() {
		for (int i = 0; i < selectedBranches.getItemCount(); i++) {
			if (selectedBranches.isItemSelected(i)) {
				BranchListRowUI branch = findBranch(selectedBranches.getItemText(i));
				branchMap.remove(branch.getId());
				for (int index = 0; index < selectedBranchGroup.getBranches().size(); index++) {
					if (selectedBranchGroup.getBranches().get(index).getId().equals(branch.getId())) {
						selectedBranchGroup.getBranches().remove(index);
						branchHierarchy.removeBranch(selectedBranchGroup.getId(), branch.getName());
						setEditing(true);
					}
				}
			}
		}
		updateAvailableBranchList();
		updateSelectedBranchList();
	}

	/**
	 * Moves every listed available branch into the selected group, highlighted or not.
	 */
	private void addAllBranchesToBranchGroup() {
		for (int i = 0; i < availableBranches.getItemCount(); i++) {
			BranchListRowUI branch = findBranch(availableBranches.getItemText(i));
			branchMap.put(branch.getId(), selectedBranchGroup);
			selectedBranchGroup.getBranches().add(branch);
			branchHierarchy.addBranch(selectedBranchGroup.getId(), branch.getName(), branch.isEnabled());
		}
		updateAvailableBranchList();
		updateSelectedBranchList();
		setEditing(true);
	}

	/**
	 * Empties the selected group branch by branch so the map and tree stay in step, and marks the
	 * view as edited even when the group was already empty.
	 */
	private void removeAllBranchesFromBranchGroup() {
		for (int i = 0; i < selectedBranches.getItemCount(); i++) {
			BranchListRowUI branch = findBranch(selectedBranches.getItemText(i));
			branchMap.remove(branch.getId());

			for (int index = 0; index < selectedBranchGroup.getBranches().size(); index++) {
				if (selectedBranchGroup.getBranches().get(index).getId().equals(branch.getId())) {
					selectedBranchGroup.getBranches().remove(index);
					branchHierarchy.removeBranch(selectedBranchGroup.getId(), branch.getName());
				}
			}
		}
		updateAvailableBranchList();
		updateSelectedBranchList();
		setEditing(true);
	}

	/**
	 * Returns distinct user names in order of first appearance; e.g. a group with [a, b] and a
	 * child with [b, c] gives [a, b, c].
	 */
	private List<String> getUsersAssignedToSelectedBranchGroup(BranchGroupUI branchGroup) {
		List<String> result = new ArrayList<String>();
		addAssignedUsers(result, branchGroup);
		return result;
	}

	/**
	 * The contains check keeps duplicates out when several groups list the same user.
	 */
	private void addAssignedUsers(List<String> listToFill, BranchGroupUI branchGroup) {
		if (branchGroup.getAssignedUsers() != null) {
			for (String user : branchGroup.getAssignedUsers()) {
				if (! listToFill.contains(user)) {
					listToFill.add(user);
				}
			}
		}

		if (branchGroup.getSubGroups() != null) {
			for (BranchGroupUI subGroup : branchGroup.getSubGroups()) {
				addAssignedUsers(listToFill, subGroup);
			}
		}
	}

	@UiHandler("createBranchGroupAnchor")
	void handleClick(ClickEvent event) {
		createBranchGroupDialog.center();
		createBranchGroupDialog.hideErrorMessage();
		((BranchGroupWidget) createBranchGroupDialog.getContent()).clearFields();
	}

	@Override
	public void displayBranches(List<BranchListRowUI> result) {
		this.allBranches = result;
		branchHierarchy.refresh();
	}
}
