/*
 * Maps the dim_service dimension table for EventBaseDAO. It supplies the table name, the insert
 * columns with their values and a row mapper for reads, and adds one direct update of the
 * reporting name. The constructor hands the base class the data source and entity type first and
 * then installs the custom mapper, so reads through the base class build DimService objects via
 * mapRow.
 */
package com.raltarel.qp.stat.journey.dao;

import com.raltarel.qp.stat.journey.dto.DimService;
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

@Repository
public class DimServiceDao extends EventBaseDAO<DimService> {
    protected final static Logger log = LoggerFactory.getLogger(DimServiceDao.class);
    protected static final String BRANCH = "branch_origin_id";
    protected static final String TABLE_NAME = "dim_service";
    protected static final String TRANSACTION_TIME_SERVICE_LEVEL = "transaction_time_sl";
    protected final String CLIENT_KEY = "client_key";


    @Autowired
    public DimServiceDao(DataSource dataSource) {
        super(dataSource, DimService.class);
        // createRowMapper only creates the mapper; getIdColumnName is called later, once per row,
        // by which time the base class is fully constructed.
        super.setCustomRowMapper(createRowMapper());
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Insert columns, each matched by a key of the same name in setParametersForInsert; mapRow
     * reads back all of them except client_key.
     */
    @Override
    protected String[] getColumns() {
        return new String[] { "origin_id", CLIENT_KEY, "name", BRANCH, TRANSACTION_TIME_SERVICE_LEVEL, "start_date",
                "end_date" };
    }

    @Override
    protected String[] getSelectColumns() {
        return new String[] { "origin_id", "branch_origin_id", "end_date" };
    }

    @Override
    protected void setParametersForInsert(Map<String, Object> parameters, DimService dimService) {
        parameters.put("origin_id", dimService.getOriginId());
        parameters.put(CLIENT_KEY, dimService.getClientKey());
        parameters.put(BRANCH, dimService.getBranchOriginId());
        parameters.put("name", dimService.getName());
        parameters.put(TRANSACTION_TIME_SERVICE_LEVEL, dimService.getTransactionTimeSl());
        parameters.put("start_date", dimService.getStartDate());
        parameters.put("end_date", dimService.getEndDate());
    }

    private RowMapper<DimService> createRowMapper() {
        return new RowMapper<DimService>() {
            // getLong returns 0 and getTimestamp returns null when a column is SQL NULL, so a
            // missing transaction_time_sl loads as 0 and a missing end_date as null.
            public DimService mapRow(ResultSet rs, int rowNum) throws SQLException {
                DimService dimService = new DimService();
                dimService.setId(rs.getLong(getIdColumnName()));
                dimService.setOriginId(rs.getLong("origin_id"));
                dimService.setBranchOriginId(rs.getLong(BRANCH));
                dimService.setName(rs.getString("name"));
                dimService.setTransactionTimeSl(rs.getLong(TRANSACTION_TIME_SERVICE_LEVEL));
                dimService.setStartDate(rs.getTimestamp("start_date"));
                dimService.setEndDate(rs.getTimestamp("end_date"));
                return dimService;
            }
        };
    }

    /**
     * Sets rpt_name on every dim_service row with this origin_id, whatever its branch or date
     * range; e.g. origin_id 5 present under two branches gets both rows renamed. The affected-row
     * count from update is discarded.
     */
    public void updateRptName(DimService value) {
        log.debug("Updating rpt_name with value: " + value.getName() + " for services with origin_id: "
                + value.getOriginId());
        String sql = "UPDATE " + TABLE_NAME + " SET rpt_name = ? WHERE origin_id = ?";
        Object[] queryParameters = { value.getName(), value.getOriginId() };
        getJdbcTemplate().update(sql, queryParameters);
    }
}
