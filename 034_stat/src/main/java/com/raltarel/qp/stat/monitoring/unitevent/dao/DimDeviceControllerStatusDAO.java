/*
 * Binds DoubleColumnStatDAO to the dim_dc_status table, whose value column is status rather than
 * name; the rest of the data access is inherited.
 */
package com.raltarel.qp.stat.monitoring.unitevent.dao;

import com.raltarel.qp.stat.monitoring.agent.dao.DoubleColumnStatDAO;
import com.raltarel.qp.stat.monitoring.unitevent.dto.DimDeviceControllerStatus;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * <p>
 * Handle the {@link DimDeviceControllerStatus} data access.
 * </p>
 *
 */
@Repository
public class DimDeviceControllerStatusDAO extends DoubleColumnStatDAO<DimDeviceControllerStatus> {

    @Autowired
    public DimDeviceControllerStatusDAO(DataSource dataSource) {
        // The DTO class goes to the base class together with the data source.
        super(dataSource, DimDeviceControllerStatus.class);
    }

    @Override
    protected String getTableName() {
        return "dim_dc_status";
    }

    /*
     * (non-Javadoc)
     * @see com.raltarel.qp.stat.monitoring.agent.dao.DoubleColumnStatDAO#getValueColumnName()
     */
    @Override
    public String getValueColumnName() {
        // Returned to the base class as the name of this table's value column.
        return "status";
    }
}
