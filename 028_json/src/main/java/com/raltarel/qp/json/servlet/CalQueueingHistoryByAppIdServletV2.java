/*
 * Returns, as JSON, the queueing history of the visits linked to one appointment, with one entry
 * per visit transaction. doGet reads the appointmentId parameter and calls getHistory, which runs
 * a single statistics query through a JNDI connection. Because of the joins, that query can return
 * several rows for one transaction. getHistory folds those rows into one CalQueueingHistory entry
 * each, keeping a map from transaction id to list position, and the entries stay in the query's
 * start-time order. Any failure is logged, and the response is then an empty JSON array.
 */
package com.raltarel.qp.json.servlet;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.json.model.CalQueueingHistory;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalQueueingHistoryByAppIdServletV2 extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger log = LoggerFactory.getLogger(CalQueueingHistoryByAppIdServletV2.class);

	/**
	 * A single mapper instance is reused by every request this servlet handles.
	 */
	private ObjectMapper objectMapper = new ObjectMapper();

	List<CalQueueingHistory> queueingtHistoryEntries = new ArrayList<>();

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// The list starts out empty so that a failed lookup still serializes to "[]" rather than
		// null.
		List<CalQueueingHistory> queueingtHistoryEntries = new ArrayList<>();
		try {
			// If appointmentId is missing or not numeric, the conversion throws, the catch below
			// logs it, and the response is "[]".
			Integer calAppId = new Integer(request.getParameter("appointmentId"));
			queueingtHistoryEntries = getHistory(calAppId);
		} catch (Exception x) {
			log.error("Error fetching queueing history.", x);
		}

		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/json");
		response.getWriter().print(objectMapper.writeValueAsString(queueingtHistoryEntries));
	}

	/**
	 * This method returns the queueing history, one entry per transaction, of the visits linked to the given
	 * appointment.
	 */
	private List<CalQueueingHistory> getHistory(int appointmentId) throws Exception {

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<CalQueueingHistory> entries = new ArrayList<>();
		// Maps a transaction id (fv.id) to that transaction's position in entries, so later rows
		// for the same transaction update the existing entry instead of adding a new one.
		Map<Integer, Integer> previousTransactionIds = new HashMap<Integer, Integer>();

		/**
		 * This select shows multiple services in transactions, marks in transactions and delivered services
		 */
		String sql = "select dv.ticket_id " + " ," + "ds.name as serviceName" + " ," + "dq.name as queueName"
				+ " ," + "dsp.name as servicePointName" + " " + " ," + "dout.name as outcome" + " , "
				+ "du.name as staff" + ", dv.custom_2 as notes" + " ,fv.time_key +  fv.time_seconds AS START_TIME"
				+ " ,fv.time_key +  fv.time_seconds + fv.waiting_time AS CALL_TIME"
				+ " ,fv.time_key +  fv.time_seconds + fv.waiting_time + fv.transaction_time AS END_TIME" + " "
				+ ", dds.name as deliveredService" + ", dvo.name as visitOutcome" + ", fv.id" + ", dm.name as mark"
				+ " ,dep.name as Entrypoint" + " " + ", dout2.name as deliveredServiceOutcome" + " "
				+ ",fv.recycle_count as recycleCount" + " " + "FROM fact_visit_transaction fv" + " INNER JOIN "
				+ "dim_visit dv" + " on fv.visit_key = dv.id" + " INNER JOIN " + "dim_branch  db" + " ON "
				+ "fv.branch_key = db.id" + " INNER JOIN " + "dim_service ds" + " ON " + "fv.service_key = ds.id"
				+ " INNER JOIN " + "dim_queue dq" + " on fv.queue_key = dq.id" + " LEFT JOIN " + "dim_service_point dsp"
				+ " on fv.service_point_key = dsp.id" + " LEFT JOIN " + "dim_entry_point dep"
				+ " on fv.entry_point_key = dep.id" + " INNER JOIN " + "dim_date dd" + " ON " + "fv.date_key = dd.id"
				+ " INNER JOIN " + "dim_time dt" + " ON " + "fv.time_key = dt.id" + " INNER JOIN " + "dim_staff du"
				+ " on fv.staff_key = du.id" + " INNER JOIN " + "dim_visit_outcome dvo"
				+ " on fv.visit_outcome_key = dvo.id" + " LEFT JOIN " + "dim_outcome dout" + " on fv.outcome_key = dout.id"
				+ " LEFT JOIN " + "fact_delivered_service fds" + " on (fv.visit_key = fds.visit_key"
				+ " AND (fds.time_key + fds.time_seconds) > (fv.time_key + fv.time_seconds + fv.waiting_time)"
				+ " AND (fds.time_key + fds.time_seconds) <= (fv.time_key + fv.time_seconds + fv.waiting_time + fv.transaction_time))"
				+ " LEFT JOIN " + "dim_delivered_service dds" + " on fds.delivered_service_key = dds.id"
				+ " LEFT JOIN " + "dim_outcome dout2" + " on fds.outcome_key = dout2.id" + " LEFT JOIN "
				+ "fact_mark fm" + " on (fv.visit_key = fm.visit_key"
				+ " AND (fm.time_key + fm.time_seconds) > (fv.time_key + fv.time_seconds + fv.waiting_time)"
				+ " AND (fm.time_key + fm.time_seconds) <= (fv.time_key + fv.time_seconds + fv.waiting_time + fv.transaction_time))"
				+ " LEFT JOIN " + "dim_mark dm" + " on fm.mark_key = dm.id" + " WHERE fv.visit_key IS NOT NULL "
				+ "AND dv.appointment_id = " + new Integer(appointmentId).toString() + " ORDER BY "
				+ "fv.time_key +  fv.time_seconds ";

		// Times are summed from fv: with start 1000, waiting 120 and transaction 300, START_TIME
		// is 1000, CALL_TIME is 1120 and END_TIME is 1420. A delivered service or mark joins only
		// when its own time falls after CALL_TIME and at or before END_TIME.
		log.debug("SQL: " + sql);

		try {
			conn = getStatConnection();
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();

			// Each delivered service or mark inside a transaction's window produces another row
			// for that transaction, and those rows need not be adjacent. For example, delivered
			// services A and B in transaction 7 give two rows, which merge into a single entry
			// whose delService is "A|B".
			while (rs.next()) {
				// Every column index below follows the order of the select list, where 13 is
				// fv.id. Reordering the select list means renumbering all of these reads.
				Integer transactionId = rs.getInt(13);
				Integer index = -1;
				// If a transaction is already present, we don't create a new one, but merge to existing
				if (previousTransactionIds.containsKey(transactionId)) {
					index = previousTransactionIds.get(transactionId);
					CalQueueingHistory entry = entries.get(index);
					// If transaction already present and this transaction has a delivered service entry, then
					// attach this to current list of services.
					if (rs.getString(11) != null) {
						// The first row of a transaction always sets delService, mark and
						// delServiceOutcome, using "" when the value is null, so these getters
						// never return null here. An empty value means the new item is added
						// without a leading "|".
						String deliveredService = entry.getDelService();
						if (deliveredService.length() != 0)
							deliveredService = deliveredService + "|";
						deliveredService = deliveredService + rs.getString(11);
						entry.setDelService(deliveredService);
					}
					// If there is a mark entry for the current transaction, then attach this to current list of
					// marks.
					if (rs.getString(14) != null) {
						String mark = entry.getMark();
						if (mark.length() != 0)
							mark = mark + "|";
						mark = mark + rs.getString(14);
						entry.setMark(mark);
					}
					// If transaction already present and this transaction has a delivered service outcome, then
					// attach this to current list of delivered services outcomes.
					if (rs.getString(16) != null) {
						String delServiceOutcome = entry.getDelServiceOutcome();
						if (delServiceOutcome.length() != 0)
							delServiceOutcome = delServiceOutcome + "|";
						delServiceOutcome = delServiceOutcome + rs.getString(16);
						entry.setDelServiceOutcome(delServiceOutcome);
					}		

				} else {
					/*
					 * This is the first time this transaction is encountered, create a new CalQueueingHistory
					 * record.
					 */
					CalQueueingHistory entry = new CalQueueingHistory();
					// A transaction's first row fills every field. Nullable text columns become ""
					// so that the merge branch can append to them safely.
					entry.setTicket(rs.getString(1));
					entry.setService(rs.getString(2));
					entry.setQueue(rs.getString(3));
					entry.setWorkstation(rs.getString(4));
					if (rs.getString(5) != null)
						entry.setOutcome(rs.getString(5));
					else
						entry.setOutcome("");
					entry.setUser(rs.getString(6));
					if (rs.getString(7) != null)
						entry.setNotes(rs.getString(7));
					else
						entry.setNotes("");
					// These are the summed START_TIME, CALL_TIME and END_TIME values, read as
					// ints.
					entry.setEntered(rs.getInt(8));
					entry.setCalled(rs.getInt(9));
					entry.setFinished(rs.getInt(10));
					if (rs.getString(11) != null)
						entry.setDelService(rs.getString(11));
					else
						entry.setDelService("");
					if (rs.getString(12) != null)
						entry.setVisitOutcome(rs.getString(12));
					else
						entry.setVisitOutcome("");
					if (rs.getString(14) != null) {
						entry.setMark(rs.getString(14));
						log.info("first mark: "+rs.getString(14));
					}
					else
						entry.setMark("");
					if (rs.getString(15) != null)
						entry.setEntryPoint(rs.getString(15));
					else
						entry.setEntryPoint("");
					if (rs.getString(16) != null)
						entry.setDelServiceOutcome(rs.getString(16));
					else
						entry.setDelServiceOutcome("");
					// A recycle count of zero leaves nrRecycled unset on the entry.
					if (rs.getInt(17) != 0)
						entry.setNrRecycled(rs.getInt(17));
					entries.add(entry);
					/*
					 * Map this transaction to position in the list. This will be used to check if we want to
					 * aggregate delivered service and / or marks for the next transaction entry. The index to
					 * the actual CalQueueingHistory record.
					 */
					previousTransactionIds.put(rs.getInt(13), entries.size() - 1);
				}
			}

		} catch (SQLException x) {
			// The wrapped exception reaches doGet, which logs it. The finally block closes the
			// result set, the statement and the connection in that order, whether the query
			// succeeded or failed.
			throw new SQLException(x);
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
			if (conn != null) {
				conn.close();
			}
		}
		return entries;
	}

	/**
	 * Get connection
	 * 
	 * @return Connection
	 * @throws NamingException
	 * @throws SQLException
	 */
	private Connection getStatConnection() throws NamingException, SQLException {
		// A new InitialContext is created and the statistics DataSource is looked up again on
		// every call. The returned connection belongs to the caller, which must close it.
		InitialContext initialContext = new InitialContext();
		DataSource dataSource = (DataSource) initialContext.lookup("jdbc/statDB");
		return dataSource.getConnection();
	}

}
