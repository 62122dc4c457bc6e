/*
 * Maps the dim_staff table for EventBaseDAO: table name, insert columns and values, and a row
 * mapper installed by the constructor after the base class is built. Staff rows carry no branch
 * column, so getStaff looks up by origin id alone and updateRptName matches rows by name.
 */
package com.raltarel.qp.stat.journey.dao;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.stat.journey.visit.dto.DimStaff;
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

@Repository("dimStaffDAOWithBranchOriginId")
public class DimStaffDAO extends EventBaseDAO<DimStaff> {
    protected final static Logger log = LoggerFactory.getLogger(DimStaffDAO.class);

    private static final String TABLE_NAME = "dim_staff";
    private static final String LAST_NAME = "last_name";
    private static final String FIRST_NAME = "first_name";
    private static final String CLIENT_KEY = "client_key";

    @Autowired
    public DimStaffDAO(DataSource dataSource) throws QException {
        super(dataSource, DimStaff.class);
        super.setCustomRowMapper(createRowMapper());
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Insert columns, each matched by a same-named key in setParametersForInsert; mapRow reads
     * back all of them except client_key.
     */
    @Override
    protected String[] getColumns() {
        return new String[] { CLIENT_KEY, "origin_id", "name", FIRST_NAME, LAST_NAME, "start_date", "end_date" };
    }

    @Override
    protected String[] getSelectColumns() {
        return new String[] { "origin_id", "end_date" };
    }

    @Override
    protected void setParametersForInsert(Map<String, Object> parameters, DimStaff entity) {
        parameters.put(CLIENT_KEY, entity.getClientKey());
        parameters.put("origin_id", entity.getOriginId());
        parameters.put("name", entity.getName());
        parameters.put(FIRST_NAME, entity.getFirstName());
        parameters.put(LAST_NAME, entity.getLastName());
        parameters.put("start_date", entity.getStartDate());
        parameters.put("end_date", entity.getEndDate());
    }

    private RowMapper<DimStaff> createRowMapper() {
        return new RowMapper<DimStaff>() {
            public DimStaff mapRow(ResultSet rs, int rowNum) throws SQLException {
                DimStaff dimStaff = new DimStaff();
                // The id column name comes from the base class, so the mapper does not hard-code
                // the table's key column.
                dimStaff.setId(rs.getLong(getIdColumnName()));
                dimStaff.setOriginId(rs.getLong("origin_id"));
                dimStaff.setName(rs.getString("name"));
                dimStaff.setFirstName(rs.getString(FIRST_NAME));
                dimStaff.setLastName(rs.getString(LAST_NAME));
                dimStaff.setStartDate(rs.getTimestamp("start_date"));
                dimStaff.setEndDate(rs.getTimestamp("end_date"));
                return dimStaff;
            }
        };
    }

    /**
     * branchOriginId is accepted but not bound, so the same staff row comes back whichever branch
     * the caller passes.
     */
    public DimStaff getStaff(Long originId, Long branchOriginId) {
        // dim_staff holds no branch, so only the origin id is bound, to the one placeholder.
        Object[] queryParameters = { originId };
        return getSingleResult(queryParameters);
    }

    /**
     * Copies the first and last name into rpt_first_name and rpt_last_name on every row whose name
     * equals value.getName(); e.g. two dim_staff rows both named "clerk" are both updated.
     * origin_id plays no part in the match.
     */
    public void updateRptName(DimStaff value) {
        log.debug("Updating rpt_first_name and rpt_last_name with value: " + value.getFirstName() + " "
                + value.getLastName() + " for staff with name: " + value.getName());
        String sql = "UPDATE " + TABLE_NAME + " SET rpt_first_name = ?, rpt_last_name = ? WHERE name = ?";
        Object[] queryParameters = { value.getFirstName(), value.getLastName(), value.getName() };
        getJdbcTemplate().update(sql, queryParameters);
    }
}
