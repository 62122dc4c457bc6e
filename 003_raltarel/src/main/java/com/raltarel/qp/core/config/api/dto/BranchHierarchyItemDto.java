/*
 * Serializable node of a branch hierarchy that points to its parent by parentId rather than by
 * reference, so a flat list of items describes the whole tree. The no-argument constructor leaves
 * every field null. The five-argument constructor takes id, name, type, delete and parentId in
 * that order.
 */
package com.raltarel.qp.core.config.api.dto;

import java.io.Serializable;

/**
 * A branch group ("GROUP") or branch ("BRANCH") in the branch hierarchy sent to the statistics server, with its parent group; delete marks one to remove.
 */
public class BranchHierarchyItemDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;

    private String name;

    /**
     * Plain text expected to be "GROUP" or "BRANCH"; nothing here checks the value.
     */
    private String type;

    /**
     * A boxed Boolean, so it can be null as well as true or false, and callers must handle all
     * three.
     */
    private Boolean delete;

    private Integer parentId;

    public BranchHierarchyItemDto() {
    }

    public BranchHierarchyItemDto(Integer id, String name, String type, Boolean delete, Integer parentId) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.delete = delete;
        this.parentId = parentId;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean getDelete() {
        return delete;
    }

    public void setDelete(Boolean delete) {
        this.delete = delete;
    }

    public Integer getParentId() {
        return parentId;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }
}
