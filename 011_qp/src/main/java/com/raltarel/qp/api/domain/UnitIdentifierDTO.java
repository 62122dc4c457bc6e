/*
 * Holds a unit identifier's id, logic id and name, each nullable and set on its own.
 */
package com.raltarel.qp.api.domain;

import java.io.Serializable;

public class UnitIdentifierDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    /**
     * Kept apart from id; nothing here ties the two values together.
     */
    private Integer logicId;
    private String name;

    public UnitIdentifierDTO() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getLogicId() {
        return logicId;
    }

    public void setLogicId(Integer logicId) {
        this.logicId = logicId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
