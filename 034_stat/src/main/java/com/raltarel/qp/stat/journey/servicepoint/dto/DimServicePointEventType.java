/*
 * Holds a service point event type name and a generic flag on top of the id inherited from
 * StatTable.
 */
package com.raltarel.qp.stat.journey.servicepoint.dto;

import com.raltarel.qp.stat.shared.dao.StatTable;

/**
 * Row of dim_sp_event_type.
 */
public class DimServicePointEventType extends StatTable {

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
