/*
 * Serializable bean that describes one branch group as a node in a tree. It holds the group's own
 * id, name and description, and lists of nested sub-groups, branches and user names. It links
 * upward to a parent and to a grouping unit, both as ids and as full objects. It has only a
 * no-argument constructor and plain getters and setters that store and return the given references
 * without checks or copies.
 */
package com.raltarel.qp.cfm.api.dto;

import com.raltarel.qp.api.Branch;

import java.io.Serializable;
import java.util.List;

public class BranchGroupDTO implements Serializable {

    private static final long serialVersionUID = 1L;
    private Integer id;
    private String name;
    private String description;
    /**
     * Child groups have this same type, so one DTO can carry a whole subtree, and serializing it
     * also writes every group reachable through subGroups, parent and groupingUnit.
     */
    private List<BranchGroupDTO> subGroups;
    private List<Branch> branches;
    private List<String> userNames;
    /**
     * The id fields and the object fields for grouping unit and parent are set separately, and
     * nothing here keeps groupingUnitId equal to the id of groupingUnit, so callers must fill
     * whichever form they read.
     */
    private Integer groupingUnitId;
    private Integer parentId;
    private BranchGroupDTO groupingUnit;
    private BranchGroupDTO parent;

    public BranchGroupDTO() {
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<BranchGroupDTO> getSubGroups() {
        return subGroups;
    }

    public void setSubGroups(List<BranchGroupDTO> subGroups) {
        this.subGroups = subGroups;
    }

    public List<Branch> getBranches() {
        return branches;
    }

    public void setBranches(List<Branch> branchDtos) {
        this.branches = branchDtos;
    }

    public List<String> getUserNames() {
        return userNames;
    }

    public void setUserNames(List<String> userNames) {
        this.userNames = userNames;
    }

    public Integer getGroupingUnitId() {
        return groupingUnitId;
    }

    public void setGroupingUnitId(Integer groupingUnitId) {
        this.groupingUnitId = groupingUnitId;
    }

    public Integer getParentId() {
        return parentId;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }

    public BranchGroupDTO getParent() {
        return parent;
    }

    public void setParent(BranchGroupDTO parent) {
        this.parent = parent;
    }

    public BranchGroupDTO getGroupingUnit() {
        return groupingUnit;
    }

    public void setGroupingUnit(BranchGroupDTO groupingUnit) {
        this.groupingUnit = groupingUnit;
    }
}
