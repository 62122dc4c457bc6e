/*
 * Stores visit events as rows of the fact_visit_events table and finds the event that ends a visit
 * transaction. The shared EventBaseDAO logic is driven through four overrides: the table name, the
 * insert column list, the select column list, and a method that fills a name-to-value map from a
 * FactVisitEvent using the same column-name constants. The lookup path runs
 * getEndEventForTransaction. It takes lazily built SQL and a parameter map naming the branch, the
 * transaction and a cached list of end event type keys, and runs them on a separate one-row
 * template created in the constructor.
 */
package com.raltarel.qp.stat.journey.visit.dao;

import com.raltarel.qp.stat.journey.visit.dto.FactVisitEvent;
import com.raltarel.qp.stat.shared.dao.EventBaseDAO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Registered as a Spring repository, so the DataSource arrives through the autowired constructor.
 */
@Repository
public class FactVisitEventDAO extends EventBaseDAO<FactVisitEvent> {
    /**
     * Used only to record, at debug level, a transaction lookup that found no row.
     */
    private static final Logger log = LoggerFactory.getLogger(FactVisitEventDAO.class);
    
    /**
     * Returned by getTableName and also placed into the end event SQL text.
     */
    protected final String TABLE_NAME = "fact_visit_events";
    
    /**
     * Column names. The same constants key the insert map, fill the column list and name the WHERE
     * columns of the lookup, so a rename here changes all three at once.
     */
    public static final String DATE_KEY = "date_key";
    public static final String TIME_KEY = "time_key";
    public static final String TIME_SECONDS = "time_seconds";
    public static final String EVENT_TIMESTAMP = "event_timestamp";
    public static final String JSON_PARAMS = "json_params";
    public static final String VISIT_EVENT_ORIG_ID = "visit_event_orig_id";
    public static final String PARENT_VISIT_EVENT_ORIG_ID = "parent_visit_event_orig_id";
    public static final String VISIT_EVENT_TYPE_KEY = "visit_event_type_key";
    public static final String BRANCH_KEY = "branch_key";
    public static final String BRANCH_ORIGIN_ID = "branch_origin_id";
    public static final String STAFF_KEY = "staff_key";
    public static final String SERVICE_POINT_KEY = "service_point_key";
    public static final String ENTRY_POINT_KEY = "entry_point_key";
    public static final String WORK_PROFILE_KEY = "work_profile_key";
    public static final String SERVICE_KEY = "service_key";
    public static final String SERVICE_TRANSACTION_ID = "service_transaction_id";
    public static final String VISIT_KEY = "visit_key";
    public static final String FROM_QUEUE_KEY = "from_queue_key";
    public static final String TO_QUEUE_KEY = "to_queue_key";
    public static final String VISIT_OUTCOME_KEY = "visit_outcome_key";
    public static final String LANGUAGE_KEY = "language_key";
    public static final String VERTICAL_MESSAGE_KEY = "vertical_message_key";
    public static final String FROM_USER_POOL_KEY = "from_user_pool_key";
    public static final String TO_USER_POOL_KEY = "to_user_pool_key";
    public static final String FROM_SERVICE_POINT_POOL_KEY = "from_service_point_pool_key";
    public static final String TO_SERVICE_POINT_POOL_KEY = "to_service_point_pool_key";
    public static final String MARK_KEY = "mark_key";
    public static final String MARK_TYPE_KEY = "mark_type_key";
    public static final String VISIT_TRANSACTION_ID = "visit_transaction_id";
    public static final String SERVICE_POINT_TRANSACTION_ID = "service_point_transaction_id";
    public static final String STAFF_TRANSACTION_ID = "staff_transaction_id";
    public static final String DELIVERED_SERVICE_KEY = "delivered_service_key";
    public static final String DLV_SRV_TRANSACTION_ID = "dlv_srv_transaction_id";
    public static final String OUTCOME_KEY = "outcome_key";
    public static final String VISIT_CALL_TYPE_KEY = "visit_call_type_key";
    public static final String CUSTOMER_ID = "customer_id";
    public static final String APPOINTMENT_ID = "appointment_id";
    public static final String DELAY_TIME = "delay_time";
    public static final String VISIT_TRANSACTION_AGGREGATED = "visit_transaction_aggregated";
    public static final String MARK_TRANSACTION_AGGREGATED = "mark_transaction_aggregated";
    public static final String DELIVERED_SERVICE_TRANSACTION_AGGREGATED = "delsrv_transaction_aggregated";
    public static final String CUSTOMER_FEEDBACK_TRANSACTION_AGGREGATED = "cf_transaction_aggregated";
    
