/*
 * Searches customers in the central database, where each request parameter name is a column and
 * its first value is an exact-match filter, and returns the matches as JSON. doGet passes the
 * parameter map to getCustomers. getCustomers adds one "AND column = ?" per parameter, binds the
 * values in the same iteration order, and maps each row to a GenericCustomer. Each customer's
 * properties are parsed from its JSON customproperties, with the five custom fields added on top.
 * Any error is logged, and the response is then an empty array.
 */
package com.raltarel.qp.json.servlet;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.json.model.GenericCustomer;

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

/**
 * Servlet implementation class CustomerServlet
 */
public class CustomerServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
       
	private static final Logger log = LoggerFactory.getLogger(CustomerServlet.class);
	
	private ObjectMapper objectMapper = new ObjectMapper();
	
    /**
     * @see HttpServlet#HttpServlet()
     */
    public CustomerServlet() {
        super();
    }

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The list starts out empty so that a failure still serializes to "[]".
		List<GenericCustomer> customers = new ArrayList<>();
		
		try {
			log.debug("Fetching customers...");
			customers = getCustomers(request.getParameterMap());
		} catch (Exception x) {
			log.error("Error fetching customers.", x);
		}
		
		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/json");
		response.getWriter().print(objectMapper.writeValueAsString(customers));
	}
	
	private List<GenericCustomer> getCustomers(Map<String, String[]> params) throws Exception {
		List<GenericCustomer> customers = new ArrayList<>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		// The "1=1" lets every filter begin with AND. With no parameters at all, every customer is
		// returned.
		String sql = "SELECT id, first_name, last_name, card_number, custom_field1, custom_field2, custom_field3, custom_field4, custom_field5, customproperties FROM customer WHERE 1=1 ";
		
		for(Map.Entry<String, String[]> entry : params.entrySet()) {
			// Parameter names become column names, so only plain identifiers are accepted
			if (!entry.getKey().matches("[A-Za-z_][A-Za-z0-9_]*")) {
				throw new IllegalArgumentException("Invalid column name: " + entry.getKey());
			}
			// For example, ?first_name=Ann&card_number=42 appends " AND first_name = ? AND
			// card_number = ?". A column name that passes the check but does not exist makes the
			// query fail, and the response is "[]".
			sql += " AND " + entry.getKey() + " = ?";
		}
		
		try {
			conn = getConnection();
			ps = conn.prepareStatement(sql);
			
			int i=1;
			// Values must be bound in the order the placeholders were added, so this loop walks
			// the same unchanged entry set as the loop that built the query.
			for(Map.Entry<String, String[]> entry : params.entrySet()) {
				// Only the first value of a repeated parameter is used.
				ps.setString(i++, entry.getValue()[0]);
			}
			
			rs = ps.executeQuery();
			
			while(rs.next()) {
				GenericCustomer customer = new GenericCustomer();
				customer.setId(rs.getLong(1));
				customer.setFirstName(rs.getString(2));
				customer.setLastName(rs.getString(3));
				customer.setCardNumber(rs.getString(4));
				String props = rs.getString(10);
				// A null customproperties gives an empty map. Text that is not a JSON object makes
				// readValue throw, which fails the whole request with "[]".
				Map<String, Object> properties = props == null ? null : objectMapper.readValue(props, new TypeReference<Map<String, Object>>() {});
				customer.setProperties(properties != null ? properties : new HashMap<String, Object>());
				// These puts overwrite any keys of the same name that came from customproperties,
				// and a null column value is stored as null.
				customer.getProperties().put("custom_field1", rs.getString(5));
				customer.getProperties().put("custom_field2", rs.getString(6));
				customer.getProperties().put("custom_field3", rs.getString(7));
				customer.getProperties().put("custom_field4", rs.getString(8));
				customer.getProperties().put("custom_field5", rs.getString(9));
				
				customers.add(customer);
			}
		} catch (SQLException x) {
			// The wrapped exception reaches doGet, and the finally block closes the result set,
			// the statement and the connection.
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
		
		return customers;
	}

	/**
	 * Get connection
	 * 
	 * @return Connection
	 * @throws NamingException
	 * @throws SQLException
	 */
	private Connection getConnection() throws NamingException, SQLException {
		InitialContext initialContext = new InitialContext();
		DataSource dataSource = (DataSource) initialContext.lookup("jdbc/qp_central");
		return dataSource.getConnection();
	}	
}
