/*
 * Holds one node of a user's branch tree for transfer: a group carries its own branches and,
 * through subGroups, further nodes of the same type, so a whole tree hangs from one root. Nothing
 * here walks or checks the tree. The lists start empty and the getters hand out the live lists, so
 * callers build the tree by adding to them.
 */
package com.raltarel.qp.usermgmt.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A branch group in the branch tree of a user, with its branches and sub groups.
 */
public class UserBranchGroupDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;

    private String name;

    /**
     * Boxed Boolean, so besides true and false it reads null when never set; selected behaves the
     * same way.
     */
    private Boolean enabled;

    private Boolean selected;

    private List<String> groupingUnits = new ArrayList<>();

    private List<UserBranchDTO> branches = new ArrayList<>();

    private List<UserBranchGroupDTO> subGroups = new ArrayList<>();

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

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public List<String> getGroupingUnits() {
        return groupingUnits;
    }

    public void setGroupingUnits(List<String> groupingUnits) {
        this.groupingUnits = groupingUnits;
    }

    public List<UserBranchDTO> getBranches() {
        return branches;
    }

    public void setBranches(List<UserBranchDTO> branches) {
        this.branches = branches;
    }

    public List<UserBranchGroupDTO> getSubGroups() {
        return subGroups;
    }

    public void setSubGroups(List<UserBranchGroupDTO> subGroups) {
        this.subGroups = subGroups;
    }
}
