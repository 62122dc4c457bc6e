/*
 * Plain holder for a branch's Integer id and name, built either empty and filled through setters
 * or with both values at once; toString prints both, nulls included.
 */
package com.raltarel.qp.stat.event;

/**
 * Branch id and name carried by device and appointment events.
 */
public class Branch {

    private Integer id;
    private String name;

    public Branch() {
    }

    public Branch(Integer id, String name) {
        this.id = id;
        this.name = name;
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

    @Override
    public String toString() {
        return "Branch{id=" + id + ", name='" + name + "'}";
    }
}
