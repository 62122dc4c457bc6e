/*
 * Answers a GET with one calendar appointment as JSON, looked up by the appointmentId parameter.
 * findAppointment reads the live appointment from the calendar database. If no row matches, it
 * rebuilds the appointment from the "before" snapshot of a DELETE audit record. doGet then passes
 * the same object through fillCustomers, which replaces customer id stubs with names from the
 * central database. It then passes it through fillServices, which replaces service stubs with
 * names and QP ids from the calendar database. Any failure in the lookup is logged, and an empty
 * CalAppointment is serialized instead, so the response is always JSON.
 */
package com.raltarel.qp.json.servlet;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.json.model.CalAppointment;
import com.raltarel.qp.json.model.CalBranch;
import com.raltarel.qp.json.model.CalCustomer;
import com.raltarel.qp.json.model.CalService;
import com.raltarel.qp.json.model.Resource;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalAppointmentServlet extends HttpServlet{

	
	private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger (CalAppointmentServlet.class);
	private ObjectMapper objectMapper = new ObjectMapper();
	CalAppointment appointment;
		
	/**
	 * The order is fixed: the fill steps need the id stubs that findAppointment collected.
	 * Failures inside the fill steps are logged there and leave the stubs in place. Only an
	 * exception that reaches this try block replaces the whole result.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		// This local variable, not the instance field, is filled and serialized, so each request
		// works on its own object.
		CalAppointment appointment;
		
		try {
			
			String appointmentId = request.getParameter("appointmentId");
			log.debug("Finding appointment for appoitnment id " + appointmentId + "...");
			appointment = findAppointment(appointmentId);
			appointment = fillCustomers(appointment);
			appointment = fillServices(appointment);
			
		} catch (Exception x) {
			log.error("Error fetching appointment.", x);
			// Client errors and database errors both end here, and neither sets an error status;
			// the caller gets a default CalAppointment.
			appointment = new CalAppointment();
		}
		

		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/json");
		response.getWriter().print(objectMapper.writeValueAsString(appointment));
	}

	private CalAppointment findAppointment(String appointmentId) throws Exception{
		
		Connection conn =  null;
		PreparedStatement ps = null;
		ResultSet rs = null;
				
		// The id filter sits in the ON clause of the last join. Because every join is INNER, an
		// appointment that lacks a service, customer, resource or branch returns no rows and is
		// treated as not found.
		String sql = "SELECT a.id, allday, appt_end, notes, a.qpid,"
				+ "\tappt_start,"
				+ "\tstatus,"
				+ "\ttitle, b.qpid, b.id, b.name , r.id,"
				+ "\tr.name , cs.qp_id, cs.id, cs.name, ac.customers " 
				+ " FROM appointments a INNER JOIN appointment_service s on s.appointments_id = a.id "
				+ "INNER JOIN cfm_services cs on s.services_id = cs.id"
				+ " INNER JOIN resources r  on a.resource_id = r.id "
				+ "INNER JOIN branches b on a.branch_id = b.id "
				+ "INNER JOIN appointment_customer ac on ac.appointment_id = a.id "
				+ "AND a.id=CAST(? AS INTEGER)";
		
		CalAppointment entry = new CalAppointment();
		
		try {			

			conn = getCalConnection();
			ps = conn.prepareStatement(sql);
			// The id is bound as text and cast in SQL, so a non-numeric id fails in the database
			// with an SQLException that doGet turns into an empty appointment.
			ps.setString(1, appointmentId);
			rs = ps.executeQuery();
            
			// The joins give one row per service and customer pair. The scalar fields are
			// rewritten with the same values on every row, while a service and a customer are
			// added on each row. For example, 2 services and 3 customers give 6 rows and six calls
			// to each add method.
			while (rs.next()) {
				
				entry.setId(rs.getInt(1));
				// Only "f", in any case, gives "false"; every other value gives "true". A NULL in
				// this column throws, and doGet then answers with an empty appointment.
				if (rs.getString(2).equalsIgnoreCase("f")) entry.setAllDay("false");
				else entry.setAllDay("true");
				entry.setEnd(rs.getString(3));
				entry.setNotes((rs.getString(4)));
				entry.setQPId(rs.getInt(5));
				entry.setStart(rs.getString(6));
				entry.setStatus(rs.getString(7));
				entry.setTitle(rs.getString(8));
				
				// getInt returns 0 for SQL NULL, so a missing QP id shows up as 0 rather than
				// null.
				Integer branchQPId = rs.getInt(9);
				Integer foundBranchId = rs.getInt(10);
				String branchName = rs.getString(11);
				
				CalBranch branch = new CalBranch();
				branch.setName(branchName);
				branch.setId(foundBranchId);
				branch.setQPId(branchQPId);
				entry.setBranch(branch);
				
				Integer resourceId = rs.getInt(12);
				String resourceName = rs.getString(13);				
				Resource resource = new Resource();
				resource.setId(resourceId);
				resource.setName(resourceName);
				entry.setResource(resource);
				
				Integer serviceQpId = rs.getInt(14);
				Integer foundServiceId = rs.getInt(15);
				String serviceName = rs.getString(16);
				CalService service = new CalService();
				service.setId(foundServiceId);
				service.setName(serviceName);
				service.setQPId(serviceQpId);
				entry.addService(service);
				
				Integer customerId = rs.getInt(17);
				CalCustomer customer = new CalCustomer();
				customer.setId(customerId);
				entry.addCustomer(customer);
				
			}
			
			// The first statement is closed here because ps and rs are reassigned for the audit
			// query on the same connection. The finally block closes only the last ones assigned.
			if (rs != null) rs.close();
			if (ps != null) ps.close();
			
			// This check relies on a fresh CalAppointment having a null id; any row from the first
			// query sets it.
			if (entry.getId() == null) { // Appointment was not found, look for it in the audit - meaning that it has been deleted.
				log.debug("Appointment not found, now looking in the audit table whether appointment was deleted.");
				sql = "select a.entity_id, a.change, a.time_stamp, a.user_name, a.branch_id, b.name, b.qpid "
						+ " from calendar_audit a INNER JOIN branches b on a.branch_id = b.id where "
						+ " a.audit_operation = 'DELETE' and a.entity_type = 'APPOINTMENT' and a.entity_id=CAST(? AS INTEGER)";
				
				ps = conn.prepareStatement(sql);
				ps.setString(1, appointmentId);
				rs = ps.executeQuery();
				
				while (rs.next()) {
					
					entry.setId(rs.getInt(1));
					
					// A deleted appointment is always reported as not all-day, and its status and
					// title stay unset.
					entry.setAllDay("false");
					
					Integer branchQPId = rs.getInt(7);
					Integer foundBranchId = rs.getInt(5);
					String branchName = rs.getString(6);
					
					CalBranch branch = new CalBranch();
					branch.setName(branchName);
					branch.setId(foundBranchId);
					branch.setQPId(branchQPId);
					entry.setBranch(branch);
					

					// Parse the change column
					String change = rs.getString(2);
					// indexOf finds the first occurrence, so the rewrite assumes the keys "before"
					// and "after" are the first places those words appear. If either is missing or
					// the text is too short, substring throws and the request falls back to an
					// empty appointment.
					int beforeIndex = change.indexOf("before");
					int afterIndex = change.indexOf("after");
					
					// The result keeps the word "before" and the two characters after it. The
					// character at offset +8 is replaced by "{". Text is copied up to three
					// characters before "after", and that character becomes "}". Then come the two
					// characters before "after", the word itself and two more. The next character
					// becomes "{". The rest is copied, minus the last two characters, which are
					// replaced by "}}".
					String newChange = change.substring(0, beforeIndex + 8); // Set the opening brace after "before"
					newChange = newChange + "{";
					newChange = newChange + change.substring(beforeIndex + 9, afterIndex - 3); // Copy the stuff between before and after
					newChange = newChange + "}"; // Set the closing brace right before after
					newChange = newChange + change.substring(afterIndex -2 , afterIndex + 7); // Set the opening brace after after
					newChange = newChange + "{";
					newChange = newChange + change.substring(afterIndex + 8, change.length() - 2); // Copy the stuff after after
					newChange = newChange + "}}"; // Close the after object and the outer object
					change = newChange;
				
					JsonNode node = objectMapper.readTree(change);
					
					// findValue searches the whole tree depth-first and returns the first match.
					// Both here and in the lookups below, a key nested deeper inside "before"
					// could be picked up.
					JsonNode before = node.findValue("before");
					
					if (before.findValue("start") != null) entry.setStart(before.findValue("start").asText());
					
					if (before.findValue("end") != null) entry.setEnd(before.findValue("end").asText());
					
					// A deleted appointment's resource carries only a name, and it is an empty
					// string when the snapshot has no "resource".
					String resourceName  =  "";
					if (before.findValue("resource") != null) resourceName = before.findValue("resource").asText();
					
					if (before.findValue("notes") != null) entry.setNotes(before.findValue("notes").asText());
					
					Resource resource = new Resource();
					resource.setName(resourceName);
					entry.setResource(resource);
					
					
					// "customers" and "services" must both exist, because findValue returns null
					// and size() on it throws. Their array elements are read as integer ids and
					// become stubs for the fill steps.
					JsonNode customers = before.findValue("customers");
					for (int i=0; i < customers.size(); i++) {
						
						Integer customerId = customers.get(i).asInt();
						CalCustomer customer = new CalCustomer();
						customer.setId(customerId);
						entry.addCustomer(customer);
					}
					
					JsonNode services = before.findValue("services");
					for (int i=0; i < services.size(); i++) {
						
						Integer serviceId = services.get(i).asInt();
						CalService service = new CalService();
						service.setId(serviceId);
						entry.addService(service);
					}
									
				}
				
			}
				

		} catch (SQLException x) {
			// Only SQLException is rewrapped. Naming errors and JSON parse errors propagate
			// unchanged, and all of them reach doGet.
			throw new SQLException(x);
		} finally {
			if (rs != null) rs.close();
			if (ps != null) ps.close();
			if (conn != null) conn.close();
		}
				
		return entry;
	}
	
	/**
	 * This changes the appointment it receives and returns that same object; copy is only another
	 * reference to it.
	 */
	private CalAppointment fillCustomers(CalAppointment appointment) {
		
		CalAppointment copy = appointment;
		
		ArrayList<CalCustomer> customers = copy.getCustomers();
		int[] customerIds = new int[customers.size()];
		
		for (int i =0; i < customers.size(); i++) {
			
			customerIds[i] = customers.get(i).getId();
		}
		
		try {
			
			// An empty list skips the query. Without this check, getCustomers would cut the "("
			// instead of a trailing comma and send invalid SQL.
			if (customerIds.length > 0) {
				ArrayList<CalCustomer> filledCustomers = getCustomers(customerIds);
				// The stubs are replaced only after the query succeeds. Ids with no row in the
				// customer table disappear, and repeated ids come back once because IN matches
				// each row once.
				copy.removeAllCustomers();
				copy.addCustomers(filledCustomers);
			}
			
		} catch (Exception x) {
			log.error("Error fetching customer details.", x);
		}
		
		
		return copy;
		
	}
	
	/**
	 * The ids are ints written straight into the IN list. For example, {4, 9} becomes "(4,9," and
	 * then "(4,9)". Rows come back in database order, not input order.
	 */
	private ArrayList<CalCustomer> getCustomers(int[] customerIds) throws Exception{
		
		Connection conn =  null;
		PreparedStatement ps = null;
		ResultSet rs = null;
				
		ArrayList<CalCustomer> customers = new ArrayList<CalCustomer>();
		
		
		String sql = "SELECT id, first_name, last_name FROM customer where id in (";
		
		for (int i = 0; i < customerIds.length; i++) {
			sql = sql + customerIds[i] + ",";		
		}
		
		sql = sql.substring(0, sql.length() - 1);
		sql = sql + ")";
		log.debug("GetCustomers SQL: " + sql);
		try {	
			// Customers live in the central database, not the calendar database that holds the
			// appointments.
			conn = getCentralConnection();
			
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
            
			while (rs.next()) {
				CalCustomer entry = new CalCustomer();
				entry.setId(rs.getInt(1));
				String firstName = rs.getString(2);
				String lastName = rs.getString(3);
				// Java string concatenation turns a NULL name part into the text "null" inside the
				// full name.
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
	 * This follows the same pattern as fillCustomers. It matters most for deleted appointments,
	 * whose services carry only ids from the audit snapshot. The log message on failure is shared
	 * text and says customer details.
	 */
	private CalAppointment fillServices(CalAppointment appointment) {
		
		CalAppointment copy = appointment;
		
		ArrayList<CalService> services = copy.getServices();
		int[] serviceIds = new int[services.size()];
		
		for (int i =0; i < services.size(); i++) {
			
			serviceIds[i] = services.get(i).getId();
		}
		
		try {
			
			if (serviceIds.length > 0) {
				ArrayList<CalService> filledServices = getServices(serviceIds);
				copy.removeAllServices();
				copy.addServices(filledServices);
			}
			
		} catch (Exception x) {
			log.error("Error fetching customer details.", x);
		}
		
		return copy;
		
	}
	
	/**
	 * This builds the IN list the same way as getCustomers, for example "(2,7)" from {2, 7}, but
	 * queries the calendar database. Services missing from cfm_services are dropped from the
	 * result.
	 */
	private ArrayList<CalService> getServices(int[] serviceIds) throws Exception{
		
		Connection conn =  null;
		PreparedStatement ps = null;
		ResultSet rs = null;
				
		ArrayList<CalService> services = new ArrayList<CalService>();
		
		
		String sql = "SELECT id, name, qp_id FROM cfm_services where id in (";
		
		for (int i = 0; i < serviceIds.length; i++) {
			sql = sql + serviceIds[i] + ",";		
		}
		
		sql = sql.substring(0, sql.length() - 1);
		sql = sql + ")";
		
		log.debug("GetServices SQL: " + sql);
		
		try {	
			conn = getCalConnection();
			
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
            
			while (rs.next()) {
				CalService entry = new CalService();
				entry.setId(rs.getInt(1));
				entry.setName(rs.getString(2));
				entry.setQPId(rs.getInt(3));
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
	
	/**
	 * Each call does a fresh JNDI lookup and takes a new connection, which the caller must close
	 * in its finally block.
	 */
	private Connection getCalConnection() throws NamingException, SQLException{

		InitialContext initialContext = new InitialContext();
		DataSource dataSource = (DataSource) initialContext
				.lookup("jdbc/qp_calendar");
		return dataSource.getConnection();
	}
	
	private Connection getCentralConnection() throws NamingException, SQLException{

		InitialContext initialContext = new InitialContext();
		DataSource dataSource = (DataSource) initialContext
				.lookup("jdbc/qp_central");
		return dataSource.getConnection();
	}
}
