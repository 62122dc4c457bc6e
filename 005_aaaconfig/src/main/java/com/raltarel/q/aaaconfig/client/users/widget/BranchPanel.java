/*
 * Shows a user's accessible branches as a checkbox tree and keeps that tree and the
 * UserBranchGroupUI model in step. updateBranchGroup stores the model root, fills the
 * grouping-unit list and rebuilds the tree, giving each group and branch a checkbox index that is
 * also written back into the model. Each checkbox click comes back through onClick, which looks up
 * the clicked item in the model by that index, changes its selection and the selection of its
 * relatives, then re-renders the tree. The grouping-unit list stays disabled while anything is
 * selected, so the unit can only change once every current branch has been deselected.
 */
package com.raltarel.q.aaaconfig.client.users.widget;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.aaaconfig.client.users.UserEditView;
import com.raltarel.q.aaaconfig.shared.domain.UserBranchGroupUI;
import com.raltarel.q.aaaconfig.shared.domain.UserBranchUI;
import com.raltarel.q.common.gwt.component.QCheckBoxTree;
import com.raltarel.q.common.gwt.component.QCheckBoxTreeItem;
import com.raltarel.q.common.gwt.language.QLanguage;

public class BranchPanel extends Composite implements ClickHandler {

	public BranchPanel(UserEditView parent, QLanguage language){
		this.language = language;
		this.parentView = parent;
		initWidget(uiBinder.createAndBindUi(this));
		accessLabel.setText(language.get("label.giveAccessBy"));
		accessGroup.addChangeHandler(new ChangeHandler(){
			@Override
			public void onChange(ChangeEvent event) {
				// Passes the chosen grouping unit's text to the parent view.
				parentView.getGroupingUnit(accessGroup.getValue(accessGroup.getSelectedIndex()));
			}
		});
	}

	interface BranchPanelUiBinder extends UiBinder<Widget, BranchPanel>{}
	private static BranchPanelUiBinder uiBinder = (BranchPanelUiBinder)GWT.create(BranchPanelUiBinder.class);

	private QLanguage language;
	/**
	 * Model root that every selection method reads and changes; null means no hierarchy exists.
	 */
	private UserBranchGroupUI branchGroup;
	private UserEditView parentView;

	@UiField
	Label infoMessage;
	@UiField
	Label accessLabel;
	@UiField
	ListBox accessGroup = new ListBox();
	@UiField
	FlexTable branchTable;

	private QCheckBoxTree branchHierarchy;

	/**
	 * Static, so it is shared by all panels and never reset: a rebuild goes on counting from where
	 * the last one stopped rather than from 1.
	 */
	private static Integer checkBoxIndex = 1;

	public void setBranchGroup(UserBranchGroupUI branchGroup){
		this.branchGroup = branchGroup;
	}

	public void setInfoMessage(String msg){
		infoMessage.setText(msg);
	}
	
	public UserBranchGroupUI getBranchGroup(){
		return branchGroup;
	}

	public void updateBranchGroup(UserBranchGroupUI branchGroup){
		setBranchGroup(branchGroup);
		showUserBranchHierarchy();
	}

	public void showUserBranchHierarchy(){
		// With no model the grouping-unit label and list are hidden and only the warning is shown.
		accessLabel.setVisible(branchGroup != null);
		accessGroup.setVisible(branchGroup != null);
		accessGroup.clear();
		if(branchGroup == null){
			setInfoMessage(language.get("label.warningNoBranchHierachyExists"));
		}else{
			for(String groupingUnit : branchGroup.getGroupingUnits()){
				accessGroup.addItem(groupingUnit);
			}
			// Preselects the unit whose text equals the group's name; if none matches, the list
			// keeps its default selection.
			for(int i = 0; i < accessGroup.getItemCount(); i++ ){
				if(accessGroup.getItemText(i).equals(branchGroup.getName())){
					accessGroup.setSelectedIndex(i);
					break;
				}
			}
			if(notEmpty(branchGroup)){
				accessGroup.setEnabled(false);
				setInfoMessage(language.get("label.noteDeselectCurrentBranches"));
			}
			updateBranchGroupTree(branchGroup);
		}
	}

	private void updateBranchGroupTree(UserBranchGroupUI branchGroup){
		// A new tree replaces the old one in cell 0,0 on every call, so no old items or handlers
		// carry over.
		branchHierarchy = new QCheckBoxTree(language.get("label.branchHierarchy"), "images/branch_group.png");
		branchTable.setWidget(0, 0, branchHierarchy);
		branchHierarchy.addItem(branchHierarchy.getRootItem(), addBranchGroup(branchGroup));
		branchHierarchy.expandItem(branchHierarchy.getRootItem());
		branchHierarchy.updateNode();
	}

