/*
 * Pairs a calendar branch id and name with qPId, a second identifier held in its own field, so the
 * two ids are never assumed equal.
 */
package com.raltarel.qp.json.model;

/**
 * A calendar branch with its id in the queueing system (POJO).
 */
public class CalBranch {

    private Integer id;
    private String name;
    private Integer qPId;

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

    public Integer getQPId() {
        return qPId;
    }

    public void setQPId(Integer qPId) {
        this.qPId = qPId;
    }
}
