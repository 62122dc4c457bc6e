/*
 * Reads and writes rows of the dim_dc table as DimDeviceController objects, on top of
 * EventBaseDAO. The constructor installs a row mapper that turns each result row into an object.
 * For inserts, getColumns gives the column names and setParametersForInsert gives their values,
 * while getSelectColumns narrows the selected columns to origin_id and end_date. The two list
 * queries build plain SELECT statements that keep only rows whose end_date is NULL, and run them
 * through the inherited JdbcTemplate with the same mapper.
 */
package com.raltarel.qp.stat.monitoring.unitevent.dao;

import com.raltarel.qp.stat.monitoring.unitevent.dto.DimDeviceController;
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
 * Data access object for device controllers
 * 
 */
@Repository
public class DimDeviceControllerDAO extends EventBaseDAO<DimDeviceController> {

    /**
     * Shared by getTableName and the hand-built SELECT statements below.
     */
    public static final String TABLE_NAME = "dim_dc";

    public static final String ORIGIN_ID = "origin_id";

    public static final String UNIT_ID = "unit_id";

    public static final String BRANCH_KEY = "branch_key";

    public static final String START_DATE = "start_date";

    public static final String UNIT_TEMPLATE = "unit_template";

    public static final String NAME = "name";

    @Autowired
    public DimDeviceControllerDAO(DataSource dataSource) {
        super(dataSource, DimDeviceController.class);
        // The mapper is registered after the super call; its getIdColumnName call runs only when a
        // row is mapped, not here.
        super.setCustomRowMapper(createRowMapper());
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String[] getColumns() {
        // The id column is not listed, and end_date is written as a literal because it has no
        // constant.
        return new String[] { ORIGIN_ID, UNIT_ID, BRANCH_KEY, NAME, UNIT_TEMPLATE, START_DATE, "end_date" };
    }

    @Override
    protected String[] getSelectColumns() {
        return new String[] { ORIGIN_ID, "end_date" };
    }

    @Override
    protected void setParametersForInsert(Map<String, Object> parameters, DimDeviceController dimDeviceController) {
        // Puts one key for each name in getColumns, so a null getter result is stored as a null
        // value rather than left out.
        parameters.put(ORIGIN_ID, dimDeviceController.getOriginId());
        parameters.put(UNIT_ID, dimDeviceController.getUnitId());
        parameters.put(BRANCH_KEY, dimDeviceController.getBranchKey());
        parameters.put(NAME, dimDeviceController.getName());
        parameters.put(UNIT_TEMPLATE, dimDeviceController.getTemplate());
        parameters.put(START_DATE, dimDeviceController.getStartDate());
        parameters.put("end_date", dimDeviceController.getEndDate());
    }

    /**
     * Create row mapper.
     * @return rowMapper
     */
    private RowMapper<DimDeviceController> createRowMapper() {
        return new RowMapper<DimDeviceController>() {
            @Override
            public DimDeviceController mapRow(ResultSet rs, int row) throws SQLException {
                DimDeviceController dimDeviceController = new DimDeviceController();
                dimDeviceController.setId(rs.getLong(getIdColumnName()));
                dimDeviceController.setUnitId(rs.getString(UNIT_ID));
                // Per JDBC, getLong returns 0 for a SQL NULL, so a missing key reads as 0, not
                // null.
                dimDeviceController.setOriginId(rs.getLong(ORIGIN_ID));
                dimDeviceController.setBranchKey(rs.getLong(BRANCH_KEY));
                dimDeviceController.setName(rs.getString(NAME));
                dimDeviceController.setTemplate(rs.getString(UNIT_TEMPLATE));
                dimDeviceController.setStartDate(rs.getTimestamp(START_DATE));
                // getTimestamp returns null for SQL NULL, which is the state the list queries
                // filter on.
                dimDeviceController.setEndDate(rs.getTimestamp("end_date"));
                return dimDeviceController;
            }
        };
    }

    public DimDeviceController getByOriginId(Long deviceControllerId) {
        // The single id is wrapped in an array for the base lookup.
        return loadByMultipleIds(new Object[] { deviceControllerId });
    }

    /**
     * Get all not retired DCs for specific branch by ID
     * @param branchId
     * @return list of DCs
     */
    public List<DimDeviceController> getDeviceControllersBranch(Long branchId) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM ").append(getTableName()).append(" WHERE ");
        sb.append(BRANCH_KEY).append(" = ? AND ");
        sb.append("end_date").append(" IS NULL");
        // For branchId 7 this runs SELECT * FROM dim_dc WHERE branch_key = ? AND end_date IS NULL
        // with 7 bound; no match gives an empty list.
        return getJdbcTemplate().query(sb.toString(), new Object[] { branchId }, getRowMapper());
    }

    /**
     * Get all non retired DCs.
     * @return list of DCs
     */
    public List<DimDeviceController> getAllNonRetiredDeviceControllers() {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM ").append(getTableName()).append(" WHERE ");
        sb.append("end_date").append(" IS NULL");
        // The parameter array is empty because the statement has no placeholders.
        return getJdbcTemplate().query(sb.toString(), new Object[] {}, getRowMapper());
    }
}
