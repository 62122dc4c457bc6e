/*
 * Stores and reads failed events in the failed_events table through Spring's JdbcTemplate, with
 * per-transaction link rows in three side tables. insert writes the failed_events row and takes
 * its generated id. When a StatEventMessage is given, it also writes one link row per visit,
 * service point and staff transaction id, each carrying the message's branch id. delete removes
 * the event row and its link rows by that id. getFailedEvents lists id and type for all stored
 * events, and getFailedMessage loads one full event, turning data access errors into QException
 * codes.
 */
package com.raltarel.qp.stat;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.stat.event.StatEventMessage;
import com.raltarel.qp.stat.event.StatFailedEvent;
import com.raltarel.qp.stat.event.TinyStatFailedEvent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Transactional
@Repository("failedEventsDAO")
public class FailedEventsDAO extends JdbcDaoSupport {

	private static final Logger log = LoggerFactory.getLogger(FailedEventsDAO.class);

	/**
	 * Constructor injection hands the DataSource to JdbcDaoSupport, which builds the JdbcTemplate
	 * returned by getJdbcTemplate().
	 */
	@Autowired
	public FailedEventsDAO(DataSource dataSource) {
		this.setDataSource(dataSource);
	}

	public Long insert(final StatFailedEvent statFailedEvent, final StatEventMessage statEventMessage) {
		KeyHolder keyHolder = new GeneratedKeyHolder();
		// The PreparedStatementCreator form lets the statement be prepared with the key column
		// "id", so the generated key is captured in keyHolder.
		this.getJdbcTemplate().update(new PreparedStatementCreator() {
			@Override
			public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
				String sql = "INSERT INTO failed_events(destination,event_type,exception_type,exception_message,"
						+ "event_saved,resend_counter,message,message_version,timestamp_first_failure,timestamp_latest_failure)"
						+ " VALUES(?,?,?,?,?,?,?,?,?,?)";
				// Naming the "id" column tells the JDBC driver which generated value to return;
				// keyHolder.getKey() reads it after the update.
				PreparedStatement ps = con.prepareStatement(sql, new String[] { "id" });

				ps.setString(1, statFailedEvent.getDestination());
				ps.setString(2, statFailedEvent.getEventType());
				ps.setString(3, statFailedEvent.getExceptionType());
				ps.setString(4, statFailedEvent.getExceptionMessage());
				ps.setBoolean(5, statFailedEvent.getEventSaved());
				ps.setInt(6, statFailedEvent.getResendCounter());
				ps.setString(7, statFailedEvent.getMessage());
				ps.setInt(8, statFailedEvent.getMessageVersion());
				// On a first failure (resend counter 0), both first and latest failure times are
				// set to now. On a resend, the first failure time from the event is kept and only
				// the latest moves. Example: counter 0 at 10:00 stores 10:00 and 10:00; the same
				// event resent with counter 2 at 10:05, carrying first failure 10:00, stores 10:00
				// and 10:05.
				if (statFailedEvent.getResendCounter() == 0) {
					ps.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
					ps.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
				} else {
					ps.setTimestamp(9, statFailedEvent.getTimestampFirstFailure());
					ps.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
				}

				return ps;
			}
		}, keyHolder);

