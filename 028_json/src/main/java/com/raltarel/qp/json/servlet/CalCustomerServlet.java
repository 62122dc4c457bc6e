/*
 * Answers a GET with a JSON array of customers whose ids arrive as a comma-separated customerIds
 * parameter. doGet splits the list, and getCustomers builds an IN clause with one placeholder per
 * id, binds the parsed ints and reads first and last names from the central database. Any failure,
 * from a missing parameter to a bad number or a database error, is logged and answered with an
 * empty array.
 */
package com.raltarel.qp.json.servlet;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.json.model.CalCustomer;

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

public class CalCustomerServlet extends HttpServlet{

	
	private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger (CalCustomerServlet.class);
	private ObjectMapper objectMapper = new ObjectMapper();
	ArrayList<CalCustomer> customers;
		
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		ArrayList<CalCustomer> customers;
	
		
		try {
						
			String customerString = request.getParameter("customerIds");
			// A missing parameter makes split throw. An empty string splits into one empty element
			// that fails parsing, so both cases end in an empty array.
			String[] customerIds = customerString.split(",");
			log.debug("Finding customers for  " + customerString + "...");
			customers = getCustomers(customerIds);
		} catch (Exception x) {
			log.error("Error fetching appointment.", x);
			customers = new ArrayList<CalCustomer>();
		}
		

		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/json");
		response.getWriter().print(objectMapper.writeValueAsString(customers));
	}

	
	private ArrayList<CalCustomer> getCustomers(String[] customerIds) throws Exception{
		
		Connection conn =  null;
		PreparedStatement ps = null;
		ResultSet rs = null;
				
		ArrayList<CalCustomer> customers = new ArrayList<CalCustomer>();
		
		
		String sql = "SELECT id, first_name, last_name FROM customer where id in (";
		
		for (int i = 0; i < customerIds.length; i++) {
			// Three ids give "?,?,?,", and the trailing comma is cut next to form "(?,?,?)".
			sql = sql + "?,";		
		}
		
		sql = sql.substring(0, sql.length() - 1);
		sql = sql + ")";
		
		try {	
			conn = getCentralConnection();
			
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < customerIds.length; i++) {
				// Each id is trimmed before parsing, so "3, 5" works. Placeholder indexes start at
				// 1, hence i + 1.
				ps.setInt(i + 1, Integer.parseInt(customerIds[i].trim()));
			}
			rs = ps.executeQuery();
            
			while (rs.next()) {
				CalCustomer entry = new CalCustomer();
				entry.setId(rs.getInt(1));
				String firstName = rs.getString(2);
				String lastName = rs.getString(3);
				// A NULL first or last name becomes the text "null" in the combined name.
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
	
	private Connection getCentralConnection() throws NamingException, SQLException{

		InitialContext initialContext = new InitialContext();
		DataSource dataSource = (DataSource) initialContext
				.lookup("jdbc/qp_central");
		return dataSource.getConnection();
	}
}
