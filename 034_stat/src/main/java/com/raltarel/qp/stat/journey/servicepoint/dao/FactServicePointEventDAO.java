/*
 * Stores rows of the fact_sp_events table through EventBaseDAO, and finds a transaction's end
 * event. Insert columns and row mapping list the same fourteen data columns.
 * getEndEventForTransaction runs a lazily built query through a separate template that is capped
 * at one row, and returns null instead of throwing when nothing matches.
 */
package com.raltarel.qp.stat.journey.servicepoint.dao;

import com.raltarel.qp.stat.journey.servicepoint.dto.FactServicePointEvent;
import com.raltarel.qp.stat.journey.staff.dao.FactStaffEventDAO;
import com.raltarel.qp.stat.shared.dao.EventBaseDAO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class FactServicePointEventDAO extends EventBaseDAO<FactServicePointEvent> {
	private static final Logger log = LoggerFactory.getLogger(FactStaffEventDAO.class);

	protected final String TABLE_NAME = "fact_sp_events";
	
	public static final String SERVICE_POINT_EVENT_TYPE_KEY = "sp_event_type_key";
	public static final String BRANCH_KEY = "branch_key";
	public static final String BRANCH_ORIGIN_ID = "branch_origin_id";
	public static final String STAFF_KEY = "staff_key";
	public static final String SERVICE_POINT_KEY = "service_point_key";
	public static final String NO_OF_TRANSACTIONS = "no_of_transactions";
	public static final String SERVICE_POINT_TRANSACTION_AGGREGATED = "sp_transaction_aggregated";

	/**
	 * Compared directly in the end-event query as the value of sp_event_type_key.
	 */
	private static final Integer SERVICE_POINT_CLOSE_KEY = Integer.valueOf(2);
	
	/**
	 * Used only for the end-event lookup. Its fetch size and maximum row count are both set to 1.
	 */
	NamedParameterJdbcTemplate singleResultNamedJdbcTemplate;
	
	private RowMapper<FactServicePointEvent> rowMapper =  new BeanPropertyRowMapper(FactServicePointEvent.class, true);

	@Autowired
	public FactServicePointEventDAO(DataSource dataSource) {
		super(dataSource, FactServicePointEvent.class);
		super.setCustomRowMapper(createRowMapper());
		initJdbcTemplate();
	}
	
    /**
     * Called from the constructor, after the base class has been given the data source that
     * getDataSource returns.
     */
    protected void initJdbcTemplate() {
    	JdbcTemplate jdbcTemplate = createJdbcTemplate(getDataSource());
        jdbcTemplate.setFetchSize(1);
        // The database returns at most one row. So when several rows match, queryForObject maps
        // the first one instead of failing on an unexpected result size.
        jdbcTemplate.setMaxRows(1);
        singleResultNamedJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate);
    }

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	@Override
	protected String[] getColumns() {
		// The order here does not have to match setParametersForInsert, which fills a map keyed by
		// column name.
		return new String[]{"date_key", "time_key", "time_seconds", "event_timestamp", "json_params", 
				SERVICE_POINT_EVENT_TYPE_KEY, BRANCH_KEY, BRANCH_ORIGIN_ID, STAFF_KEY, SERVICE_POINT_KEY,
				"service_point_transaction_id", "staff_transaction_id", NO_OF_TRANSACTIONS,SERVICE_POINT_TRANSACTION_AGGREGATED};
	}

	@Override
	protected String[] getSelectColumns() {
		return new String[]{BRANCH_KEY, SERVICE_POINT_KEY};
	}

	@Override
	protected void setParametersForInsert(Map<String, Object> parameters, FactServicePointEvent entity) {
		parameters.put("date_key", entity.getDateKey());
		parameters.put("time_key", entity.getTimeKey());
		parameters.put("time_seconds", entity.getTimeSeconds());
		parameters.put("event_timestamp", entity.getEventTimestamp());
		parameters.put("json_params", entity.getJsonParams());
		parameters.put(SERVICE_POINT_EVENT_TYPE_KEY, entity.getServicePointEventTypeKey());
		parameters.put(BRANCH_KEY, entity.getBranchKey());
		parameters.put(BRANCH_ORIGIN_ID, entity.getBranchOriginId());
		parameters.put(STAFF_KEY, entity.getStaffKey());
		parameters.put(SERVICE_POINT_KEY, entity.getServicePointKey());
		parameters.put("service_point_transaction_id", entity.getServicePointTransactionId());
		parameters.put("staff_transaction_id", entity.getStaffTransactionId());
		parameters.put(NO_OF_TRANSACTIONS, entity.getNoOfTransactions());
		// The insert map supplies one value for each column returned by getColumns.
		parameters.put(SERVICE_POINT_TRANSACTION_AGGREGATED, entity.getServicePointTransactionAggregated());
	}

	private RowMapper<FactServicePointEvent> createRowMapper() {
		return new RowMapper<FactServicePointEvent>() {
			@Override
			public FactServicePointEvent mapRow(ResultSet rs, int rowNum) throws SQLException {
				FactServicePointEvent event = new FactServicePointEvent();
				// ResultSet.getLong and getInt return 0 for SQL NULL. So a NULL staff_key, for
				// example, is read back as 0 and not as null.
				event.setId(rs.getLong(getIdColumnName()));
				event.setDateKey(rs.getInt("date_key"));
				event.setTimeKey(rs.getInt("time_key"));
				event.setTimeSeconds(rs.getInt("time_seconds"));
				event.setEventTimestamp(rs.getTimestamp("event_timestamp"));
				event.setJsonParams(rs.getString("json_params"));
				event.setServicePointEventTypeKey(rs.getLong(SERVICE_POINT_EVENT_TYPE_KEY));
				event.setBranchKey(rs.getLong(BRANCH_KEY));
				event.setBranchOriginId(rs.getInt(BRANCH_ORIGIN_ID));
				event.setStaffKey(rs.getLong(STAFF_KEY));
				event.setServicePointKey(rs.getLong(SERVICE_POINT_KEY));
				event.setServicePointTransactionId(rs.getLong("service_point_transaction_id"));
				event.setStaffTransactionId(rs.getLong("staff_transaction_id"));
				event.setNoOfTransactions(rs.getInt(NO_OF_TRANSACTIONS));
				event.setServicePointTransactionAggregated(rs.getInt(SERVICE_POINT_TRANSACTION_AGGREGATED));
				return event;
			}
		};
	}
	
	/**
	 * Returns the row for the given branch origin id and service point transaction id whose event
	 * type key equals SERVICE_POINT_CLOSE_KEY, or null if there is none.
	 */
	public FactServicePointEvent getEndEventForTransaction(Integer branchOriginId, Long servicePointTransactionId) {
		String sql = getSqlForEndEventForTransaction();
		MapSqlParameterSource parameters = getParameterMap(branchOriginId, servicePointTransactionId);
		FactServicePointEvent event = null;
		try {
			event = singleResultNamedJdbcTemplate.queryForObject(sql, parameters, getRowMapper());
		} catch (EmptyResultDataAccessException e){
			if (log.isDebugEnabled()){
				log.debug("Failed to load end event for branch {} and transaction {}", branchOriginId, servicePointTransactionId, e);
			}
		}
		return event;
	}

    private MapSqlParameterSource getParameterMap(Integer branchOriginId, Long spTransactionId) {
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("branchOriginId", branchOriginId);
        parameters.addValue("spTransactionId", spTransactionId);
        return parameters;
    }

    /**
     * Built on the first call and reused afterwards. Concurrent first calls would each build the
     * same string.
     */
    private String SQL_END_EVENT_FOR_TRANSACTION = null;
    private String getSqlForEndEventForTransaction() {
        if (SQL_END_EVENT_FOR_TRANSACTION == null) {
            // The two ids are bound as named parameters. The event type key is written into the
            // SQL text as a literal.
            SQL_END_EVENT_FOR_TRANSACTION = "SELECT * FROM " + getTableName()
                    + " WHERE " + BRANCH_ORIGIN_ID + " = :branchOriginId AND "
                    + "service_point_transaction_id" + " = :spTransactionId AND "
                    + SERVICE_POINT_EVENT_TYPE_KEY + " = " + SERVICE_POINT_CLOSE_KEY;
        }
        return SQL_END_EVENT_FOR_TRANSACTION;
    }
}
