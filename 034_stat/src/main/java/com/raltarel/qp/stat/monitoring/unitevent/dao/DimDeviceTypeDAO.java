/*
 * Binds DoubleColumnStatDAO to the dim_device_type table with name as its value column; the data
 * access itself comes from the base class.
 */
package com.raltarel.qp.stat.monitoring.unitevent.dao;

import com.raltarel.qp.stat.monitoring.agent.dao.DoubleColumnStatDAO;
import com.raltarel.qp.stat.monitoring.unitevent.dto.DimDeviceType;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * <p>
 * handle the {@link com.raltarel.qp.stat.monitoring.unitevent.dto.DimDeviceType} data access.
 * </p>
 * 
 */
@Repository
public class DimDeviceTypeDAO extends DoubleColumnStatDAO<DimDeviceType> {

    @Autowired
    public DimDeviceTypeDAO(DataSource dataSource) {
        // The DTO class is passed to the base class along with the data source.
        super(dataSource, DimDeviceType.class);
    }

    @Override
    protected String getTableName() {
        return "dim_device_type";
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