		// The generated id ties the link rows to this event and is returned, so it can be passed
		// later to delete or getFailedMessage.
		Long failedEventId = keyHolder.getKey().longValue();
		// Without a StatEventMessage, only the failed_events row is written.
		if (statEventMessage != null) {
			// Each helper loops over one id list of the message and issues one insert per id, so
			// an empty list writes nothing and a repeated id issues another insert.
			this.insertVisitTransactionIds(failedEventId, statEventMessage);
			this.insertServicePointTransactionId(failedEventId, statEventMessage);
			this.insertStaffTransactionId(failedEventId, statEventMessage);
		}
		log.debug("Added failed event with id : {}", failedEventId);
		return failedEventId;
	}

	private void insertStaffTransactionId(Long failedEventId, StatEventMessage statEventMessage) {
		for (Long staffTransactionIdItem : statEventMessage.getStaffTransactionIds()) {
			this.insertStaffTransactionId(failedEventId, statEventMessage.getBranchId(), staffTransactionIdItem);
		}
	}

	private void insertServicePointTransactionId(Long failedEventId, StatEventMessage statEventMessage) {
		for (Long servicePointTransactionIdItem : statEventMessage.getServicePointTransactionIds()) {
			this.insertServicePointTransactionId(failedEventId, statEventMessage.getBranchId(),
					servicePointTransactionIdItem);
		}
	}

	protected void insertVisitTransactionIds(Long failedEventId, StatEventMessage statEventMessage) {
		for (Long visitTransactionIdItem : statEventMessage.getVisitTransactionIds()) {
			this.insertVisitTransactionId(failedEventId, statEventMessage.getBranchId(), visitTransactionIdItem);
		}
	}

	/**
	 * Inserts a VisitTransactionId and BranchID to the failed_events_visit_trans
	 * table.
	 * 
	 * @param failedEventId      ID to the failedEvent
	 * @param branchId           ID to the branch
	 * @param visitTransactionId ID to the VisitTransaction from the event
	 */
	protected void insertVisitTransactionId(Long failedEventId, Integer branchId, Long visitTransactionId) {
		this.insertTransactionEntry("failed_events_visit_trans", "visit_transaction_id", failedEventId, branchId,
				visitTransactionId);
	}

	/**
	 * Inserts a ServicepointTransactionId and BranchID to the
	 * failed_events_sp_trans table.
	 * 
	 * @param failedEventId             ID to the failedEvent
	 * @param branchId                  ID to the branch
	 * @param servicePointTransactionId ID to the ServicepointTransaction from the
	 *                                  event
	 */
	protected void insertServicePointTransactionId(Long failedEventId, Integer branchId,
			Long servicePointTransactionId) {
		this.insertTransactionEntry("failed_events_sp_trans", "service_point_transaction_id", failedEventId, branchId,
				servicePointTransactionId);
	}

	/**
	 * Inserts a staffTransactionId and BranchID to the failed_events_staff_trans
	 * table.
	 * 
	 * @param failedEventId      ID to the failedEvent
	 * @param branchId           ID to the branch
	 * @param staffTransactionId ID to the staffTransaction from the event
	 */
	protected void insertStaffTransactionId(Long failedEventId, Integer branchId, Long staffTransactionId) {
		this.insertTransactionEntry("failed_events_staff_trans", "staff_transaction_id", failedEventId, branchId,
				staffTransactionId);
	}

	/**
	 * Common code to insert a TransactionId and BranchID to the failed event
	 * transaction tables.
	 * 
	 * @param table                   name of the table
	 * @param transactionIdColumnName name of column for TransactionId
	 * @param failedEventId           ID to the failedEvent
	 * @param branchId                ID to the branch
	 * @param transactionId           ID to the transaction from the event
	 */
	protected void insertTransactionEntry(String table, String transactionIdColumnName, Long failedEventId,
			Integer branchId, Long transactionId) {
		// Table and column names are concatenated into the SQL because JDBC placeholders can only
		// bind values; the three values are bound as parameters. Example:
		// insertVisitTransactionId(7, 3, 900) runs INSERT INTO failed_events_visit_trans
		// (failed_event_id, branch_origin_id, visit_transaction_id) VALUES (7, 3, 900).
		String sql = "INSERT INTO " + table + " (failed_event_id, branch_origin_id, " + transactionIdColumnName
				+ ") VALUES (?, ?, ?)";
		Object[] parameters = new Object[] { failedEventId, branchId, transactionId };
		this.getJdbcTemplate().update(sql, parameters);
	}

	public void delete(Long messageId) {
		// The event row is deleted first and the link rows after it, all keyed by the same id. An
		// id with no rows deletes nothing and raises no error.
		this.getJdbcTemplate().update("DELETE FROM failed_events WHERE id= ?", new Object[] { messageId });
		this.getJdbcTemplate().update("DELETE FROM failed_events_visit_trans WHERE failed_event_id= ?",
				new Object[] { messageId });
		this.getJdbcTemplate().update("DELETE FROM failed_events_sp_trans WHERE failed_event_id= ?",
				new Object[] { messageId });
		this.getJdbcTemplate().update("DELETE FROM failed_events_staff_trans WHERE failed_event_id= ?",
				new Object[] { messageId });
		log.debug("Deleted failed_events and related relations with id {}", messageId);
	}

	public List<TinyStatFailedEvent> getFailedEvents() throws QException {
		// Reads only id and event_type for all rows; the full row for one id comes from
		// getFailedMessage.
		String sql = "SELECT id, event_type FROM failed_events";
		try {
			List<TinyStatFailedEvent> failedEvents = this.getJdbcTemplate().query(sql,
					new RowMapper<TinyStatFailedEvent>() {
						@Override
						public TinyStatFailedEvent mapRow(ResultSet rs, int rowNum) throws SQLException {
							TinyStatFailedEvent event = new TinyStatFailedEvent();
							event.setId(rs.getLong("id"));
							event.setEventType(rs.getString("event_type"));
							return event;
						}
					});
			return failedEvents;
		} catch (DataAccessException dae) {
			if (log.isDebugEnabled()) {
				log.debug("Failed to retrieve failed events", dae);
			}
			throw new QException(QExceptionCode.E2000, new String[] { dae.getMessage() });
		}
	}

	public StatFailedEvent getFailedMessage(Long id) throws QException {
		String sql = "SELECT id, destination, event_type, exception_type, exception_message, event_saved, resend_counter, "
				+ "message, message_version, timestamp_first_failure, timestamp_latest_failure FROM failed_events WHERE id = ?";
		try {
			// queryForObject expects exactly one row. With none it throws
			// EmptyResultDataAccessException, which the catch turns into QException E2011 with the
			// id as text; other data access errors pass through unchanged.
			return this.getJdbcTemplate().queryForObject(sql, new Object[] { id }, new RowMapper<StatFailedEvent>() {
				@Override
				public StatFailedEvent mapRow(ResultSet rs, int rowNum) throws SQLException {
					StatFailedEvent event = new StatFailedEvent();
					event.setId(rs.getLong("id"));
					event.setDestination(rs.getString("destination"));
					event.setEventType(rs.getString("event_type"));
					event.setExceptionType(rs.getString("exception_type"));
					event.setExceptionMessage(rs.getString("exception_message"));
					event.setResendCounter(rs.getInt("resend_counter"));
					event.setMessage(rs.getString("message"));
					// Columns are read by name, so their order here need not match the SELECT
					// list.
					event.setEventSaved(rs.getBoolean("event_saved"));
					event.setMessageVersion(rs.getInt("message_version"));
					event.setTimestampFirstFailure(rs.getTimestamp("timestamp_first_failure"));
					event.setTimestampLatestFailure(rs.getTimestamp("timestamp_latest_failure"));
					return event;
				}
			});
		} catch (EmptyResultDataAccessException e) {
			throw new QException(QExceptionCode.E2011, new String[] { "" + id });
		}
	}
}
