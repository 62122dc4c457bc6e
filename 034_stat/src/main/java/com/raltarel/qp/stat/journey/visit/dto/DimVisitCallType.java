/*
 * Holds only a call type name besides the id inherited from StatTable.
 */
package com.raltarel.qp.stat.journey.visit.dto;

import com.raltarel.qp.stat.shared.dao.StatTable;

/**
 * Row of dim_visit_call_type.
 */
public class DimVisitCallType extends StatTable {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
