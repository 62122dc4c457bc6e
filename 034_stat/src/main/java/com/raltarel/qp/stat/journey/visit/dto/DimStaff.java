/*
 * Staff dimension row with Long origin ids, adding first and last name to the origin id, name and
 * validity timestamps of DimDatedStatTable.
 */
package com.raltarel.qp.stat.journey.visit.dto;

import com.raltarel.qp.stat.shared.dao.DimDatedStatTable;

/**
 * Row of dim_staff; the name is the user name. The client key is fixed at 1.
 */
public class DimStaff extends DimDatedStatTable<Long> {

    /**
     * Final and without a setter, so no caller can change it on any instance.
     */
    private final Long clientKey = 1L;
    private String firstName;
    private String lastName;

    public Long getClientKey() {
        return clientKey;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
}
