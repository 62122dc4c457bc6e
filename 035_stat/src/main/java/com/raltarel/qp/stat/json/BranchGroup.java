/*
 * Node of a branch hierarchy: each entry points to its parent through parentId and carries a
 * BranchGroupTypeEnum type.
 */
package com.raltarel.qp.stat.json;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Branch group (or branch) in the branch hierarchy; delete is set when it was removed in central.
 */
public class BranchGroup {

    private Long id;
    private String name;
    private BranchGroupTypeEnum type;
    /**
     * Long like id, so a parent can be matched against another entry's id directly.
     */
    @JsonProperty("parent_id")
    private Long parentId;
    /**
     * Boxed Boolean, so it stays null when the JSON omits it; the field annotation keeps the JSON
     * name delete whatever the accessor naming.
     */
    @JsonProperty("delete")
    private Boolean delete;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BranchGroupTypeEnum getType() {
        return type;
    }

    public void setType(BranchGroupTypeEnum type) {
        this.type = type;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Boolean isDelete() {
        return delete;
    }

    public void setDelete(Boolean delete) {
        this.delete = delete;
    }
}
