/*
 * Binds DoubleColumnStatDAO to the dim_staff_session_outcome table and names its value column
 * name; all query and insert logic comes from that base class.
 */
package com.raltarel.qp.stat.journey.staff.dao;

import com.raltarel.qp.stat.journey.staff.dto.DimStaffSessionOutcome;
import com.raltarel.qp.stat.monitoring.agent.dao.DoubleColumnStatDAO;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DimStaffSessionOutcomeDAO extends DoubleColumnStatDAO<DimStaffSessionOutcome> {

    @Autowired
    public DimStaffSessionOutcomeDAO(DataSource dataSource) {
        super(dataSource, DimStaffSessionOutcome.class);
    }

    @Override
    protected String getTableName() {
        return "dim_staff_session_outcome";
    }

    @Override
    public String getValueColumnName() {
        return "name";
    }
}
