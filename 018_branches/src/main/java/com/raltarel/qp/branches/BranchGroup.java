/*
 * Nests branch groups: each group holds its own branches and child groups, so the hierarchy is a
 * tree of BranchGroup nodes with Branch leaves. Both lists start empty.
 */
package com.raltarel.qp.branches;

import java.util.ArrayList;
import java.util.List;

/**
 * A branch group with its branches and sub groups, as served by BranchHierarchyServlet (POJO).
 */
public class BranchGroup {

    private Integer id;
    private String name;
    private List<Branch> branches = new ArrayList<>();
    /**
     * Child groups; a recursive walk over them ends only if the data forms no cycle.
     */
    private List<BranchGroup> groups = new ArrayList<>();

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

    public List<Branch> getBranches() {
        return branches;
    }

    public void setBranches(List<Branch> branches) {
        this.branches = branches;
    }

    public List<BranchGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<BranchGroup> groups) {
        this.groups = groups;
    }
}
