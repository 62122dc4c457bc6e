/*
 * Returns, as a JSON array, the users linked to one branch together with their roles. doGet parses
 * the branchId query parameter and passes it to getUserRoles. getUserRoles joins users, their role
 * links, the role table and the selected-branch table on a connection from the jdbc/qp_central
 * DataSource, and turns each result row into one UserRole. A user holding several roles appears
 * once per role. A missing or non-numeric branchId gives 400 and any other failure gives 500.
 */
package com.raltarel.qp.json.servlet;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.json.model.UserRole;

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

public class UserRolesServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger log = LoggerFactory.getLogger(UserRolesServlet.class);
    private ObjectMapper objectMapper = new ObjectMapper();
    List<UserRole> userRoles = new ArrayList<UserRole>();

    @Override
    protected void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        // Left unassigned on purpose: both catch paths return before it is read.
        List<UserRole> userRoles;
        try {
            // A missing or non-numeric branchId throws here and is answered with an error status.
            Integer branchId = new Integer(request.getParameter("branchId"));
            log.debug("Fetching user roles for branchId ");
            userRoles = getUserRoles(branchId);
        } catch (NumberFormatException x) {
            log.error("Error fetching user roles.", x);
            // sendError commits the response, so the method must return here instead of going on
            // to write the JSON body.
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        } catch (Exception x) {
            log.error("Error fetching user roles.", x);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json");
        // On success no status is set, so the reply carries the container default with a JSON array.
        response.getWriter().print(objectMapper.writeValueAsString(userRoles));
    }

    /**
     * Returns an empty list when no user is linked to the branch, and doGet then prints [].
     */
    private List<UserRole> getUserRoles(Integer branchId) throws Exception {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<UserRole> userRoles = new ArrayList<UserRole>();
        // Columns are read by position below, so this order must stay: branch id, user id, user
        // name, role id, role name.
        String sql = "SELECT ub.branch_id, usr.id, usr.username, rl.id, rl.name " +
                "FROM users usr " +
                "INNER JOIN users_roles ur ON (usr.id = ur.user_id) " +
                "INNER JOIN sys_roles rl ON (rl.id = ur.role_id)  " +
                "INNER JOIN user_selected_branch ub ON (usr.id =ub.user_id) " +
                "WHERE ub.branch_id = ? ";

        try {
            conn = getConnection();
            ps = conn.prepareStatement(sql);
            // The branchId parsed by doGet is unboxed here, so it is never null at this point.
            ps.setInt(1, branchId);

            rs = ps.executeQuery();
            while (rs.next()) {
                UserRole userRole = new UserRole();
                // The ids are read as longs even though the branch filter is bound as an int.
                userRole.setBranchId(rs.getLong(1));
                userRole.setUserId(rs.getLong(2));
                userRole.setUserName(rs.getString(3));
                userRole.setRoleId(rs.getLong(4));
                userRole.setRoleName(rs.getString(5));
                userRoles.add(userRole);
            }
        } catch (SQLException x) {
            // The original exception is kept as the cause. The finally block still closes the
            // result set, statement and connection in reverse order of opening.
            throw new SQLException(x);
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
            if (conn !=null) {
                conn.close();
            }
        }
        return userRoles;
    }

    private Connection getConnection() throws NamingException, SQLException {
        InitialContext initialContext = new InitialContext();
        // Same DataSource name as the user servlet; each call does a fresh lookup, and
        // getUserRoles closes what it gets.
        DataSource dataSource = (DataSource) initialContext.lookup("jdbc/qp_central");
        return dataSource.getConnection();
    }
}