	private QCheckBoxTreeItem addBranchGroup(UserBranchGroupUI branchGroup){
		QCheckBoxTreeItem subGroupItem;
		// Shows the counts as "subgroups/branches"; for example, 2 subgroups and 5 branches give
		// "2/5".
		String subitemCount = Integer.toString(branchGroup.getSubGroups().size()) + "/" +Integer.toString(branchGroup.getBranches().size());
		// Items are numbered depth first: the group, then its own branches, then each subgroup in
		// turn. On a panel's first build the root gets 1 and its three branches get 2, 3 and 4.
		subGroupItem = new QCheckBoxTreeItem(branchGroup.getId(), branchGroup.getName(), subitemCount, true, true, this, checkBoxIndex);
		checkBoxIndex++;
		branchGroup.setCheckBoxIndex(subGroupItem.getCheckBoxIndex());
		subGroupItem.setChecked(branchGroup.getSelected());
		subGroupItem.setEnabled(branchGroup.getEnabled());
		if(branchGroup.getSubGroups() == null && branchGroup.getBranches() == null){
			return subGroupItem;
		}
		if(branchGroup.getBranches() != null){
			for(UserBranchUI branch : branchGroup.getBranches()){
				QCheckBoxTreeItem branchItem = new QCheckBoxTreeItem(branch.getId(), branch.getName(), "Branch", true, false, this, checkBoxIndex);
				checkBoxIndex ++ ;
				branchItem.setChecked(branch.getSelected());
				branchItem.setEnabled(branch.getEnabled());
				branch.setCheckBoxIndex(branchItem.getCheckBoxIndex());
				branchHierarchy.addItem(subGroupItem, branchItem);
			}
		}
		if(branchGroup.getSubGroups() != null){
			for(UserBranchGroupUI subGroup : branchGroup.getSubGroups()){
				branchHierarchy.addItem(subGroupItem, addBranchGroup(subGroup));
			}
		}
		// Expands groups that have a selection somewhere below them but are not selected
		// themselves, so partial selections are visible.
		if(notEmpty(branchGroup) && !branchGroup.getSelected()){
			branchHierarchy.expandItem(subGroupItem);
		}
		return subGroupItem;
	}

	private void setBranchSelected(Integer index, Boolean selected){
		// Changes the model first, then mirrors the change on the tree's checkbox with the same
		// index.
		if(selected){
			selectBranchItem(branchGroup, index);
			branchHierarchy.checkItem(index, false);
		}else{
			deselectBranchItem(branchGroup, index);
			branchHierarchy.uncheckItem(index, false);
		}
		branchHierarchy.updateNode();
	}