    /**
     * Template used only by getEndEventForTransaction; it is assigned in the constructor, so it is
     * ready before any lookup runs.
     */
    NamedParameterJdbcTemplate singleResultNamedJdbcTemplate;
    
    @Autowired
    public FactVisitEventDAO(DataSource dataSource) {
        super(dataSource, FactVisitEvent.class);
        // Runs once per DAO right after the base constructor, so every later lookup shares the
        // same capped template.
        initJdbcTemplate();
    }
    
    protected void initJdbcTemplate() {
      // Fetch size 1 and max rows 1 make the driver hand back at most one row, so queryForObject
      // sees a single row even when several end events match the branch and transaction; the SQL
      // has no ORDER BY, so which matching row is kept is left to the database.
      JdbcTemplate jdbcTemplate = createJdbcTemplate(getDataSource());
      jdbcTemplate.setFetchSize(1);
      jdbcTemplate.setMaxRows(1);
      singleResultNamedJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate);
    }


    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String[] getColumns() {
        // Builds a new array on each call; every entry must match a key that
        // setParametersForInsert puts into the map.
        return new String[]{
            DATE_KEY,
            TIME_KEY,
            TIME_SECONDS,
            EVENT_TIMESTAMP,
            JSON_PARAMS,
            VISIT_EVENT_TYPE_KEY,
            VISIT_EVENT_ORIG_ID,
            PARENT_VISIT_EVENT_ORIG_ID,
            BRANCH_KEY,
            BRANCH_ORIGIN_ID,
            STAFF_KEY,
            SERVICE_POINT_KEY,
            ENTRY_POINT_KEY,
            WORK_PROFILE_KEY,
            SERVICE_KEY,
            SERVICE_TRANSACTION_ID,
            VISIT_KEY,
            FROM_QUEUE_KEY,
            TO_QUEUE_KEY,
            VISIT_OUTCOME_KEY,
            LANGUAGE_KEY,
            VERTICAL_MESSAGE_KEY,
            FROM_USER_POOL_KEY,
            TO_USER_POOL_KEY,
            FROM_SERVICE_POINT_POOL_KEY,
            TO_SERVICE_POINT_POOL_KEY,
            MARK_KEY,
            MARK_TYPE_KEY,
            VISIT_TRANSACTION_ID,
            SERVICE_POINT_TRANSACTION_ID,
            STAFF_TRANSACTION_ID,
            DELIVERED_SERVICE_KEY,
            DLV_SRV_TRANSACTION_ID,
            OUTCOME_KEY,
            VISIT_CALL_TYPE_KEY,
            CUSTOMER_ID,
            APPOINTMENT_ID,
            DELAY_TIME,
            VISIT_TRANSACTION_AGGREGATED,
            MARK_TRANSACTION_AGGREGATED,
            DELIVERED_SERVICE_TRANSACTION_AGGREGATED,
            CUSTOMER_FEEDBACK_TRANSACTION_AGGREGATED
        };
    }

    @Override
    protected String[] getSelectColumns() {
        // Only the id column is named for selection.
        return new String[]{"id"};
    }

    @Override
    protected void setParametersForInsert(Map<String, Object> parameters, FactVisitEvent eventTable) {
        // Each put uses a column constant as the key, one for every entry of getColumns and in the
        // same order, so a column added to getColumns needs a matching put here. Getter results go
        // in as they are, so a null getter gives a null value in the map.
        parameters.put(DATE_KEY, eventTable.getDateKey());
        parameters.put(TIME_KEY, eventTable.getTimeKey());
        parameters.put(TIME_SECONDS, eventTable.getTimeSeconds());
        parameters.put(EVENT_TIMESTAMP, eventTable.getEventTimestamp());
        parameters.put(JSON_PARAMS, eventTable.getJsonParams());
        parameters.put(VISIT_EVENT_TYPE_KEY, eventTable.getVisitEventTypeKey());
        parameters.put(VISIT_EVENT_ORIG_ID, eventTable.getVisitEventOrigId());
        parameters.put(PARENT_VISIT_EVENT_ORIG_ID, eventTable.getParentVisitEventOrigId());
        parameters.put(BRANCH_KEY, eventTable.getBranchKey());
        parameters.put(BRANCH_ORIGIN_ID, eventTable.getBranchOriginId());
        parameters.put(STAFF_KEY, eventTable.getStaffKey());
        parameters.put(SERVICE_POINT_KEY, eventTable.getServicePointKey());
        parameters.put(ENTRY_POINT_KEY, eventTable.getEntryPointKey());
        parameters.put(WORK_PROFILE_KEY, eventTable.getWorkProfileKey());
        parameters.put(SERVICE_KEY, eventTable.getServiceKey());
        parameters.put(SERVICE_TRANSACTION_ID, eventTable.getServiceTransactionId());
        parameters.put(VISIT_KEY, eventTable.getVisitKey());
        parameters.put(FROM_QUEUE_KEY, eventTable.getFromQueueKey());
        parameters.put(TO_QUEUE_KEY, eventTable.getToQueueKey());
        parameters.put(VISIT_OUTCOME_KEY, eventTable.getVisitOutcomeKey());
        parameters.put(LANGUAGE_KEY, eventTable.getLanguageKey());
        parameters.put(VERTICAL_MESSAGE_KEY, eventTable.getVerticalMessageKey());
        parameters.put(FROM_USER_POOL_KEY, eventTable.getFromUserPoolKey());
        parameters.put(TO_USER_POOL_KEY, eventTable.getToUserPoolKey());
        parameters.put(FROM_SERVICE_POINT_POOL_KEY, eventTable.getFromServicePointPoolKey());
        parameters.put(TO_SERVICE_POINT_POOL_KEY, eventTable.getToServicePointPoolKey());
        parameters.put(MARK_KEY, eventTable.getMarkKey());
        parameters.put(MARK_TYPE_KEY, eventTable.getMarkTypeKey());
        parameters.put(VISIT_TRANSACTION_ID, eventTable.getVisitTransactionId());
        parameters.put(SERVICE_POINT_TRANSACTION_ID, eventTable.getServicePointTransactionId());
        parameters.put(STAFF_TRANSACTION_ID, eventTable.getStaffTransactionId());
        parameters.put(DELIVERED_SERVICE_KEY, eventTable.getDeliveredServiceKey());
        parameters.put(DLV_SRV_TRANSACTION_ID, eventTable.getDlvSrvTransactionId());
        parameters.put(OUTCOME_KEY, eventTable.getOutcomeKey());
        parameters.put(VISIT_CALL_TYPE_KEY, eventTable.getVisitCallTypeKey());
        parameters.put(CUSTOMER_ID, eventTable.getCustomerId());
        parameters.put(APPOINTMENT_ID,eventTable.getAppointmentId());
        parameters.put(DELAY_TIME, eventTable.getDelayTime());
        parameters.put(VISIT_TRANSACTION_AGGREGATED, eventTable.getVisitTransactionAggregated());
        parameters.put(MARK_TRANSACTION_AGGREGATED, eventTable.getMarkTransactionAggregated());
        parameters.put(DELIVERED_SERVICE_TRANSACTION_AGGREGATED, eventTable.getDelsrvTransactionAggregated());
        parameters.put(CUSTOMER_FEEDBACK_TRANSACTION_AGGREGATED, eventTable.getCfTransactionAggregated());
    }

        
    /**
     * Return the visit transaction end event for specified branch and transaction
     */
    public FactVisitEvent getEndEventForTransaction(Integer branchOriginId, Long transactionId) {
        // The SQL text is built on the first call and reused on every later one.
        String sql = getSqlForEndEventForTransaction();
        MapSqlParameterSource parameters = getParameterMap(branchOriginId, transactionId);
        FactVisitEvent result = null;
        
        try {
          // queryForObject maps the single row with the base class row mapper. When no row
          // matches, Spring throws EmptyResultDataAccessException, which is caught below so the
          // method returns null instead; other data access exceptions propagate to the caller.
          result = singleResultNamedJdbcTemplate.queryForObject(sql, parameters,getRowMapper());
        } catch (EmptyResultDataAccessException noResultEx) {
          // The exception is the last argument, so SLF4J fills both placeholders and logs it with
          // its stack trace; the isDebugEnabled check skips building the arguments when debug is
          // off.
          if(log.isDebugEnabled())log.debug("Failed to load end event for branch {} and transaction {}", branchOriginId, transactionId, noResultEx);
        }
        
        // Null means no end event matched, so callers must handle it.
        return result;
    }

    /**
     * Returns the transaction end event types
     */
    private List<Long> getEndTransactionEventTypeKeys() {
      // Built on first use and kept in the field. Concurrent first calls may each build a list,
      // but every list holds the same six values.
      if(endTransactionEventTypeKeys == null) {
        List<Long> newList = new ArrayList<>();
          newList.add(11L);
          newList.add(12L);
          newList.add(13L);
          newList.add(14L);
          newList.add(16L);
          newList.add(17L);
          endTransactionEventTypeKeys = newList;
      }
      return endTransactionEventTypeKeys;
    } 
    
    /**
     * Cache for getEndTransactionEventTypeKeys; null until that method is first called.
     */
    private List<Long> endTransactionEventTypeKeys;
  
    /**
     * Cache for getSqlForEndEventForTransaction; null until the SQL is first built.
     */
    private String SQL_END_EVENT_FOR_TRANSACTION = null;
    
    private String getSqlForEndEventForTransaction() {
        if(SQL_END_EVENT_FOR_TRANSACTION == null) {
          // The trailing space after each placeholder keeps the next AND from touching it. For
          // this table the result is SELECT * FROM fact_visit_events WHERE branch_origin_id =
          // :branchOriginId AND visit_transaction_id = :visitTransactionId AND
          // visit_event_type_key IN (:eventTypeKeys).
          StringBuilder sb = new StringBuilder();
          sb.append("SELECT * FROM ").append(getTableName());
          sb.append(" WHERE ").append(BRANCH_ORIGIN_ID).append(" = :branchOriginId ");
          sb.append("AND ").append(VISIT_TRANSACTION_ID).append(" = :visitTransactionId ");
          // NamedParameterJdbcTemplate expands a collection bound inside IN into one placeholder
          // per element, so the six keys become IN (?, ?, ?, ?, ?, ?).
          sb.append("AND ").append(VISIT_EVENT_TYPE_KEY).append(" IN (:eventTypeKeys)");
          SQL_END_EVENT_FOR_TRANSACTION = sb.toString();
      }
      return SQL_END_EVENT_FOR_TRANSACTION;
    }
    
    /**
     * The three names must match the placeholders in the SQL. For example, branch 5 and
     * transaction 900 bind branchOriginId=5, visitTransactionId=900 and the cached end type key
     * list.
     */
    private MapSqlParameterSource getParameterMap(Integer branchOriginId, Long transactionId) {
        MapSqlParameterSource parmaMap = new MapSqlParameterSource();
        parmaMap.addValue("branchOriginId", branchOriginId);
        // The transaction id is matched only against the visit_transaction_id column, not the
        // service, staff or service point transaction ids.
        parmaMap.addValue("visitTransactionId", transactionId);
        parmaMap.addValue("eventTypeKeys", getEndTransactionEventTypeKeys());
        return parmaMap;
    }
}
