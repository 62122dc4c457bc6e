/*
 * Holds an outcome name and returns it from getValue, overriding DoubleColumnStatTable, so the
 * name is the value this row is matched on.
 */
package com.raltarel.qp.stat.journey.staff.dto;

import com.raltarel.qp.stat.shared.dao.DoubleColumnStatTable;

/**
 * Row of dim_staff_session_outcome, looked up by its name.
 */
public class DimStaffSessionOutcome extends DoubleColumnStatTable {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getValue() {
        return getName();
    }
}
