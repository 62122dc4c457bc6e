package com.raltarel.qp.notification.client.connectors.api;

import com.raltarel.qp.notification.integration.sms.domain.Role;
import com.raltarel.qp.notification.integration.sms.domain.User;
import com.raltarel.qp.notification.integration.sms.domain.UserRole;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Reads users, roles and the role assignments of a branch directly from the central database.
 */
public class UserRolesJDBCConnectorImpl implements UserRolesJDBCConnector {

	@Override
	public List<User> getUsers() throws Exception {
		List<User> users = new ArrayList<>();
		// Phone and e-mail are user_data_value rows; a user without them gets null.
		String sql = "SELECT usr.id, usr.username, phone.parameter_value, email.parameter_value "
				+ "FROM users usr "
				+ "LEFT OUTER JOIN user_data_value phone ON ( usr.id = phone.user_id AND phone.user_data_id = 'label.phone') "
				+ "LEFT OUTER JOIN user_data_value email ON ( usr.id = email.user_id AND email.user_data_id = 'label.email') ";
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = this.getConnection();
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				users.add(new User(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4)));
			}
		} catch (SQLException x) {
			throw new SQLException(x);
		} finally {
			close(conn, ps, rs);
		}
		return users;
	}

	@Override
	public List<Role> getRoles() throws Exception {
		List<Role> roles = new ArrayList<>();
		String sql = "SELECT rl.id, rl.name FROM sys_roles rl";
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = this.getConnection();
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				roles.add(new Role(rs.getLong(1), rs.getString(2)));
			}
		} catch (SQLException x) {
			throw new SQLException(x);
		} finally {
			close(conn, ps, rs);
		}
		return roles;
	}

	/**
	 * The roles of the users who have the given branch selected.
	 */
	@Override
	public List<UserRole> getUserRoles(Integer branchId) throws Exception {
		List<UserRole> userRoles = new ArrayList<>();
		String sql = "SELECT ub.branch_id, usr.id, usr.username, rl.id, rl.name "
				+ "FROM users usr "
				+ "INNER JOIN users_roles ur ON (usr.id = ur.user_id) "
				+ "INNER JOIN sys_roles rl ON (rl.id = ur.role_id) "
				+ "INNER JOIN user_selected_branch ub ON (usr.id = ub.user_id) "
				+ "WHERE ub.branch_id = ? ";
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = this.getConnection();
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
			throw new SQLException(x);
		} finally {
			close(conn, ps, rs);
		}
		return userRoles;
	}

	private void close(Connection conn, PreparedStatement ps, ResultSet rs) throws SQLException {
		if (rs != null)
			rs.close();
		if (ps != null)
			ps.close();
		if (conn != null)
			conn.close();
	}

	private Connection getConnection() throws NamingException, SQLException {
		InitialContext initialContext = new InitialContext();
		DataSource dataSource = (DataSource) initialContext.lookup("jdbc/qp_central");
		return dataSource.getConnection();
	}
}
