/*
 * Merges customers by pointing each secondary customer's records at a primary customer across
 * three databases: central, calendar and statistics. doPost parses the primary id, a
 * comma-separated list of secondary ids and the acting user, then calls mergeCustomers. For each
 * secondary id, mergeCustomers adds audit fields to that customer's JSON custom properties,
 * repoints appointment and statistics rows from the secondary id to the primary, and then commits
 * all three connections. An SQL failure rolls back the work not yet committed, and doPost answers
 * any error with HTTP 500.
 */
package com.raltarel.qp.json.servlet;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.json.model.User;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

public class CustomerMergeServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger log = LoggerFactory.getLogger(CustomerMergeServlet.class);

	private ObjectMapper objectMapper = new ObjectMapper();

	List<User> users = new ArrayList<>();

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		try {
			log.debug("Merging customers...");
			// Get and parse input, and format
			Integer primaryId = new Integer(request.getParameter("primary"));
			// The primary, secondary and user parameters must all be present. A missing one
			// throws, and the request gets a 500 response.
			String secondaryIds = new String(request.getParameter("secondary"));
			String user = new String(request.getParameter("user"));

			List<Integer> secondaryList = new ArrayList<Integer>();
			// For example, "12,15" becomes [12, 15]. Any non-numeric piece throws before any
			// database work starts.
			for (int i = 0; i < secondaryIds.split(",").length; i++) {
				secondaryList.add(new Integer(secondaryIds.split(",")[i]));
			}

			mergeCustomers(primaryId, secondaryList, user);

		} catch (Exception x) {
			log.error("Error merging customers.", x);
			// On error the 500 status is sent and the method returns, so no JSON body is written.
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}

		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/json");
		response.getWriter().print(objectMapper.writeValueAsString(users));
	}

	private void mergeCustomers(Integer primary, List<Integer> secondaryList, String user) throws Exception {
		Connection statConn = null;
		Connection centralConn = null;
		Connection calendarConn = null;
		PreparedStatement central1 = null;
		PreparedStatement central2 = null;
		PreparedStatement central3 = null;
		PreparedStatement stat1 = null;
		PreparedStatement stat2 = null;
		PreparedStatement calendar = null;
		ResultSet rs = null;

		String selectCentral = "select customProperties from customer where id=?";
		String updateCentralCustomer = "update customer set interaction_timestamp = ?, customProperties = ? where id=?";
		String updateCentralAppointment = "update appointment_customer set customerIds = ? where customerIds = ?";
		String updateCalendarAppointment = "update appointment_customer set customers = ? where customers = ?";
		String updateStatVisit = "update dim_visit set custom_5 = ? where custom_5 = ?";
		String updateStatAppointment = "update fact_appointment set customer_id = ? where customer_id = ?";

		// Auto-commit is off on all three connections, so each secondary's six statements take
		// effect together at the commits at the end of the loop body.
		try {
			statConn = getStatConnection();
			centralConn = getCentralConnection();
			calendarConn = getCalendarConnection();

			statConn.setAutoCommit(false);
			centralConn.setAutoCommit(false);
			calendarConn.setAutoCommit(false);

			log.debug("Primary Customer:" + primary);
			log.debug("SecondaryCustomers=" + secondaryList.toString());

			// Loop through the secondaryList
			for (int i = 0; i < secondaryList.size(); i++) {
				Integer secondaryId = secondaryList.get(i);

				// Get customProperties for each customer and add additional fields
				central1 = centralConn.prepareStatement(selectCentral);
				// The customer row is read by the secondary's id. The code assumes this row
				// exists, and if it does not, reading the column throws an SQLException, which
				// triggers the rollback path.
				central1.setInt(1, secondaryId);
				rs = central1.executeQuery();
				rs.next();
				String json = rs.getString(1);
				if (json == null) {
					json = "{}";
				}
				// Removes the last character, which is assumed to be the closing brace, so that
				// new fields can be appended inside the object.
				String newJson = json.substring(0, (json.length() - 1));

				// The timestamp uses the JVM's default time zone and gets a literal "+0000"
				// suffix. The same string is stored both as interaction_timestamp and as
				// audDeleted.
				SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'+0000'");
				Date today = new Date();
				String dateString = sd.format(today);
				// A comma is added only when the object already has fields. For example, {"a":"b"}
				// becomes {"a":"b","audDeleted":"…","audDeletedBy":"…","mergedInto":"7"}, while
				// null or {} becomes {"audDeleted":…} with no leading comma.
				newJson = newJson + (newJson.trim().equals("{") ? "" : ",") + "\"audDeleted\":\"" + dateString + "\"";
				newJson = newJson + ",\"audDeletedBy\":\"" + user + "\"";
				newJson = newJson + ",\"mergedInto\":\"" + primary + "\"";
				newJson = newJson + "}";

				// Update qp_central, interaction_time_stamp
				central2 = centralConn.prepareStatement(updateCentralCustomer);
				// The same dateString used in the JSON is bound here as the interaction timestamp.
				central2.setString(1, dateString);
				central2.setString(2, newJson);
				central2.setInt(3, secondaryId);
				central2.executeUpdate();
				log.debug("Updated qp_central.customer with dateString:" + dateString);

				// update appointments
				central3 = centralConn.prepareStatement(updateCentralAppointment);
				// Every central appointment link that holds the secondary id is rewritten to the
				// primary id, and the calendar update below does the same.
				central3.setInt(1, primary);
				central3.setInt(2, secondaryId);
				central3.executeUpdate();
				log.debug("Updated qp_central.appointment_customer.");

				// update calendar
				calendar = calendarConn.prepareStatement(updateCalendarAppointment);
				calendar.setInt(1, primary);
				calendar.setInt(2, secondaryId);
				calendar.executeUpdate();
				log.debug("Updated qp_calendar.appointment_customer.");

				// update stat
				stat1 = statConn.prepareStatement(updateStatVisit);
				// custom_5 is compared as text, so both ids are bound as strings. The other
				// updates bind them as ints.
				stat1.setString(1, primary.toString());
				stat1.setString(2, secondaryId.toString());
				stat1.executeUpdate();
				log.debug("Updated stat.dim_visit");

				stat2 = statConn.prepareStatement(updateStatAppointment);
				stat2.setInt(1, primary);
				stat2.setInt(2, secondaryId);
				stat2.executeUpdate();
				log.debug("Updated stat.fact_appointment.");

				// The commits run once per secondary id, so customers merged earlier stay merged
				// if a later one fails.
				statConn.commit();
				centralConn.commit();
				calendarConn.commit();
			}

		} catch (SQLException x) {
			// Only an SQLException rolls back, and it undoes only the current secondary's
			// uncommitted changes.
			statConn.rollback();
			centralConn.rollback();
			calendarConn.rollback();
			throw new SQLException(x);
		} finally {
			// Statements are prepared anew on every iteration, and only the last ones assigned to
			// each variable are closed here, followed by the three connections.
			if (rs != null) {
				rs.close();
			}
			if (central1 != null) {
				central1.close();
			}
			if (central2 != null) {
				central2.close();
			}
			if (central3 != null) {
				central3.close();
			}
			if (calendar != null) {
				calendar.close();
			}
			if (stat1 != null) {
				stat1.close();
			}
			if (stat2 != null) {
				stat2.close();
			}
			if (statConn != null) {
				statConn.close();
			}
			if (centralConn != null) {
				centralConn.close();
			}
			if (calendarConn != null) {
				calendarConn.close();
			}
		}
	}

	/**
	 * Get connection
	 * 
	 * @return Connection
	 * @throws NamingException
	 * @throws SQLException
	 */
	private Connection getCentralConnection() throws NamingException, SQLException {
		// Each of these lookups resolves its JNDI DataSource again and returns a new connection.
		// The caller owns that connection and must close it.
		InitialContext initialContext = new InitialContext();
		DataSource dataSource = (DataSource) initialContext.lookup("jdbc/qp_central");
		return dataSource.getConnection();
	}

	private Connection getStatConnection() throws NamingException, SQLException {
		InitialContext initialContext = new InitialContext();
		DataSource dataSource = (DataSource) initialContext.lookup("jdbc/statDB");
		return dataSource.getConnection();
	}

	/**
	 * Get connection
	 * 
	 * @return Connection
	 * @throws NamingException
	 * @throws SQLException
	 */
	private Connection getCalendarConnection() throws NamingException, SQLException {
		InitialContext initialContext = new InitialContext();
		DataSource dataSource = (DataSource) initialContext.lookup("jdbc/qp_calendar");
		return dataSource.getConnection();
	}
}
