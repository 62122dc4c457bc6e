/*
 * Data access for table dim_daemon_status, whose one value column is status; DoubleColumnStatDAO
 * turns these two names into column lists and insert parameters.
 */
package com.raltarel.qp.stat.monitoring.agent.dao;

import com.raltarel.qp.stat.monitoring.agent.dto.DimDaemonStatus;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DimDaemonStatusDAO extends DoubleColumnStatDAO<DimDaemonStatus> {

    @Autowired
    public DimDaemonStatusDAO(DataSource dataSource) {
        super(dataSource, DimDaemonStatus.class);
    }

    @Override
    protected String getTableName() {
        return "dim_daemon_status";
    }

    /**
     * The returned name is used for both the inserted and the selected column.
     */
    @Override
    public String getValueColumnName() {
        return "status";
    }
}
