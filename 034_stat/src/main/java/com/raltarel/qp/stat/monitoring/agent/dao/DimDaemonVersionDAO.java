/*
 * Data access for table dim_daemon_version: it supplies only the table name and the value column,
 * version, and DoubleColumnStatDAO does the rest.
 */
package com.raltarel.qp.stat.monitoring.agent.dao;

import com.raltarel.qp.stat.monitoring.agent.dto.DimDaemonVersion;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DimDaemonVersionDAO extends DoubleColumnStatDAO<DimDaemonVersion> {

    @Autowired
    public DimDaemonVersionDAO(DataSource dataSource) {
        super(dataSource, DimDaemonVersion.class);
    }

    @Override
    protected String getTableName() {
        return "dim_daemon_version";
    }

    /**
     * Public, unlike getTableName, because DoubleColumnStatDAO declares it as a public abstract
     * method.
     */
    @Override
    public String getValueColumnName() {
        return "version";
    }
}
