/*
 * Returns the audit history of one appointment as JSON, with the customer and service ids inside
 * each change replaced by full records. doGet parses the appointmentId request parameter and calls
 * getHistory. getHistory reads calendar_audit rows in time order and rewrites each change text so
 * its before and after parts are wrapped in braces. It then swaps each customers and services id
 * list for JSON built by getCustomers, from the central database, and getServices, from the
 * calendar database. Each helper opens and closes its own connection, and any failure while
 * reading yields an empty JSON array.
 */
package com.raltarel.qp.json.servlet;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.json.model.CalAppHistory;
import com.raltarel.qp.json.model.CalCustomer;
import com.raltarel.qp.json.model.CalService;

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

/**
 * Servlet implementation class CalAppHistoryByIdServlet
 */
public class CalAppHistoryByIdServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
       
	private static final Logger log = LoggerFactory.getLogger(CalAppHistoryByIdServlet.class);
	
	private ObjectMapper objectMapper = new ObjectMapper();
	List<CalAppHistory> appointmentHistoryEntries = new ArrayList<CalAppHistory>();
	
    /**
     * Default constructor. 
     */
    public CalAppHistoryByIdServlet() {
        super();
    }
    
	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// A new local list per request; it stays empty unless getHistory returns normally, so any
		// exception below produces [] in the response.
		List<CalAppHistory> appointmentHistoryEntries = new ArrayList<CalAppHistory>();
		try {
			// A missing or non-numeric appointmentId throws NumberFormatException, which the catch
			// logs, and the reply is an empty array.
			Integer appointmentId = new Integer(request.getParameter("appointmentId"));

			log.debug("Finding appointment history by " + appointmentId + "...");
			appointmentHistoryEntries = getHistory(appointmentId);
		} catch (Exception x) {
			log.error("Error fetching appointment history.", x);
		}
		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/json");
		response.getWriter().print(objectMapper.writeValueAsString(appointmentHistoryEntries));
	}
    
	/**
	 * Reads the audit entries of an appointment and replaces the customer and service ids
	 * in each change with the matching customer and service objects.
	 */
	private List<CalAppHistory> getHistory(int appointmentId) throws Exception {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<CalAppHistory> entries = new ArrayList<CalAppHistory>();
		// Entries come back oldest first; only rows with entity_type APPOINTMENT and the given
		// entity_id match.
		String sql = "SELECT change, audit_operation, time_stamp, user_name "
				+ " FROM calendar_audit "
				+ "WHERE entity_id = " + new Integer(appointmentId).toString() + " AND entity_type='APPOINTMENT'" 
				+ " ORDER BY time_stamp asc";
		try {
			conn = getCalendarConnection();
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				CalAppHistory entry = new CalAppHistory();

				// First we take the change string as stored in the database
				String change = rs.getString(1);	
				// indexOf takes the first occurrence of each word, so the offsets below assume
				// both words are present, that before comes first, and that neither word appears
				// earlier in the text.
				int beforeIndex = change.indexOf("before");
				int afterIndex = change.indexOf("after");
				
				// Then we rebuild it so that the "before" and "after" parts are each wrapped as a JSON object
				String newChange = change.substring(0, beforeIndex + 8);
				newChange = newChange + "{";
				// Copies the before value and drops the character at afterIndex - 3, so the
				// closing brace added next takes its place.
				newChange = newChange + change.substring(beforeIndex + 9, afterIndex - 3);
				newChange = newChange + "}";
				// Keeps the two characters before after, the five-letter word and the two
				// characters that follow it, that is, up to afterIndex + 6.
				newChange = newChange + change.substring(afterIndex - 2, afterIndex + 7);
				newChange = newChange + "{";
				// The character at afterIndex + 7 and the last two characters of the text are
				// dropped; the two braces appended next close the after object and the outer
				// object.
				newChange = newChange + change.substring(afterIndex + 8, change.length() - 2);
				newChange = newChange + "}}";
				
				// The change string gets its final format change
				change = newChange;

				// The parsed node is only logged; the rewritten string is what gets stored. If the
				// text is not valid JSON, readTree throws and the whole request falls back to an
				// empty array.
				JsonNode node = objectMapper.readTree(change);
				
				log.debug("JsonNode = " + node.toString());
				
				// Tested on the whole rewritten text; the first customers key after before and the
				// first after after are each treated as an id list.
				if (change.indexOf("customers") >= 0) {
					newChange = "";

					beforeIndex = change.indexOf("before");
					int befCustIndex = change.indexOf("customers", beforeIndex);
					
					// If the brackets hold ids, the customers information should be fetched
					int startIndex = change.indexOf("[", befCustIndex);
					// The first [ and ] after the key enclose the ids. For [3,7] endIndex is
					// startIndex + 4, while [] gives startIndex + 1 and so an empty list.
					int endIndex = change.indexOf("]", befCustIndex);
					ArrayList<CalCustomer> beforeCustomers;
					// Otherwise we just add an empty array of CalCustomer as the current value of the "customers" key
					if (endIndex > startIndex + 1) {
						// The text between the brackets, such as 3,7, is split on commas; spaces
						// around each id are trimmed later in getCustomers.
						String customerIdString = change.substring(startIndex + 1, endIndex);
						String[] customerIds = customerIdString.split(",");
						beforeCustomers = this.getCustomers(customerIds);
					} else {
						beforeCustomers = new ArrayList<CalCustomer>();
					}
					// The serialized customer list replaces the bracketed ids, brackets included,
					// because the JSON array brings its own brackets.
					newChange = change.substring(0, startIndex);
					newChange = newChange + objectMapper.writeValueAsString(beforeCustomers);
					newChange = newChange + change.substring(endIndex + 1);
					
					change = newChange;
					
					// Positions are looked up again because the splice above changed the text's
					// length and shifted everything after the before list.
					afterIndex = change.indexOf("after");
					int aftCustIndex = change.indexOf("customers", afterIndex);
					// If the brackets hold ids, the customers information should be fetched
					startIndex = change.indexOf("[", aftCustIndex);
					endIndex = change.indexOf("]", aftCustIndex);
					ArrayList<CalCustomer> afterCustomers;
					// Otherwise we just add an empty array of CalCustomer as the current value of the "customers" key
					if (endIndex > startIndex + 1) {
						String customerIdString = change.substring(startIndex + 1, endIndex);
						String[] customerIds = customerIdString.split(",");
						afterCustomers = this.getCustomers(customerIds);
					} else {
						afterCustomers = new ArrayList<CalCustomer>();
					}
					newChange = change.substring(0, startIndex);
					newChange = newChange + objectMapper.writeValueAsString(afterCustomers);
					newChange = newChange + change.substring(endIndex + 1);
					
					change = newChange;
					
				}

				// Same two-step splice as for customers, with service records taken from the
				// calendar database.
				if (change.indexOf("services") >= 0) {
					newChange = "";

					beforeIndex = change.indexOf("before");
					int befServIndex = change.indexOf("services", beforeIndex);
					
					// If the brackets hold ids, the services information should be fetched
					int startIndex = change.indexOf("[", befServIndex);
					int endIndex = change.indexOf("]", befServIndex);
					ArrayList<CalService> beforeServices;
					// Otherwise we just add an empty array of CalService as the current value of the "services" key
					if (endIndex > startIndex + 1) {
						String servicesIdString = change.substring(startIndex + 1, endIndex);
						String[] serviceIds = servicesIdString.split(",");
						beforeServices = this.getServices(serviceIds);
					} else {
						beforeServices = new ArrayList<CalService>();
					}
					newChange = change.substring(0, startIndex);
					newChange = newChange + objectMapper.writeValueAsString(beforeServices);
					newChange = newChange + change.substring(endIndex + 1);
					
					change = newChange;
					
					// Recomputed after the splice, for the same reason as with customers.
					afterIndex = change.indexOf("after");
					int aftServIndex = change.indexOf("services", afterIndex);
					// If the brackets hold ids, the services information should be fetched
					startIndex = change.indexOf("[", aftServIndex);
					endIndex = change.indexOf("]", aftServIndex);
					ArrayList<CalService> afterServices;
					// Otherwise we just add an empty array of CalService as the current value of the "services" key
					if (endIndex > startIndex + 1) {
						String servicesIdString = change.substring(startIndex + 1, endIndex);
						String[] serviceIds = servicesIdString.split(",");
						afterServices = this.getServices(serviceIds);
					} else {
						afterServices = new ArrayList<CalService>();
					}
					newChange = change.substring(0, startIndex);
					newChange = newChange + objectMapper.writeValueAsString(afterServices);
					newChange = newChange + change.substring(endIndex + 1);
					
					change = newChange;					

				}
								
				// The stored change is the rewritten text as a string, not a parsed object;
				// operation, timestamp and user are copied as read.
				entry.setChange(change);
				entry.setOperation(rs.getString(2));
				entry.setTimestamp(rs.getString(3));
				entry.setUser(rs.getString(4));

				entries.add(entry);
			}
		} catch (SQLException x) {
			// SQL errors are rethrown wrapped with the original as cause; the finally block closes
			// the resources either way.
			throw new SQLException(x);
		} finally {
			if (rs != null) rs.close();
			if (ps != null) ps.close();
			if (conn != null) conn.close();
		}
		return entries;
	}

	/**
	 * Loads customers by id from the central database. Rows arrive in database order rather than
	 * id order, an id with no row is left out, and a repeated id still yields one customer.
	 */
	private ArrayList<CalCustomer> getCustomers(String[] customerIds) throws Exception {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		ArrayList<CalCustomer> customers = new ArrayList<CalCustomer>();
		String sql  = "SELECT id, first_name, last_name ";
			   sql += "FROM customer ";
			   sql += "where id in (";
		// One placeholder per id, then the trailing comma is cut: two ids give in (?,?).
		for (int i=0; i<customerIds.length; i++) {
			sql = sql + "?,";
		}
		sql = sql.substring(0, sql.length()-1);
		sql = sql + ")";
		try {
			conn = getCentralConnection();
			ps = conn.prepareStatement(sql);
			for (int i=0; i<customerIds.length; i++) {
				// Ids are trimmed before parsing, so " 7" works; a non-numeric id throws
				// NumberFormatException, which the SQLException catch does not wrap.
				ps.setLong(i + 1, Long.parseLong(customerIds[i].trim()));
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				
				CalCustomer entry = new CalCustomer();
				
				entry.setId(rs.getInt(1));
				String firstName = rs.getString(2);
				String lastName = rs.getString(3);
				// The full name joins first and last name with one space; a null part appears as
				// the text null.
				String fullName = firstName + " " + lastName;
				entry.setFirstName(firstName);
				entry.setLastName(lastName);
				entry.setName(fullName);
				
				customers.add(entry);
				
			}
		} catch (SQLException x) {
			throw new SQLException(x);
		} finally {
			if (rs != null) rs.close();
			if (ps != null) ps.close();
			if (conn != null) conn.close();
		}
		return customers;
	}

	/**
	 * Same pattern as getCustomers, but it reads cfm_services from the calendar database and fills
	 * only id and name.
	 */
	private ArrayList<CalService> getServices(String[] serviceIds) throws Exception {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		ArrayList<CalService> services = new ArrayList<CalService>();
		String sql  = "SELECT id, name ";
			   sql += "FROM cfm_services ";
			   sql += "where id in (";
		for (int i=0; i<serviceIds.length; i++) {
			sql = sql + "?,";
		}
		sql = sql.substring(0, sql.length()-1);
		sql = sql + ")";
		try {
			conn = getCalendarConnection();
			ps = conn.prepareStatement(sql);
			for (int i=0; i<serviceIds.length; i++) {
				ps.setLong(i + 1, Long.parseLong(serviceIds[i].trim()));
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				
				CalService entry = new CalService();
				
				entry.setId(rs.getInt(1));
				entry.setName(rs.getString(2));
				
				services.add(entry);
				
			}
		} catch (SQLException x) {
			throw new SQLException(x);
		} finally {
			if (rs != null) rs.close();
			if (ps != null) ps.close();
			if (conn != null) conn.close();
		}
		return services;
	}

	private Connection getCalendarConnection() throws NamingException, SQLException {
		InitialContext initialContext = new InitialContext();
		// Audit entries and services are read through jdbc/qp_calendar, with a new lookup on each
		// call.
		DataSource dataSource = (DataSource) initialContext.lookup("jdbc/qp_calendar"); 
		return dataSource.getConnection();
	}

	private Connection getCentralConnection() throws NamingException, SQLException {
		InitialContext initialContext = new InitialContext();
		// Customers are read through jdbc/qp_central; the caller closes the connection.
		DataSource dataSource = (DataSource) initialContext.lookup("jdbc/qp_central"); 
		return dataSource.getConnection();
	}

}
