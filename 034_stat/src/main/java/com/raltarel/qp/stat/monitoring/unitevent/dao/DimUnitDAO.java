/*
 * Maps rows of the dim_unit table to DimUnit objects, on top of EventBaseDAO, which supplies the
 * JdbcTemplate, the id column name and the id lookups. The constructor installs a custom row
 * mapper. For inserts, getColumns gives the column names and setParametersForInsert gives their
 * values, while getSelectColumns narrows the selected columns to origin_id and end_date.
 * getUnitsOnBranch builds a SELECT that keeps only one branch's rows whose end_date is NULL, and
 * maps them with the same mapper.
 */
package com.raltarel.qp.stat.monitoring.unitevent.dao;

import com.raltarel.qp.stat.monitoring.unitevent.dto.DimUnit;
import com.raltarel.qp.stat.shared.dao.EventBaseDAO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * Dimension DAO for units. This class handles unit retrieving and inserting.
 * <p>
 * It inherits operations for the database from EventBaseDAO.
 * 
 */
@Repository
public class DimUnitDAO extends EventBaseDAO<DimUnit> {

    /** Name of the table used. */
    protected final String TABLE_NAME = "dim_unit";

    public static final String ORIGIN_ID = "origin_id";

    public static final String LOGIC_ID = "logic_id";
    
    public static final String UNIT_ID = "unit_id";

    /**
     * The column is named dc_key and is mapped to the deviceControllerKey property.
     */
    public static final String DEVICE_CONTROLLER_KEY = "dc_key";

    public static final String NAME = "name";

    public static final String BRANCH_KEY = "branch_key";

    public static final String UNIT_TYPE_KEY = "unit_type_key";

    public static final String START_DATE = "start_date";

    public static final String UNIT_TEMPLATE = "unit_template";

    /**
     * Constructs a specific unit DAO
     * @param dataSource the database source
     */
    @Autowired
    public DimUnitDAO(DataSource dataSource) {
        super(dataSource, DimUnit.class);
        // Registered after the super call; getIdColumnName inside the mapper runs only when rows
        // are read.
        super.setCustomRowMapper(createRowMapper());
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String[] getColumns() {
        // The id column is absent, and end_date has no constant so it appears as a literal.
        return new String[] { ORIGIN_ID, LOGIC_ID, UNIT_ID, DEVICE_CONTROLLER_KEY, NAME, BRANCH_KEY, UNIT_TYPE_KEY, UNIT_TEMPLATE,
                START_DATE, "end_date" };
    }

    @Override
    protected String[] getSelectColumns() {
        return new String[] { ORIGIN_ID, "end_date" };
    }

    @Override
    protected void setParametersForInsert(Map<String, Object> parameters, DimUnit unit) {
        // One key per name in getColumns; a null getter result is put as a null value.
        parameters.put(ORIGIN_ID, unit.getOriginId());
        parameters.put(LOGIC_ID, unit.getLogicId());
        parameters.put(UNIT_ID, unit.getUnitId());
        parameters.put(DEVICE_CONTROLLER_KEY, unit.getDeviceControllerKey());
        parameters.put(NAME, unit.getName());
        parameters.put(BRANCH_KEY, unit.getBranchKey());
        parameters.put(UNIT_TYPE_KEY, unit.getUnitTypeKey());
        parameters.put(UNIT_TEMPLATE, unit.getTemplate());
        parameters.put(START_DATE, unit.getStartDate());
        parameters.put("end_date", unit.getEndDate());
    }

    /**
     * Creates a row map for custom column names
     * @return a row mapper
     */
    private RowMapper<DimUnit> createRowMapper() {
        return new RowMapper<DimUnit>() {
            @Override
            public DimUnit mapRow(ResultSet rs, int row) throws SQLException {
                DimUnit dimUnit = new DimUnit();
                dimUnit.setId(rs.getLong(getIdColumnName()));
                dimUnit.setOriginId(rs.getLong(ORIGIN_ID));
                // logic_id is read with getInt and the key columns with getLong, so a SQL NULL in
                // any of them becomes 0.
                dimUnit.setLogicId(rs.getInt(LOGIC_ID));
                dimUnit.setUnitId(rs.getString(UNIT_ID));
                dimUnit.setDeviceControllerKey(rs.getLong(DEVICE_CONTROLLER_KEY));
                dimUnit.setName(rs.getString(NAME));
                dimUnit.setBranchKey(rs.getLong(BRANCH_KEY));
                dimUnit.setUnitTypeKey(rs.getLong(UNIT_TYPE_KEY));
                dimUnit.setTemplate(rs.getString(UNIT_TEMPLATE));
                dimUnit.setStartDate(rs.getTimestamp(START_DATE));
                // A NULL end_date stays null, which is the state getUnitsOnBranch filters for.
                dimUnit.setEndDate(rs.getTimestamp("end_date"));
                return dimUnit;
            }
        };
    }

    public DimUnit getByOriginId(Long unitId) {
        // The argument is wrapped as the only element of the id array for the base lookup.
        return loadByMultipleIds(new Object[] { unitId });
    }

    /**
     * Get all not retired units on specific branch
     * @param branchId
     * @return list of units
     */
    public List<DimUnit> getUnitsOnBranch(Long branchId) {
        StringBuilder sb = new StringBuilder();
        // getTableName returns the TABLE_NAME instance field, dim_unit.
        sb.append("SELECT * FROM ").append(getTableName()).append(" WHERE ");
        sb.append(BRANCH_KEY).append(" = ? AND ");
        sb.append("end_date").append(" IS NULL");
        // For branchId 3 the statement is SELECT * FROM dim_unit WHERE branch_key = ? AND end_date
        // IS NULL with 3 bound; each row goes through the custom mapper, and no match gives an
        // empty list.
        return getJdbcTemplate().query(sb.toString(), new Object[] { branchId }, getRowMapper());
    }
}
