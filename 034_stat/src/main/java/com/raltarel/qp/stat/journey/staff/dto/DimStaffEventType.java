/*
 * Holds a staff event type name and a generic flag on top of the id inherited from StatTable.
 */
package com.raltarel.qp.stat.journey.staff.dto;

import com.raltarel.qp.stat.shared.dao.StatTable;

/**
 * Row of dim_staff_event_type.
 */
public class DimStaffEventType extends StatTable {

    private String name;
    /**
     * Boxed Boolean, so isGeneric returns null when the flag was never set.
     */
    private Boolean generic;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean isGeneric() {
        return generic;
    }

    public void setGeneric(Boolean generic) {
        this.generic = generic;
    }
}
