/*
 * Maps the dim_service_point table for EventBaseDAO, supplying its name, insert columns and
 * values, and a row mapper that the constructor installs after the base class is set up. Besides
 * the inherited operations, it looks up one service point by origin id and branch origin id, and
 * rewrites rpt_name for one branch's service point.
 */
package com.raltarel.qp.stat.journey.dao;

import com.raltarel.qp.stat.journey.visit.dto.DimServicePoint;
import com.raltarel.qp.stat.shared.dao.EventBaseDAO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository("dimServicePointDAOWithBranchOriginId")
public class DimServicePointDAO extends EventBaseDAO<DimServicePoint> {
    protected final static Logger log = LoggerFactory.getLogger(DimServicePointDAO.class);

    /**
     * These final fields are initialised with string literals, which makes them compile-time
     * constants, so their values are already visible to any code the superclass constructor runs
     * before the fields are assigned; giving them computed values would lose that.
     */
    protected final String TABLE_NAME = "dim_service_point";
    protected final String CLIENT_KEY = "client_key";
    protected final String BRANCH_KEY = "branch_key";
    protected final String BRANCH_ORIGIN_ID = "branch_origin_id";
    protected final String SERVICE_POINT_PROFILE_UNIT_NAME_KEY = "sp_profile_unit_name_key";

    @Autowired
    public DimServicePointDAO(DataSource dataSource) {
        super(dataSource, DimServicePoint.class);
        super.setCustomRowMapper(createRowMapper());
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Insert columns; sp_profile_unit_name_key is filled from getServicePointUnitTypeNameKey in
     * setParametersForInsert, so the entity and column names differ. mapRow reads back all of
     * these except client_key.
     */
    @Override
    protected String[] getColumns() {
        return new String[] { "origin_id", "name", BRANCH_KEY, BRANCH_ORIGIN_ID, SERVICE_POINT_PROFILE_UNIT_NAME_KEY,
                CLIENT_KEY, "start_date", "end_date" };
    }

    @Override
    protected String[] getSelectColumns() {
        return new String[] { "origin_id", BRANCH_ORIGIN_ID, "end_date" };
    }

    @Override
    protected void setParametersForInsert(Map<String, Object> parameters, DimServicePoint dimServicePoint) {
        parameters.put("origin_id", dimServicePoint.getOriginId());
        parameters.put(BRANCH_KEY, dimServicePoint.getBranchKey());
        parameters.put(BRANCH_ORIGIN_ID, dimServicePoint.getBranchOriginId());
        parameters.put("name", dimServicePoint.getName());
        parameters.put(CLIENT_KEY, dimServicePoint.getClientKey());
        parameters.put("start_date", dimServicePoint.getStartDate());
        parameters.put("end_date", dimServicePoint.getEndDate());
        parameters.put(SERVICE_POINT_PROFILE_UNIT_NAME_KEY, dimServicePoint.getServicePointUnitTypeNameKey());
    }

    private RowMapper<DimServicePoint> createRowMapper() {
        return new RowMapper<DimServicePoint>() {
            public DimServicePoint mapRow(ResultSet rs, int rowNum) throws SQLException {
                DimServicePoint dimServicePoint = new DimServicePoint();
                dimServicePoint.setId(rs.getLong(getIdColumnName()));
                // origin_id is read with getInt, matching the Integer origin id that
                // getServicePoint takes; like getLong, it yields 0 for SQL NULL.
                dimServicePoint.setOriginId(rs.getInt("origin_id"));
                dimServicePoint.setBranchKey(rs.getLong(BRANCH_KEY));
                dimServicePoint.setBranchOriginId(rs.getLong(BRANCH_ORIGIN_ID));
                dimServicePoint.setName(rs.getString("name"));
                dimServicePoint.setStartDate(rs.getTimestamp("start_date"));
                dimServicePoint.setEndDate(rs.getTimestamp("end_date"));
                dimServicePoint.setServicePointUnitTypeNameKey(rs.getLong(SERVICE_POINT_PROFILE_UNIT_NAME_KEY));
                return dimServicePoint;
            }
        };
    }

    /**
     * Looks up one row through the inherited getSingleResult, passing the origin id and branch
     * origin id in that order.
     */
    public DimServicePoint getServicePoint(Integer entityOriginId, Long branchOriginId) {
        Object[] queryParameters = { entityOriginId, branchOriginId };
        return getSingleResult(queryParameters);
    }

    /**
     * Unlike the service version, the WHERE clause includes branch_origin_id, so only the named
     * service point in one branch is renamed; e.g. if origin_id 3 exists in branches 10 and 11, a
     * value carrying branch 10 leaves branch 11's rpt_name unchanged.
     */
    public void updateRptName(DimServicePoint value) {
        log.debug("Updating rpt_name with value: " + value.getName() + " for service points with origin_id: "
                + value.getOriginId());
        String sql = "UPDATE " + TABLE_NAME + " SET rpt_name = ? WHERE origin_id = ? AND branch_origin_id = ?";
        Object[] queryParameters = { value.getName(), value.getOriginId(), value.getBranchOriginId() };
        getJdbcTemplate().update(sql, queryParameters);
    }
}
