/*
 * Holds a daemon version string and returns it from getValue, overriding DoubleColumnStatTable, so
 * the version text is the value this row is matched on.
 */
package com.raltarel.qp.stat.monitoring.agent.dto;

import com.raltarel.qp.stat.shared.dao.DoubleColumnStatTable;

/**
 * Row of dim_daemon_version, looked up by its version.
 */
public class DimDaemonVersion extends DoubleColumnStatTable {

    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String getValue() {
        return getVersion();
    }
}
