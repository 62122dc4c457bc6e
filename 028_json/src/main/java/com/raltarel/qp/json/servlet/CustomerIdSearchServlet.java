/*
 * Looks up customer ids by first name, last name and date of birth, and returns them as a JSON
 * array. doGet reads the four request parameters and calls getCustomers. getCustomers builds a
 * query whose WHERE clause depends on which fields are filled, binds the values in the same order
 * the placeholders were appended, and caps the result at limit + 1 rows. Any error is logged, and
 * the response is then an empty array.
 */
package com.raltarel.qp.json.servlet;

import com.fasterxml.jackson.databind.ObjectMapper;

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

public class CustomerIdSearchServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private static final Logger log = LoggerFactory.getLogger(CustomerIdSearchServlet.class);

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// The list starts out empty so that any failure below still returns "[]".
		List customerIdEntries = new ArrayList<>();
		try {
			// Each of the four parameters must be present. A missing one makes new String or new
			// Integer throw, and the response is the empty array.
			String customerFName = new String(request.getParameter("firstName"));
			String customerLName = new String(request.getParameter("lastName"));
			String customerDOB = new String(request.getParameter("dob"));
			Integer limit = new Integer(request.getParameter("limit"));

			customerIdEntries = getCustomers(customerFName, customerLName, customerDOB, limit);
		} catch (Exception x) {
			log.error("Error fetching customers.", x);
		}

		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/json");
		response.getWriter().print(new ObjectMapper().writeValueAsString(customerIdEntries));
	}

	/**
	 * This method returns the ids of the customers filtered on first name, last name and / or date of birth,
	 * at most limit + 1 of them.
	 */
	private List getCustomers(String customerFName, String customerLName, String customerDOB, Integer limit)
			throws Exception {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List entries = new ArrayList<>();
		// With limit 20, the query ends in LIMIT 21.
		Integer MaxLimit = limit + 1;

		StringBuilder sql = new StringBuilder();
		// Values bound to the placeholders of the query, in order
		List<String> params = new ArrayList<>();

		sql.append("SELECT id FROM customer WHERE ");

		// Both names without a date of birth match on names only, and both names with a date of
		// birth add the date filter. In every other case the date filter always applies, and each
		// name is added only when it is present.
		if ((!isStringNullOrEmpty(customerFName) && !isStringNullOrEmpty(customerLName))
				&& (isStringNullOrEmpty(customerDOB))) {
			sql.append("  UPPER(first_name) LIKE UPPER(?) ");
			params.add(customerFName + "%");
			sql.append("     AND UPPER(last_name) LIKE UPPER(?) ");
			params.add(customerLName + "%");
		} else if ((!isStringNullOrEmpty(customerFName) && !isStringNullOrEmpty(customerLName))
				&& (!isStringNullOrEmpty(customerDOB))) {
			sql.append("  UPPER(first_name) LIKE UPPER(?) ");
			params.add(customerFName + "%");
			sql.append("     AND UPPER(last_name) LIKE UPPER(?) ");
			params.add(customerLName + "%");
			sql.append(
					"     AND convert_from(loread(lo_open(customproperties::int, x'40000'::int), x'40000'::int),  'SQL_ASCII') LIKE (?) ");
			params.add("%dateOfBirth\":\"" + customerDOB + "%");
		} else {
			// Example: firstName "An", empty lastName and dob "1990-01-01" select rows whose
			// custom properties text contains dateOfBirth":"1990-01-01 and whose first name starts
			// with "An", ignoring case. With an empty dob, the pattern matches any text that
			// contains the dateOfBirth key.
			sql.append(
					"      convert_from(loread(lo_open(customproperties::int, x'40000'::int), x'40000'::int),  'SQL_ASCII') LIKE (?) ");
			params.add("%dateOfBirth\":\"" + customerDOB + "%");
			if (!isStringNullOrEmpty(customerFName)) {
				sql.append("     AND UPPER(first_name) LIKE UPPER(?) ");
				params.add(customerFName + "%");
			}
			if (!isStringNullOrEmpty(customerLName)) {
				sql.append("     AND UPPER(last_name) LIKE UPPER(?) ");
				params.add(customerLName + "%");
			}
		}
		// The cap is a computed Integer and is appended to the query text, while the user values
		// go through placeholders.
		sql.append(" LIMIT " + MaxLimit);

		log.info("SQL: " + sql);

		try {
			conn = getStatConnection();
			ps = conn.prepareStatement(sql.toString());
			// JDBC parameter indexes start at 1, so entry i of params binds to placeholder i + 1.
			for (int i = 0; i < params.size(); i++) {
				ps.setString(i + 1, params.get(i));
			}
			rs = ps.executeQuery();

			while (rs.next()) {

				int custId = rs.getInt("id");

				entries.add(custId);
			}

		} catch (SQLException x) {
			// The query is logged with its placeholders, then rethrown wrapped so that doGet logs
			// it and returns "[]".
			log.error("SQL ERROR: " + sql.toString());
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
		InitialContext initialContext = new InitialContext();
		DataSource dataSource = (DataSource) initialContext.lookup("jdbc/qp_central");
		return dataSource.getConnection();
	}

	/**
	 * Treats null and "" alike as absent. A value made only of spaces counts as present.
	 */
	private boolean isStringNullOrEmpty(String str) {
		return (str == null || "".equals(str));
	}
}
