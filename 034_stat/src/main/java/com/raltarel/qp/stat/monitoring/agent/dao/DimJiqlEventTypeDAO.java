/*
 * Data access for table dim_jiql_event_type, handing its table name and single value column, name,
 * to DoubleColumnStatDAO for the column lists and insert binding.
 */
package com.raltarel.qp.stat.monitoring.agent.dao;

import com.raltarel.qp.stat.monitoring.agent.dto.DimJiqlEventType;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DimJiqlEventTypeDAO extends DoubleColumnStatDAO<DimJiqlEventType> {

    @Autowired
    public DimJiqlEventTypeDAO(DataSource dataSource) {
        super(dataSource, DimJiqlEventType.class);
    }

    @Override
    protected String getTableName() {
        return "dim_jiql_event_type";
    }

    /**
     * The insert parameter key is this same name, and its value comes from the entity's getValue.
     */
    @Override
    public String getValueColumnName() {
        return "name";
    }

}
