/*
 * Holds a JIQL event type name and returns it from getValue, overriding DoubleColumnStatTable, so
 * the name is what this row matches on.
 */
package com.raltarel.qp.stat.monitoring.agent.dto;

import com.raltarel.qp.stat.shared.dao.DoubleColumnStatTable;

/**
 * Row of dim_jiql_event_type, looked up by its name.
 */
public class DimJiqlEventType extends DoubleColumnStatTable {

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
