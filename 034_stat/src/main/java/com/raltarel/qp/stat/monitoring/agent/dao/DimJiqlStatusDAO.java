/*
 * Data access for table dim_jiql_status: the table name plus the value column status, from which
 * DoubleColumnStatDAO derives its select columns, insert columns and parameter names.
 */
package com.raltarel.qp.stat.monitoring.agent.dao;

import com.raltarel.qp.stat.monitoring.agent.dto.DimJiqlStatus;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DimJiqlStatusDAO extends DoubleColumnStatDAO<DimJiqlStatus>{

    /**
     * Spring injects the DataSource through this constructor, and it is passed to the base class
     * together with the entity type.
     */
    @Autowired
    public DimJiqlStatusDAO(DataSource dataSource) {
        super(dataSource, DimJiqlStatus.class);
    }

    @Override
    protected String getTableName() {
        return "dim_jiql_status";
    }

    @Override
    public String getValueColumnName() {
        return "status";
    }
}
