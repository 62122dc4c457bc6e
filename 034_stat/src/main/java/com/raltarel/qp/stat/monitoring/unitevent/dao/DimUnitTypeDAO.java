package com.raltarel.qp.stat.monitoring.unitevent.dao;

import com.raltarel.qp.stat.monitoring.agent.dao.DoubleColumnStatDAO;
import com.raltarel.qp.stat.monitoring.unitevent.dto.DimUnitType;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * <p>
 * Handle the {@link DimUnitType} data access.
 * </p>
 * 
 */
@Repository
public class DimUnitTypeDAO extends DoubleColumnStatDAO<DimUnitType> {

    @Autowired
    public DimUnitTypeDAO(DataSource dataSource) {
        super(dataSource, DimUnitType.class);
    }

    @Override
    protected String getTableName() {
        // Lookup table for unit types.
        return "dim_unit_type";
    }

    /*
     * (non-Javadoc)
     * @see com.raltarel.qp.stat.monitoring.agent.dao.DoubleColumnStatDAO#getValueColumnName()
     */
    @Override
    public String getValueColumnName() {
        // The unit type text is kept in the name column.
        return "name";
    }
}
