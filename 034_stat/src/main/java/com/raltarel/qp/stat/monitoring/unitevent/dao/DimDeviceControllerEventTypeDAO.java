/*
 * Points the generic DoubleColumnStatDAO at the dim_dc_event_type table and names its value column
 * name; loading and storing come from the base class.
 */
package com.raltarel.qp.stat.monitoring.unitevent.dao;

import com.raltarel.qp.stat.monitoring.agent.dao.DoubleColumnStatDAO;
import com.raltarel.qp.stat.monitoring.unitevent.dto.DimDeviceControllerEventType;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * <p>
 * Handle the {@link DimDeviceControllerEventType} data access.
 * </p>
 * 
 */
@Repository
public class DimDeviceControllerEventTypeDAO extends DoubleColumnStatDAO<DimDeviceControllerEventType> {

    @Autowired
    public DimDeviceControllerEventTypeDAO(DataSource dataSource) {
        // The DTO class is handed to the base class along with the data source.
        super(dataSource, DimDeviceControllerEventType.class);
    }

    @Override
    protected String getTableName() {
        return "dim_dc_event_type";
    }

    /*
     * (non-Javadoc)
     * @see com.raltarel.qp.stat.monitoring.agent.dao.DoubleColumnStatDAO#getValueColumnName()
     */
    @Override
    public String getValueColumnName() {
        // This table uses name as its value column, unlike the status tables, which use status.
        return "name";
    }
}
