/*
 * Binds DoubleColumnStatDAO to the dim_device_event_type table, with name as its value column; the
 * data access itself is inherited from the base class.
 */
package com.raltarel.qp.stat.monitoring.unitevent.dao;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.stat.monitoring.agent.dao.DoubleColumnStatDAO;
import com.raltarel.qp.stat.monitoring.unitevent.dto.DimDeviceEventType;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * <p>
 * handle the {@link com.raltarel.qp.stat.monitoring.unitevent.dto.DimDeviceEventType} data access.
 * </p>
 * 
 */
@Repository
public class DimDeviceEventTypeDAO extends DoubleColumnStatDAO<DimDeviceEventType> {

    @Autowired
    public DimDeviceEventTypeDAO(DataSource dataSource) throws QException {
        // The constructor declares QException, so whatever builds this bean must handle it; the
        // base call receives the data source and DTO class.
        super(dataSource, DimDeviceEventType.class);
    }

    @Override
    protected String getTableName() {
        return "dim_device_event_type";
    }

    /*
     * (non-Javadoc)
     * @see com.raltarel.qp.stat.monitoring.agent.dao.DoubleColumnStatDAO#getValueColumnName()
     */
    @Override
    public String getValueColumnName() {
        // Returned as the value column name for this table.
        return "name";
    }
}
