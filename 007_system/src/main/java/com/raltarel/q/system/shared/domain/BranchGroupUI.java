/*
 * Holds one node of a group tree for GWT RPC transfer. Each group points up to its parent and its
 * grouping unit, and down to its sub-groups and branch rows, so one object graph can carry a whole
 * hierarchy. The class only stores references and keeps no link consistent. Setting a parent does
 * not add this group to that parent's sub-groups, so callers must update both sides themselves.
 */
package com.raltarel.q.system.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.List;

/**
 * A group of the branch hierarchy. A top-level group is its own grouping unit; unsaved groups have negative ids.
 */
public class BranchGroupUI implements IsSerializable {

    private Integer id;
    private String name;
    private String description;
    /**
     * A top-level group refers to itself here, which makes the graph cyclic. Code that climbs
     * through grouping units must stop when the reference equals the group itself.
     */
    private BranchGroupUI groupingUnit;
    private BranchGroupUI parent;
    /**
     * None of the three lists is initialized, so each list getter returns null until its setter
     * has run.
     */
    private List<String> assignedUsers;
    private List<BranchGroupUI> subGroups;
    private List<BranchListRowUI> branches;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public BranchGroupUI getGroupingUnit() {
        return groupingUnit;
    }

    public void setGroupingUnit(BranchGroupUI groupingUnit) {
        this.groupingUnit = groupingUnit;
    }

    public BranchGroupUI getParent() {
        return parent;
    }

    public void setParent(BranchGroupUI parent) {
        this.parent = parent;
    }

    public List<String> getAssignedUsers() {
        return assignedUsers;
    }

    public void setAssignedUsers(List<String> assignedUsers) {
        this.assignedUsers = assignedUsers;
    }

    public List<BranchGroupUI> getSubGroups() {
        return subGroups;
    }

    public void setSubGroups(List<BranchGroupUI> subGroups) {
        this.subGroups = subGroups;
    }

    public List<BranchListRowUI> getBranches() {
        return branches;
    }

    public void setBranches(List<BranchListRowUI> branches) {
        this.branches = branches;
    }
}