	/**
	 * True when any direct branch is selected or any subgroup is non-empty. The group's own
	 * selected flag decides the result only when it has no subgroup list, or when it is also the
	 * last value left in result.
	 */
	private Boolean notEmpty(UserBranchGroupUI branchGroup) {
		Boolean result = false;
		if(!branchGroup.getSelected() && branchGroup.getBranches() == null && branchGroup.getSubGroups() == null){
			result = false;
		}
		if(branchGroup.getSelected()){
			result = true;
		}
		if(branchGroup.getBranches() != null){
			for(UserBranchUI branch : branchGroup.getBranches()){
				if(branch.getSelected()){
					return true;
				}
			}
		}
		if(branchGroup.getSubGroups() != null){
			for(UserBranchGroupUI subGroup : branchGroup.getSubGroups()){
				result = notEmpty(subGroup);
				if(result){
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * Selecting a group cascades down, marking every branch and nested group beneath it.
	 */
	private void selectBranchGroup(UserBranchGroupUI branchGroup){
		branchGroup.setSelected(true);
		for(UserBranchUI branch : branchGroup.getBranches()){
			branch.setSelected(true);
		}
		for(UserBranchGroupUI subGroup : branchGroup.getSubGroups()){
			selectBranchGroup(subGroup);
		}
	}

	/**
	 * Looks up the item by checkbox index. A group match selects its whole subtree, a branch match
	 * selects only that branch, and ancestors are not changed.
	 */
	private void selectBranchItem(UserBranchGroupUI branchGroup, Integer checkBoxIndex){
		if(branchGroup == null){
			return;
		}
		if(branchGroup.getCheckBoxIndex().equals(checkBoxIndex)){
			selectBranchGroup(branchGroup);
			return;
		}
		for(UserBranchUI branch : branchGroup.getBranches()){
			if(branch.getCheckBoxIndex().equals(checkBoxIndex)){
				branch.setSelected(true);
				return;
			}
		}
		for(UserBranchGroupUI subGroup : branchGroup.getSubGroups()){
			selectBranchItem(subGroup, checkBoxIndex);
		}
	}

	/**
	 * Same clearing as the index overload, but items are matched by name, so every group or branch
	 * with that name in the subtree is cleared.
	 */
	private void deselectBranchItem(UserBranchGroupUI branchGroup, String identifier){
		if(branchGroup == null){
			return;
		}
		if(branchGroup.getName().equals(identifier)){
			branchGroup.setSelected(false);
			for(UserBranchUI branch : branchGroup.getBranches()){
				branch.setSelected(false);
			}
			for(UserBranchGroupUI subGroup : branchGroup.getSubGroups()){
				deselectBranchItem(subGroup, subGroup.getName());
			}
			// Ancestors are cleared because a parent cannot stay selected once part of it is
			// deselected; this relies on the parent links set when the model was built.
			deselectBranchItem(branchGroup.getParent());
		}
		for(UserBranchUI branch : branchGroup.getBranches()){
			if(branch.getName().equals(identifier)){
				branch.setSelected(false);
				deselectBranchItem(branch.getParent());
			}
		}
		for(UserBranchGroupUI subGroup : branchGroup.getSubGroups()){
			deselectBranchItem(subGroup, identifier);
		}
	}

	/**
	 * Does not return after a match: the search carries on through the remaining branches and
	 * subgroups.
	 */
	private void deselectBranchItem(UserBranchGroupUI branchGroup, Integer checkBoxIndex){
		if(branchGroup == null){
			return;
		}
		if(branchGroup.getCheckBoxIndex().equals(checkBoxIndex)){
			branchGroup.setSelected(false);
			for(UserBranchUI branch : branchGroup.getBranches()){
				branch.setSelected(false);
			}
			for(UserBranchGroupUI subGroup : branchGroup.getSubGroups()){
				// Descendants are cleared by name through the String overload, which clears each
				// subgroup's contents too.
				deselectBranchItem(subGroup, subGroup.getName());
			}
			deselectBranchItem(branchGroup.getParent());
		}
		for(UserBranchUI branch : branchGroup.getBranches()){
			if(branch.getCheckBoxIndex().equals(checkBoxIndex)){
				branch.setSelected(false);
				deselectBranchItem(branch.getParent());
			}
		}
		for(UserBranchGroupUI subGroup : branchGroup.getSubGroups()){
			deselectBranchItem(subGroup, checkBoxIndex);
		}
	}

	/**
	 * Walks the parent chain up to the root and clears the selected flag of each ancestor.
	 */
	private void deselectBranchItem(UserBranchGroupUI branchGroup){
		if(branchGroup == null){
			return;
		}
		branchGroup.setSelected(false);
		deselectBranchItem(branchGroup.getParent());
	}

	@Override
	public void onClick(ClickEvent event) {
		if(event.getSource() instanceof CheckBox){
			CheckBox checkbox = (CheckBox)event.getSource();
			// The tab index is the key that matches the checkBoxIndex values stored in the model.
			Integer index = checkbox.getTabIndex();
			setBranchSelected(index, checkbox.getValue());
			// Re-enables the grouping-unit list only once nothing is selected anywhere in the
			// model, and swaps the info message to match.
			if(!notEmpty(branchGroup)){
				accessGroup.setEnabled(true);
				setInfoMessage(language.get(""));
			}else{
				accessGroup.setEnabled(false);
				setInfoMessage(language.get("label.noteDeselectCurrentBranches"));
			}
		}
	}
	
	public Boolean isBranchSelected(){
		return isBranchSelected(branchGroup);
	}
	
	/**
	 * Counts only branch flags, not group flags, so a selected group with no selected branches
	 * returns false.
	 */
	private Boolean isBranchSelected(UserBranchGroupUI bg){
		for(UserBranchUI branch : bg.getBranches()){
			if(branch.getSelected()){
				return true;
			}
		}
		if(bg.getSubGroups() != null){
			for(UserBranchGroupUI sg : bg.getSubGroups()){
				if(isBranchSelected(sg)){
					return true;
				}
			}
		}
		return false;
	}

}
