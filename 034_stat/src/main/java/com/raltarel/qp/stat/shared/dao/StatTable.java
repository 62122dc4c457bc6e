/*
 * Root row class holding only a Long id, null until set, with a toString that prints the simple
 * class name and id, e.g. "DimAgent{id=3}".
 */
package com.raltarel.qp.stat.shared.dao;

/**
 * Base of every row handled by EventBaseDAO: the generated primary key "id".
 */
public abstract class StatTable {

    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + '}';
    }
}
