/*
 * Holds a branch profile's name and description in a serializable form, copied once from the
 * entity by the converting constructor. The no-argument constructor and the setters let a reader
 * fill it field by field instead.
 */
package com.raltarel.qp.cfm.export.domain;

import com.raltarel.qp.core.domain.cfm.BranchProfileJpa;

import java.io.Serializable;

/**
 * Export form of a branch profile: name and description.
 */
public class BranchProfileJpaExport implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String description;

    public BranchProfileJpaExport() {
    }

    /**
     * Reads only these two fields from the entity; a null branchProfile throws
     * NullPointerException at the first getter.
     */
    public BranchProfileJpaExport(BranchProfileJpa branchProfile) {
        this.name = branchProfile.getName();
        this.description = branchProfile.getDescription();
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
}
