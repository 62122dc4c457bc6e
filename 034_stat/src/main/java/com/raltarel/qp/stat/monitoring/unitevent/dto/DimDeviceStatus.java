/*
 * Holds a device status string and returns it from getValue, overriding DoubleColumnStatTable, so
 * the status is the value this row is matched on.
 */
package com.raltarel.qp.stat.monitoring.unitevent.dto;

import com.raltarel.qp.stat.shared.dao.DoubleColumnStatTable;

/**
 * Row of dim_device_status, looked up by its status.
 */
public class DimDeviceStatus extends DoubleColumnStatTable {

    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String getValue() {
        return getStatus();
    }
}
