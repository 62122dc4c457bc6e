/*
 * Answers a GET with the queueing history linked to one calendar appointment, as a JSON list.
 * doGet parses the appointmentId parameter and getHistory queries the statistics database. The
 * query joins visit transaction facts to appointment facts and dimension tables, producing one
 * CalQueueingHistory per transaction in fact-row order. Any error is logged, and the empty list
 * created in doGet is returned unchanged.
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
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalQueueingHistoryByAppIdServlet extends HttpServlet{

	
	private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger (CalQueueingHistoryByAppIdServlet.class);
	private ObjectMapper objectMapper = new ObjectMapper();
	List<CalQueueingHistory> queueingtHistoryEntries = new ArrayList<CalQueueingHistory>();
		
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		List<CalQueueingHistory> queueingtHistoryEntries = new ArrayList<CalQueueingHistory>();
	
		
		try {
						
			// A missing or non-numeric id throws before the query runs, so the response is an
			// empty JSON array.
			Integer calAppId = new Integer(request.getParameter("appointmentId"));
			queueingtHistoryEntries = getHistory(calAppId);			
			
		} catch (Exception x) {
			log.error("Error fetching queueing history.", x);
		}
		

		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/json");
		response.getWriter().print(objectMapper.writeValueAsString(queueingtHistoryEntries));
	}

	private List<CalQueueingHistory> getHistory(int appointmentId) throws Exception{
		
		Connection conn =  null;
		PreparedStatement ps = null;
		ResultSet rs = null;
				
		List<CalQueueingHistory> entries = new ArrayList<CalQueueingHistory>();
				
		// The three time columns add up along one visit: start is time_key + time_seconds, call
		// also adds waiting_time, and end also adds transaction_time. For example, 36000 + 30
		// gives a start of 36030. With a waiting time of 120, the call is at 36150. With a
		// transaction time of 300, the end is at 36450.
		String sql = "select dv.ticket_id  "
				+ ",ds.name as serviceName "
				+ ",dq.name as queueName "
				+ ",dsp.name as servicePointName  "
				+ ",dout.name as outcome "
				+ ",du.name as staff, dv.custom_2 as notes "
				+ ",fv.time_key +  fv.time_seconds AS START_TIME "
				+ ",fv.time_key +  fv.time_seconds + fv.waiting_time AS CALL_TIME  "
				+ ",fv.time_key +  fv.time_seconds + fv.waiting_time + fv.transaction_time AS END_TIME "
				+ "FROM "
				+ "\tfact_visit_transaction fv "
				+ "left join fact_appointment fa on fa.date_key = fv.date_key and case when arrival_status_key=5 then fa.start_time_key+fa.tardiness else fa.start_time_key-fa.tardiness end = fv.time_key+fv.time_seconds "  // Match the visit on the appointment start time adjusted by tardiness
				+ " and fa.waiting_time = fv.waiting_time and fa.transaction_time = fv.transaction_time and fa.branch_key = fv.branch_key "
				+ "INNER JOIN dim_visit dv on fv.visit_key = dv.id "
				+ "INNER JOIN dim_branch  db ON fa.branch_key = db.id "
				+ "INNER JOIN dim_service ds ON fv.service_key = ds.id "
				+ "INNER JOIN dim_service das ON fa.service_key = das.id "
				+ "INNER JOIN dim_queue dq on fv.queue_key = dq.id "
				+ "INNER JOIN dim_service_point dsp on fv.service_point_key = dsp.id "
				+ "INNER JOIN dim_date dd ON fa.date_key = dd.id "
				+ "INNER JOIN dim_time dt ON fv.time_key = dt.id "
				+ "INNER JOIN dim_staff du on fv.staff_key = du.id "
				+ "LEFT JOIN dim_outcome dout on fv.outcome_key = dout.id "
				+ "WHERE fv.visit_key IS NOT NULL "
				+ "AND fa.origin_id like '" + new Integer(appointmentId).toString() + "' "
				+ "ORDER BY fv.id ";

		log.debug("SQL: " + sql);
		
		try {	
			conn = getStatConnection();
			
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
            
			while (rs.next()) {
				CalQueueingHistory entry = new CalQueueingHistory();
				entry.setTicket((rs.getString(1)));
				entry.setService((rs.getString(2)));
				entry.setQueue((rs.getString(3)));
				entry.setWorkstation((rs.getString(4)));
				// The outcome comes from a LEFT JOIN and can be NULL, so a missing outcome is sent
				// as an empty string.
				if (rs.getString(5) != null) {
					entry.setOutcome((rs.getString(5)));
				} else {
					entry.setOutcome("");
				}
				entry.setUser((rs.getString(6)));
				entry.setNotes((rs.getString(7)));
				// The computed times are read as ints from columns 8 to 10, so these sums must fit
				// in an int.
				entry.setEntered((rs.getInt(8)));
				entry.setCalled((rs.getInt(9)));
				entry.setFinished((rs.getInt(10)));
				
				entries.add(entry);
			}
			
		} catch (SQLException x) {
			throw new SQLException(x);
		} finally {
			if (rs != null) rs.close();
			if (ps != null) ps.close();
			if (conn != null) conn.close();
		}
				
		return entries;
	}
	
	
	/**
	 * This connection to the statistics database is a separate data source from the calendar and
	 * central ones, and getHistory closes it.
	 */
	private Connection getStatConnection() throws NamingException, SQLException{

		InitialContext initialContext = new InitialContext();
		DataSource dataSource = (DataSource) initialContext
				.lookup("jdbc/statDB");
		return dataSource.getConnection();
	}
}
