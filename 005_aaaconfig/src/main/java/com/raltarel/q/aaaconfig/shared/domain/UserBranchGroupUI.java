/*
 * Node in a tree of branch groups used for choosing a user's branches: each group knows its
 * parent, child groups, branches and grouping-unit names, and carries selected and enabled flags
 * plus a checkbox index. getSelectedBranches walks down through subGroups only, gathering the
 * selected branches of the whole subtree.
 */
package com.raltarel.q.aaaconfig.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserBranchGroupUI implements IsSerializable {

    private Integer          id;
    private String           name;
    /**
     * Defaults to false, while enabled starts as null.
     */
    private Boolean          selected = false;
    private Boolean          enabled;

    private UserBranchGroupUI parent;
    private List<UserBranchGroupUI> subGroups;
    private List<UserBranchUI> branches;
    private List<String> groupingUnits;
    
    /**
     * Package-private, so classes in this package can also set it directly without the setter.
     */
    Integer checkBoxIndex;


    public UserBranchGroupUI() {

    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public UserBranchGroupUI getParent() {
        return parent;
    }

    public void setParent(UserBranchGroupUI parent) {
        this.parent = parent;
    }

    public List<UserBranchGroupUI> getSubGroups() {
        return subGroups;
    }

    public void setSubGroups(List<UserBranchGroupUI> subGroups) {
        this.subGroups = subGroups;
    }

    public List<UserBranchUI> getBranches() {
        return branches;
    }

    public void setBranches(List<UserBranchUI> branches) {
        this.branches = branches;
    }

    public List<String> getGroupingUnits() {
    	// Sorts the stored list in place on every call, in natural case-sensitive String order, so
    	// the caller's list stays sorted afterwards; a null list throws NullPointerException.
    	Collections.sort(groupingUnits);
    	return groupingUnits;
    }

    public void setGroupingUnits(List<String> groupingUnits) {
		this.groupingUnits = groupingUnits;
	}

	public Integer getCheckBoxIndex() {
		return checkBoxIndex;
	}

	public void setCheckBoxIndex(Integer checkBoxIndex) {
		this.checkBoxIndex = checkBoxIndex;
	}

	public List<UserBranchUI> getSelectedBranches()
    {
        List<UserBranchUI> result = new ArrayList<UserBranchUI>();
        // Branches and subgroups may be null, and null lists are skipped rather than iterated.
        if( getBranches() != null )
        {
            for( UserBranchUI branchUI : getBranches() )
            {
                if( branchUI.getSelected() )
                {
                    result.add(branchUI);
                }
            }
        }
        // The result is depth-first: this group's selected branches come first, then each
        // subgroup's results in list order, so own branch B1, then child C's B2, then grandchild
        // D's B3.
        if( getSubGroups() != null && getSubGroups().size() != 0 )
        {
            for( UserBranchGroupUI branchGroupUI : getSubGroups() )
            {
                result.addAll( branchGroupUI.getSelectedBranches() );
            }
        }
        return result;
    }
}
