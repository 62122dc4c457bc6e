/*
 * Builds a GWT Tree of branch groups from the view's group list under one translated root node,
 * and keeps it in step with edits. Nodes can be renamed, branches added or removed, and the whole
 * tree rebuilt. initialize must run before refresh does anything, since refresh needs both view
 * and language. Group nodes are found by name or id through a depth-first search; branch nodes
 * carry no object and are matched by text only.
 */
package com.raltarel.q.system.client.branch.widget;

import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Tree;
import com.google.gwt.user.client.ui.TreeItem;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.q.system.client.branch.BranchHierarchyView;
import com.raltarel.q.system.shared.domain.BranchGroupUI;
import com.raltarel.q.system.shared.domain.BranchListRowUI;

import java.util.List;

/**
 * Tree of the branch hierarchy: a node per group, holding its subgroups and then its branches.
 * Selecting a group makes it the view's selected group; selecting a branch selects that branch.
 * Group nodes carry their group, branch nodes carry nothing.
 */
public class BranchGroupTree extends Composite {

	private Tree tree = new Tree();
	private BranchHierarchyView view;
	private QLanguage language;

	public BranchGroupTree() {
		initWidget(tree);
		tree.addSelectionHandler(new SelectionHandler<TreeItem>() {
			@Override
			public void onSelection(SelectionEvent<TreeItem> event) {
				TreeItem item = event.getSelectedItem();
				// Selecting a group sets, as the view's selected group, the group the view finds
				// for the node's object, then rebuilds the hierarchy.
				if (item.getUserObject() instanceof BranchGroupUI) {
					view.setSelectedBranchGroup(view.findBranchGroup((BranchGroupUI) item.getUserObject()));
					view.rebuildBranchHierarchy();
				} else if (item.getUserObject() == null && item.getParentItem() != null) {
					view.setSelectedBranch(item.getText());
				}
			}
		});
	}

	public void initialize(BranchHierarchyView view, QLanguage language) {
		this.view = view;
		this.language = language;
		refresh();
	}

	/**
	 * Rebuilds the whole tree from the view's groups, collapsed.
	 */
	public void refresh() {
		tree.clear();
		if (view == null || view.getAllBranchGroups() == null) {
			return;
		}
		// The root is opened so that the top-level groups are visible.
		TreeItem root = tree.addTextItem(language.get("label.branchHierarchy"));
		for (BranchGroupUI group : view.getAllBranchGroups()) {
			root.addItem(createItem(group));
		}
		root.setState(true);
	}

	/**
	 * Rebuilds the tree and opens the path to the group with the given name.
	 */
	public void refresh(String groupName) {
		refresh();
		// Opens the matching group and every ancestor up to the root; an unknown name leaves only
		// the root open.
		TreeItem item = findGroupItem(groupName);
		while (item != null) {
			item.setState(true);
			item = item.getParentItem();
		}
	}

	/**
	 * Renames the first group node whose text equals oldName; the group object on the node is left
	 * unchanged.
	 */
	public void updateNode(String oldName, String newName) {
		TreeItem item = findGroupItem(oldName);
		if (item != null) {
			item.setText(newName);
		}
	}

	/**
	 * Does nothing when no node has that group id. Otherwise it appends the branch after the
	 * existing children and opens the group.
	 */
	public void addBranch(Integer groupId, String branchName, boolean enabled) {
		TreeItem groupItem = findGroupItem(groupId);
		if (groupItem != null) {
			addBranchItem(groupItem, branchName, enabled);
			groupItem.setState(true);
		}
	}

	public void removeBranch(Integer groupId, String branchName) {
		TreeItem groupItem = findGroupItem(groupId);
		if (groupItem == null) {
			return;
		}
		// Removes only the first branch child with that text, so with two same-named branches one
		// remains. Subgroups are skipped because they carry an object.
		for (int i = 0; i < groupItem.getChildCount(); i++) {
			TreeItem child = groupItem.getChild(i);
			if (child.getUserObject() == null && branchName.equals(child.getText())) {
				child.remove();
				return;
			}
		}
	}

	private TreeItem createItem(BranchGroupUI group) {
		TreeItem item = new TreeItem();
		item.setText(group.getName());
		item.setUserObject(group);
		// Subgroups are added before branches, recursively; null lists count as empty.
		if (group.getSubGroups() != null) {
			for (BranchGroupUI subGroup : group.getSubGroups()) {
				item.addItem(createItem(subGroup));
			}
		}
		List<BranchListRowUI> branches = group.getBranches();
		if (branches != null) {
			for (BranchListRowUI branch : branches) {
				addBranchItem(item, branch.getName(), branch.isEnabled());
			}
		}
		return item;
	}

	private void addBranchItem(TreeItem groupItem, String branchName, boolean enabled) {
		TreeItem branchItem = groupItem.addTextItem(branchName);
		// Disabled branches get the "disabled" style name.
		if (!enabled) {
			branchItem.addStyleName("disabled");
		}
	}

	private TreeItem findGroupItem(String name) {
		for (int i = 0; i < tree.getItemCount(); i++) {
			TreeItem found = findGroupItem(tree.getItem(i), name, null);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private TreeItem findGroupItem(Integer groupId) {
		for (int i = 0; i < tree.getItemCount(); i++) {
			TreeItem found = findGroupItem(tree.getItem(i), null, groupId);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Searches depth-first, parents before children, and the first match wins, so a duplicate name
	 * resolves to the one met first. Passing a name matches by text and passing an id matches
	 * group.getId(); the other argument is null.
	 */
	private TreeItem findGroupItem(TreeItem item, String name, Integer groupId) {
		if (item.getUserObject() instanceof BranchGroupUI) {
			BranchGroupUI group = (BranchGroupUI) item.getUserObject();
			if ((name != null && name.equals(item.getText())) || (groupId != null && groupId.equals(group.getId()))) {
				return item;
			}
		}
		for (int i = 0; i < item.getChildCount(); i++) {
			TreeItem found = findGroupItem(item.getChild(i), name, groupId);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
