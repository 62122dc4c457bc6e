/*
 * Holds the id and name that every dimension class inherits and exposes them through the Dimension
 * accessors; both start null until set.
 */
package com.raltarel.qp.stat.db.dim;

/**
 * Id and name shared by every dimension row.
 */
public abstract class AbstractDimension implements Dimension {

    /**
     * Boxed, so it stays null until a value is assigned.
     */
    private Long id;
    private String name;

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
