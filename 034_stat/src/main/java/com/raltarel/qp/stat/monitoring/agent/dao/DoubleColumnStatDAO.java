/*
 * Base for tables with a single value column. A subclass names the table and the column, and this
 * class uses that one name for the insert columns, the select columns and the insert parameter
 * key, taking the value from the entity's getValue.
 */
package com.raltarel.qp.stat.monitoring.agent.dao;

import com.raltarel.qp.stat.shared.dao.DoubleColumnStatTable;
import com.raltarel.qp.stat.shared.dao.EventBaseDAO;

import java.util.Map;

import javax.sql.DataSource;

public abstract class DoubleColumnStatDAO<T extends DoubleColumnStatTable> extends EventBaseDAO<T> {

    public DoubleColumnStatDAO(DataSource dataSource, Class<T> mappingEntityType) {
        super(dataSource, mappingEntityType);
    }

    @Override
    protected String[] getColumns() {
        return new String[] {
                getValueColumnName()
        };
    }

    @Override
    protected String[] getSelectColumns() {
        return new String[] {
                getValueColumnName()
        };
    }

    @Override
    protected void setParametersForInsert(Map parameters, DoubleColumnStatTable entity) {
        parameters.put(getValueColumnName(), entity.getValue());
    }

    /**
     * Each method above calls this separately, so it should return the same name every time.
     */
    public abstract String getValueColumnName();
}
