/*
 * Data access for the dim_mark table on top of EventBaseDAO, with a custom row mapper and its own
 * lookup SQL. getMark returns the row for a branch origin id and mark origin id whose end_date is
 * null, or null when there is none. updateRptName renames the report name on every row that shares
 * a mark origin id.
 */
package com.raltarel.qp.stat.journey.dao;

import com.raltarel.qp.stat.journey.dto.DimMark;
import com.raltarel.qp.stat.shared.dao.EventBaseDAO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class DimMarkDao extends EventBaseDAO<DimMark> {

    protected static final Logger log = LoggerFactory.getLogger(DimMarkDao.class);

    protected static final String CLIENT_KEY = "client_key";
    protected static final String BRANCH = "branch_origin_id";
    protected static final String MARK_TYPE = "mark_type_key";

    protected static final String TABLE_NAME = "dim_mark";

    /**
     * Built on the first getMark call and then reused. Concurrent first calls may each build it,
     * but they produce identical text.
     */
    private static String SELECT_MARK_SQL;

    @Autowired
    public DimMarkDao(DataSource dataSource) {
        super(dataSource, DimMark.class);
        // Installs the mapper from createRowMapper on the base class.
        super.setCustomRowMapper(createRowMapper());
    }


    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String[] getColumns() {
        // Insert writes these seven columns. rpt_name is not among them and is set only through
        // updateRptName.
        return new String[] { "origin_id", CLIENT_KEY, "name", BRANCH, MARK_TYPE, "start_date", "end_date" };
    }

    @Override 
    protected String[] getSelectColumns() {
        // Same order as DimResourceDAO: origin id, branch, end date.
        return new String[] { "origin_id", BRANCH, "end_date" };
    }

    @Override
    protected void setParametersForInsert(Map<String, Object> parameters, DimMark dimMark) {
        parameters.put("origin_id", dimMark.getOriginId());
        parameters.put(CLIENT_KEY, dimMark.getClientKey());
        parameters.put(BRANCH, dimMark.getBranchOriginId());
        parameters.put(MARK_TYPE, dimMark.getMarkTypeKey());
        parameters.put("name", dimMark.getName());
        parameters.put("start_date", dimMark.getStartDate());
        parameters.put("end_date", dimMark.getEndDate());
    }

    /**
     * The id column name comes from the base class through getIdColumnName. Dates are read as
     * timestamps, and a null end_date stays null on the returned mark.
     */
    private RowMapper<DimMark> createRowMapper() {
        return new RowMapper<DimMark>() {
            public DimMark mapRow(ResultSet rs, int rowNum) throws SQLException {
                DimMark dimMark = new DimMark();
                dimMark.setId(rs.getLong(getIdColumnName()));
                dimMark.setOriginId(rs.getInt("origin_id"));
                dimMark.setBranchOriginId(rs.getLong(BRANCH));
                dimMark.setMarkTypeKey(rs.getLong(MARK_TYPE));
                dimMark.setName(rs.getString("name"));
                dimMark.setStartDate(rs.getTimestamp("start_date"));
                dimMark.setEndDate(rs.getTimestamp("end_date"));
                return dimMark;
            }
        };
    }

    
    /**
     * The query is built here instead of using the base lookup, so that it can restrict to rows
     * whose end_date is null.
     */
    public DimMark getMark(Long branchOriginId, Integer markOriginId) {
        // Values must match the placeholder order in getSelectMarkSql: branch origin id first,
        // then mark origin id.
        Object[] queryParameters = new Object[] {branchOriginId, markOriginId};
        List<DimMark> result = getJdbcTemplate().query(getSelectMarkSql(), queryParameters, getRowMapper());
        // No matching row yields null rather than an exception. If several rows match, the first
        // one the database returns is used, and the query has no ORDER BY.
        if (result.isEmpty()) {
            return null;
        }
        return result.get(0);
    }

    private String getSelectMarkSql() {
        if(SELECT_MARK_SQL == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM dim_mark ");
            sb.append("WHERE branch_origin_id = ? ");
            sb.append("AND origin_id = ? ");
            sb.append("AND end_date IS NULL ");
            SELECT_MARK_SQL = sb.toString();
        }
        return SELECT_MARK_SQL;
    }

    public void updateRptName(DimMark mark) {
        log.debug("Updating rpt_name with value: " + mark.getName() + " for marks with origin_id: " + mark.getOriginId());
        // Matches on origin_id only, so every row with that origin id is renamed, across all
        // branches and including rows that already have an end_date.
        getJdbcTemplate().update("UPDATE dim_mark SET rpt_name = ? WHERE origin_id = ?", mark.getName(), mark.getOriginId());
    }
}
