/*
 * Holds a device event type name and returns it from getValue, overriding DoubleColumnStatTable,
 * so the name is the value this row is matched on.
 */
package com.raltarel.qp.stat.monitoring.unitevent.dto;

import com.raltarel.qp.stat.shared.dao.DoubleColumnStatTable;

/**
 * Row of dim_device_event_type, looked up by its name.
 */
public class DimDeviceEventType extends DoubleColumnStatTable {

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
