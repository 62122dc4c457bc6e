/*
 * Returns the user-role pairs of the users whose selected branch matches the branchId query
 * parameter, as a JSON array. doGet checks and parses the parameter, calls getUserRoles for the
 * rows, logs a short "(user:role)" summary and writes the list. A missing or unparsable branchId,
 * or a database failure, is logged and answered with an empty array.
 */
package com.raltarel.qp.notification.json.servlet;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.json.model.UserRole;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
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

public class UserRolesServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(UserRolesServlet.class);
	/**
	 * Name of the required request parameter.
	 */
	public static final String BRANCH_ID="branchId";

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		List<UserRole> userRoles = new ArrayList<>();
		ObjectMapper objectMapper = new ObjectMapper();
		
		ArrayList<String> roleStr = new ArrayList<String>();
		
		if(!request.getParameterMap().containsKey(BRANCH_ID)) {
			log.error("No branch found in the userroles request");	
		} else {
			try {
				String strBranchId = request.getParameter(BRANCH_ID);
				// A non-numeric value throws NumberFormatException here; the catch below logs it
				// and userRoles stays empty.
				Integer branchId = new Integer(strBranchId);
				log.debug("Fetching user roles for branchId "+branchId);
				userRoles = getUserRoles(branchId);

			} catch (Exception x) {
				log.error("Error fetching user roles.", x);
			}
			// roleStr is used only for the debug line; for user "u1" with role "r1" it holds
			// "(u1:r1)".
			for(UserRole role : userRoles) {
				String userRoleStr = "("+role.getUserName()+":"+role.getRoleName()+")";
				roleStr.add(userRoleStr);
			}
		}
			
		log.debug("UserRoles found : "+Arrays.toString(roleStr.toArray()));	
		
		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/json");
		response.getWriter().print(objectMapper.writeValueAsString(userRoles));
	}
	
	private List<UserRole> getUserRoles(Integer branchId) throws Exception {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<UserRole> userRoles = new ArrayList<>();
		// The joins give one row per role per user, so a user with two roles appears twice. Only
		// users with a user_selected_branch row for this branch are returned.
		String sql = "SELECT ub.branch_id, usr.id, usr.username, rl.id, rl.name "
				+ "FROM users usr "
				+ "INNER JOIN users_roles ur ON (usr.id = ur.user_id) "
				+ "INNER JOIN sys_roles rl ON (rl.id = ur.role_id) "
				+ " INNER JOIN user_selected_branch ub ON (usr.id =ub.user_id) "
				+ "WHERE ub.branch_id = ? ";
		try {

			conn = getConnection();
			ps = conn.prepareStatement(sql);
			ps.setInt(1, branchId);
			rs = ps.executeQuery();

			while (rs.next()) {
				UserRole userRole = new UserRole();
				userRole.setBranchId(rs.getLong(1));
				userRole.setUserId(rs.getLong(2));
				userRole.setUserName(rs.getString(3));
				userRole.setRoleId(rs.getLong(4));
				userRole.setRoleName(rs.getString(5));
				userRoles.add(userRole);
			}

		} catch (SQLException x) {

			// Wraps the original exception; the finally block still closes the result set,
			// statement and connection first.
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

		return userRoles;
	}

	/**
	 * Does a fresh JNDI lookup of "jdbc/qp_central" on each call; the caller closes the
	 * connection.
	 */
	private Connection getConnection() throws NamingException, SQLException {
		
		InitialContext initialContext = new InitialContext();
		DataSource dataSource = (DataSource) initialContext.lookup("jdbc/qp_central");
		return dataSource.getConnection();

	}

}
