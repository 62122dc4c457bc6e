/*
 * Stores and fetches dim_queue rows, each carrying branch, client, service level and queue type
 * keys alongside origin id, name, description, and start and end dates. The constructor installs
 * the row mapper, and inserts pair getColumns with setParametersForInsert. getQueue reads a single
 * row by queue origin id and branch origin id, and updateRptName edits rpt_name directly with SQL.
 */
package com.raltarel.qp.stat.journey.visit.dao;

import com.raltarel.qp.stat.journey.visit.dto.DimQueue;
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

/**
 * Registered under an explicit bean name, so injection by name must use this name rather than the
 * default derived from the class name.
 */
@Repository("dimQueueDAOwithBranchOrigId")
public class DimQueueDAO extends EventBaseDAO<DimQueue> {
    protected static final Logger log = LoggerFactory.getLogger(DimQueueDAO.class);

    protected final String TABLE_NAME = "dim_queue";
    protected final String DESCRIPTION = "description";
    protected final String CLIENT_KEY = "client_key";
    protected final String BRANCH_KEY = "branch_key";
    protected final String BRANCH_ORIGIN_ID = "branch_origin_id";
    protected final String WAITING_TIME_SERVICE_LEVEL = "waiting_time_sl";
    protected final String QUEUE_TYPE_KEY = "queue_type_key";

    @Autowired
    public DimQueueDAO(DataSource dataSource) {
        super(dataSource, DimQueue.class);
        super.setCustomRowMapper(createRowMapper());
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String[] getColumns() {
        // Ten insert columns, each with a matching key in setParametersForInsert; the id column is
        // not written. Adding a column means updating this list, the parameter map and the row
        // mapper together.
        return new String[] {"origin_id", "name", DESCRIPTION, BRANCH_KEY, BRANCH_ORIGIN_ID, CLIENT_KEY, WAITING_TIME_SERVICE_LEVEL, QUEUE_TYPE_KEY, "start_date", "end_date" };
    }
    
    @Override
    protected String[] getSelectColumns() {
        // Origin id, branch origin id and end date are used for selection, and getQueue passes its
        // arguments in this order.
        return new String[] { "origin_id", BRANCH_ORIGIN_ID, "end_date" };
    }

    @Override
    protected void setParametersForInsert(Map<String, Object> parameters, DimQueue dimQueue) {
        parameters.put("origin_id", dimQueue.getOriginId());
        parameters.put(BRANCH_KEY, dimQueue.getBranchKey());
        parameters.put(BRANCH_ORIGIN_ID, dimQueue.getBranchOriginId());
        parameters.put("name", dimQueue.getName());
        parameters.put(DESCRIPTION, dimQueue.getDescription());
        parameters.put(CLIENT_KEY, dimQueue.getClientKey());
        parameters.put(WAITING_TIME_SERVICE_LEVEL, dimQueue.getWaitingTimeSl());
        parameters.put(QUEUE_TYPE_KEY, dimQueue.getQueueTypeKey());
        parameters.put("start_date", dimQueue.getStartDate());
        parameters.put("end_date", dimQueue.getEndDate());
    }

    private RowMapper<DimQueue> createRowMapper() {
        return new RowMapper<DimQueue>() {
            @Override
            public DimQueue mapRow(ResultSet rs, int rowNum) throws SQLException {
                DimQueue dimQueue = new DimQueue();
                dimQueue.setId(rs.getLong(getIdColumnName()));
                dimQueue.setOriginId(rs.getInt("origin_id"));
                dimQueue.setBranchKey(rs.getLong(BRANCH_KEY));
                dimQueue.setBranchOriginId(rs.getLong(BRANCH_ORIGIN_ID));
                dimQueue.setName(rs.getString("name"));
                dimQueue.setDescription(rs.getString(DESCRIPTION));
                dimQueue.setWaitingTimeSl(rs.getLong(WAITING_TIME_SERVICE_LEVEL));
                dimQueue.setQueueTypeKey(rs.getLong(QUEUE_TYPE_KEY));
                dimQueue.setStartDate(rs.getTimestamp("start_date"));
                dimQueue.setEndDate(rs.getTimestamp("end_date"));
                return dimQueue;
            }
        };
    }

    /**
     * Retrieves a single queue of a branch.
     * 
     * @param queueOriginId
     * @param branchOriginId
     * @return the queue
     */
    public DimQueue getQueue(Integer queueOriginId, Long branchOriginId) {
        return getSingleResult(queueOriginId, branchOriginId);
    }
    public void updateRptName(DimQueue queue) {
        // Sets rpt_name to the entity's current name on every matching row. With no end_date
        // condition, all dated versions of the queue with that origin id and branch change. The
        // update count returned by JdbcTemplate is discarded.
        log.debug("Updating rpt_name with value: " + queue.getName() + " for queues with origin_id: " + queue.getOriginId());
        getJdbcTemplate().update("UPDATE dim_queue SET rpt_name = ? WHERE origin_id = ? AND branch_origin_id = ?",
            queue.getName(),
            queue.getOriginId(),
            queue.getBranchOriginId());
    }
}
