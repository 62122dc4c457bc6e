/*
 * Reads and writes staff event facts in fact_staff_events through EventBaseDAO, adding its own row
 * mapper and a second JDBC template capped at one row. The constructor first hands the mapper to
 * the base and then builds that template, which getEndEventForTransaction uses to fetch the row
 * for a branch origin id, a transaction id and the fixed USER_SESSION_END_KEY event type. The
 * query text is built once per instance and cached in a field, and getParameterMap supplies its
 * two named parameters. When no row matches, the method returns null instead of throwing.
 */
package com.raltarel.qp.stat.journey.staff.dao;

import com.raltarel.qp.stat.journey.staff.dto.FactStaffEvent;
import com.raltarel.qp.stat.shared.dao.EventBaseDAO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class FactStaffEventDAO extends EventBaseDAO<FactStaffEvent> {

    private static final Logger log = LoggerFactory.getLogger(FactStaffEventDAO.class);

    public static final String STAFF_EVENT_TYPE_KEY = "staff_event_type_key";
    public static final String BRANCH_KEY = "branch_key";
    public static final String BRANCH_ORIGIN_ID = "branch_origin_id";
    public static final String STAFF_KEY = "staff_key";
    public static final String WORK_PROFILE_KEY = "work_profile_key";
    public static final String STAFF_SESSION_OUTCOME_KEY = "staff_session_outcome_key";
    public static final String SERVICE_POINT_KEY = "service_point_key";
    public static final String STAFF_TRANSACTION_ID = "staff_transaction_id";
    public static final String NO_OF_TRANSACTIONS = "no_of_transactions";
    public static final String STAFF_TRANSACTION_AGGREGATED = "staff_transaction_aggregated";

    /**
     * Appended into the SQL text as a literal rather than bound as a parameter, so changing it
     * changes the cached query.
     */
    private final static Integer USER_SESSION_END_KEY = 7;

    /**
     * Set in initJdbcTemplate and read by getEndEventForTransaction; its driver settings cap
     * results at one row.
     */
    NamedParameterJdbcTemplate singleResultNamedJdbcTemplate;

    @Autowired
    public FactStaffEventDAO(DataSource dataSource) {
        super(dataSource, FactStaffEvent.class);
        super.setCustomRowMapper(createRowMapper());
        // Must follow the super call, because the template is built from the base class's
        // getDataSource.
        initJdbcTemplate();
    }

    /**
     * Initializes the single result named jdbc template.
     */
    protected void initJdbcTemplate() {
        JdbcTemplate jdbcTemplate = createJdbcTemplate(getDataSource());
        jdbcTemplate.setFetchSize(1);
        // With max rows 1, the driver returns at most one row, so queryForObject sees either zero
        // rows or one. If several end events match, one of them comes back instead of an error,
        // and which one is not fixed because the query has no ORDER BY.
        jdbcTemplate.setMaxRows(1);
        this.singleResultNamedJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate);
    }

    @Override
    protected String getTableName() {
        return "fact_staff_events";
    }

    @Override
    protected String[] getColumns() {
        // There are fifteen columns, each with a matching key in setParametersForInsert; the row
        // mapper reads the same fifteen plus the id column.
        return new String[]{"date_key", "time_key", "time_seconds", "event_timestamp", "json_params", BRANCH_KEY, BRANCH_ORIGIN_ID,
                STAFF_EVENT_TYPE_KEY, STAFF_KEY, STAFF_SESSION_OUTCOME_KEY, SERVICE_POINT_KEY, WORK_PROFILE_KEY,
                STAFF_TRANSACTION_ID, NO_OF_TRANSACTIONS, STAFF_TRANSACTION_AGGREGATED};
    }

    @Override
    protected String[] getSelectColumns() {
        return new String[]{BRANCH_KEY, STAFF_KEY};
    }

    @Override
    protected void setParametersForInsert(Map<String, Object> parameters, FactStaffEvent entity) {
        parameters.put("date_key", entity.getDateKey());
        parameters.put("time_key", entity.getTimeKey());
        parameters.put("time_seconds", entity.getTimeSeconds());
        parameters.put("event_timestamp", entity.getEventTimestamp());
        parameters.put("json_params", entity.getJsonParams());
        parameters.put(BRANCH_KEY, entity.getBranchKey());
        parameters.put(BRANCH_ORIGIN_ID, entity.getBranchOriginId());
        parameters.put(STAFF_EVENT_TYPE_KEY, entity.getStaffEventTypeKey());
        parameters.put(STAFF_KEY, entity.getStaffKey());
        parameters.put(STAFF_SESSION_OUTCOME_KEY, entity.getStaffSessionOutcomeKey());
        parameters.put(SERVICE_POINT_KEY, entity.getServicePointKey());
        parameters.put(WORK_PROFILE_KEY, entity.getWorkProfileKey());
        parameters.put(STAFF_TRANSACTION_ID, entity.getStaffTransactionId());
        parameters.put(NO_OF_TRANSACTIONS, entity.getNoOfTransactions());
        parameters.put(STAFF_TRANSACTION_AGGREGATED, entity.getStaffTransactionAggregated());
    }

    private RowMapper<FactStaffEvent> createRowMapper() {
        return new RowMapper<FactStaffEvent>() {
            @Override
            public FactStaffEvent mapRow(ResultSet rs, int rowNum) throws SQLException {
                FactStaffEvent event = new FactStaffEvent();
                event.setId(rs.getLong(getIdColumnName()));
                event.setDateKey(rs.getInt("date_key"));
                event.setTimeKey(rs.getInt("time_key"));
                event.setTimeSeconds(rs.getInt("time_seconds"));
                event.setEventTimestamp(rs.getTimestamp("event_timestamp"));
                event.setJsonParams(rs.getString("json_params"));
                // JDBC getLong and getInt return 0 for a SQL NULL, so a row with no service point
                // key, for example, maps to servicePointKey 0L, not null.
                event.setBranchKey(rs.getLong(BRANCH_KEY));
                event.setBranchOriginId(rs.getInt(BRANCH_ORIGIN_ID));
                event.setStaffEventTypeKey(rs.getLong(STAFF_EVENT_TYPE_KEY));
                event.setStaffKey(rs.getLong(STAFF_KEY));
                event.setStaffSessionOutcomeKey(rs.getLong(STAFF_SESSION_OUTCOME_KEY));
                event.setServicePointKey(rs.getLong(SERVICE_POINT_KEY));
                event.setWorkProfileKey(rs.getLong(WORK_PROFILE_KEY));
                event.setStaffTransactionId(rs.getLong(STAFF_TRANSACTION_ID));
                event.setNoOfTransactions(rs.getInt(NO_OF_TRANSACTIONS));
                event.setStaffTransactionAggregated(rs.getInt(STAFF_TRANSACTION_AGGREGATED));
                return event;
            }
        };
    }

    /**
     * This method will get the end event for the transaction, or null if there is none.
     */
    public FactStaffEvent getEndEventForTransaction(Integer branchOriginId, Long staffTransactionId) {
        String sql = getSqlForEndEventForTransaction();
        MapSqlParameterSource parameters = getParameterMap(branchOriginId, staffTransactionId);

        FactStaffEvent event = null;
        try {
            // queryForObject throws EmptyResultDataAccessException when no row matches; the catch
            // below handles it and leaves event null, while other data access exceptions reach the
            // caller.
            event = singleResultNamedJdbcTemplate.queryForObject(sql, parameters, getRowMapper());
        } catch (EmptyResultDataAccessException e) {
            // A missing end event is logged at debug level only; the caller learns of it from the
            // null return.
            if (log.isDebugEnabled()) {
                log.debug("Failed to load end event for branch {} and transaction {}", branchOriginId, staffTransactionId, e);
            }
        }
        return event;

    }


    /**
     * Holds the generated query text, filled on first use by getSqlForEndEventForTransaction.
     */
    private String SQL_END_EVENT_FOR_TRANSACTION = null;

    private String getSqlForEndEventForTransaction() {
        // The text depends only on constants and getTableName, so building it more than once
        // yields the same string, e.g. SELECT * FROM fact_staff_events WHERE branch_origin_id =
        // :branchOriginId AND staff_transaction_id = :staffTransactionId AND staff_event_type_key
        // = 7.
        if (SQL_END_EVENT_FOR_TRANSACTION == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM ").append(getTableName());
            sb.append(" WHERE ").append(BRANCH_ORIGIN_ID).append(" = :branchOriginId");
            sb.append(" AND ").append(STAFF_TRANSACTION_ID).append(" = :staffTransactionId");
            sb.append(" AND ").append(STAFF_EVENT_TYPE_KEY).append(" = ").append(USER_SESSION_END_KEY);

            SQL_END_EVENT_FOR_TRANSACTION = sb.toString();
        }
        return SQL_END_EVENT_FOR_TRANSACTION;
    }

    private MapSqlParameterSource getParameterMap(Integer branchOriginId, Long staffTransactionId) {
        // The keys must equal the placeholders :branchOriginId and :staffTransactionId. A null
        // argument is bound as SQL NULL, and because a comparison with NULL matches no row, the
        // lookup then returns null.
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("branchOriginId", branchOriginId);
        parameters.addValue("staffTransactionId", staffTransactionId);
        return parameters;
    }

}
