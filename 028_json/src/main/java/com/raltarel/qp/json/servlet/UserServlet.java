/*
 * Serves user directory entries as a JSON array, filtered by an optional department and an
 * optional branchId request parameter. doGet checks which of the two parameters are non-empty and
 * picks one of four query methods. Each method runs the same nine-column select over users, with
 * one left join per profile attribute stored in user_data_value. It then adds a branch join, a
 * department filter, both or neither. All four map rows the same way into User objects and borrow
 * a connection from the jdbc/qp_central DataSource through getConnection. Any exception becomes a
 * 500 response.
 */
package com.raltarel.qp.json.servlet;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.json.model.User;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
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

public class UserServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger log = LoggerFactory.getLogger(UserServlet.class);
    private ObjectMapper objectMapper = new ObjectMapper();
    List<User> users = new ArrayList<User>();

    @Override
    protected void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        List<User> users = new ArrayList<User>();

        try {
            log.debug("Fetching users...");
            String department = request.getParameter("department");
            String branch = request.getParameter("branchId");
            // A parameter that is present but empty counts as absent, so ?department= behaves like
            // no department at all.
            Boolean departmentProvided = department != null && department.length() != 0;
            Boolean branchProvided = branch != null && branch.length() != 0;

            // The four branches cover every combination of the two flags. For example, branchId=3
            // with no department goes to getUsersForBranch, and neither flag set falls through to
            // the else.
            if (branchProvided && departmentProvided) {
                log.info("Fetching users for branch " + branch +
                        " and department " + department);
                users = getUsersForBranchDepartment(branch, department);
            } else if (departmentProvided && !branchProvided) {
                log.info("Fetching users for department: " + department);
                users = getUsersForDepartment(department);
            } else if (branchProvided && !departmentProvided) {
                log.info("Fetching users for branch: " + branch);
                users = getUsersForBranch(branch);
            } else {
                log.info("Search all users");
                // With neither filter given, the query in getUsers has no bound values and returns
                // every user.
                users = getUsers(request.getParameterMap());
            }
        } catch (Exception x) {
            log.error("Error fetching users.", x);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json");
        // An empty result prints as [] with the container's default status.
        response.getWriter().print(objectMapper.writeValueAsString(users));
    }

    /**
     * Each label.* join picks one attribute row per user from user_data_value. Because the join is
     * a left join, users lacking that attribute are kept and the value comes back null. A user
     * with two rows for the same attribute appears twice.
     */
    private List<User> getUsers(Map<String, String[]> params) throws Exception {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<User> users = new ArrayList<User>();
        // The trailing WHERE 1=1 filters nothing, so every user row is selected.
        String sql = "SELECT "
                + " usr.id, "
                + "usr.username, "
                + "usr.image_url, "
                + "phone.parameter_value, "
                + "email.parameter_value, "
                + "department.parameter_value, "
                + "available.parameter_value ,"
                + "usr.first_name, "
                + "usr.last_name "
                + "FROM users usr "
                + "LEFT OUTER JOIN user_data_value phone ON ( usr.id = phone.user_id AND phone.user_data_id = 'label.phone') "
                + "LEFT OUTER JOIN user_data_value email ON ( usr.id = email.user_id AND email.user_data_id = 'label.email') "
                + "LEFT OUTER JOIN user_data_value department ON ( usr.id = department.user_id AND department.user_data_id = 'label.department') "
                + "LEFT OUTER JOIN user_data_value available ON ( usr.id = available.user_id AND available.user_data_id = 'label.available') "
                + "WHERE 1=1 ";

        try {
            conn = getConnection();
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            while (rs.next()) {
                User user = new User();
                // Columns are read by position in select order. The image URL and the four
                // attribute columns turn null into an empty string, while first and last name go
                // to their setters as read, null included.
                user.setId(rs.getLong(1));
                user.setUserName(rs.getString(2));
                user.setImageUrl(rs.getString(3) == null ? "" : rs.getString(3));
                user.setMobilePhone(rs.getString(4) == null ? "" : rs.getString(4));
                user.setEmail(rs.getString(5) == null ? "" : rs.getString(5));
                user.setDepartment(rs.getString(6) == null ? "" : rs.getString(6));
                user.setAvailable(rs.getString(7) == null ? "" : rs.getString(7));
                user.setFirstName(rs.getString(8));
                user.setLastName(rs.getString(9));
                users.add(user);
            }
        } catch (SQLException x) {
            // The original SQLException is kept as the cause, and the finally block closes the
            // result set, statement and connection in reverse order of opening.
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
        return users;
    }

    /**
     * Adds an inner join to user_selected_branch, so only users with a row for the requested
     * branch are returned. It also filters on the department attribute, and because that compares
     * against the left-joined value, users with no department row are dropped.
     */
    private List<User> getUsersForBranchDepartment(String branch, String department) throws Exception {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<User> users = new ArrayList<User>();
        // The branch table is named with its schema, while the other tables resolve against the
        // connection's default schema.
        String sql = "SELECT "
                + " usr.id, "
                + "usr.username, "
                + "usr.image_url, "
                + "phone.parameter_value, "
                + "email.parameter_value, "
                + "department.parameter_value, "
                + "available.parameter_value ,"
                + "usr.first_name, "
                + "usr.last_name "
                + "FROM users usr "
                + "INNER JOIN qp_central.user_selected_branch usb on (usb.user_id = usr.id) "
                + "LEFT OUTER JOIN user_data_value phone ON ( usr.id = phone.user_id AND phone.user_data_id = 'label.phone') "
                + "LEFT OUTER JOIN user_data_value email ON ( usr.id = email.user_id AND email.user_data_id = 'label.email') "
                + "LEFT OUTER JOIN user_data_value department ON ( usr.id = department.user_id AND department.user_data_id = 'label.department') "
                + "LEFT OUTER JOIN user_data_value available ON ( usr.id = available.user_id AND available.user_data_id = 'label.available') "
                + "WHERE department.parameter_value = ? AND usb.branch_id=?";
        try {
            conn = getConnection();
            ps = conn.prepareStatement(sql);
            // Placeholders are bound in WHERE-clause order: department first, then branch.
            ps.setString(1, department);
            // The raw branchId text is bound unparsed, so no numeric check happens in this
            // servlet; comparing it with branch_id is up to the database.
            ps.setString(2, branch);
            rs = ps.executeQuery();
            // A user linked to the same branch more than once, or holding duplicate attribute
            // rows, yields duplicate entries in the list.
            while (rs.next()) {
                User user = new User();
                user.setId(rs.getLong(1));
                user.setUserName(rs.getString(2));
                user.setImageUrl(rs.getString(3) == null ? "" : rs.getString(3));
                user.setMobilePhone(rs.getString(4) == null ? "" : rs.getString(4));
                user.setEmail(rs.getString(5) == null ? "" : rs.getString(5));
                user.setDepartment(rs.getString(6) == null ? "" : rs.getString(6));
                user.setAvailable(rs.getString(7) == null ? "" : rs.getString(7));
                user.setFirstName(rs.getString(8));
                user.setLastName(rs.getString(9));
                users.add(user);
            }
        } catch (SQLException x) {
            // Wrapped with the driver's exception as cause; doGet turns it into a 500.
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
        return users;
    }

    /**
     * Runs the getUsers select restricted to one department. Only an exact match on the stored
     * value, under the database's comparison rules, is returned, and users without a department
     * row never match.
     */
    private List<User> getUsersForDepartment(String department) throws Exception {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<User> users = new ArrayList<User>();
        String sql = "SELECT "
                + " usr.id, "
                + "usr.username, "
                + "usr.image_url, "
                + "phone.parameter_value, "
                + "email.parameter_value, "
                + "department.parameter_value, "
                + "available.parameter_value ,"
                + "usr.first_name, "
                + "usr.last_name "
                + "FROM users usr "
                + "LEFT OUTER JOIN user_data_value phone ON ( usr.id = phone.user_id AND phone.user_data_id = 'label.phone') "
                + "LEFT OUTER JOIN user_data_value email ON ( usr.id = email.user_id AND email.user_data_id = 'label.email') "
                + "LEFT OUTER JOIN user_data_value department ON ( usr.id = department.user_id AND department.user_data_id = 'label.department') "
                + "LEFT OUTER JOIN user_data_value available ON ( usr.id = available.user_id AND available.user_data_id = 'label.available') "
                + "WHERE department.parameter_value = ?";

        try {
            conn = getConnection();
            ps = conn.prepareStatement(sql);
            // The department text is bound exactly as it came in the request, with no trimming.
            ps.setString(1, department);
            rs = ps.executeQuery();
            while (rs.next()) {
                User user = new User();
                user.setId(rs.getLong(1));
                user.setUserName(rs.getString(2));
                user.setImageUrl(rs.getString(3) == null ? "" : rs.getString(3));
                user.setMobilePhone(rs.getString(4) == null ? "" : rs.getString(4));
                user.setEmail(rs.getString(5) == null ? "" : rs.getString(5));
                // Inside this method the department column always equals the filter, since rows
                // with a null value cannot pass the WHERE clause.
                user.setDepartment(rs.getString(6) == null ? "" : rs.getString(6));
                user.setAvailable(rs.getString(7) == null ? "" : rs.getString(7));
                user.setFirstName(rs.getString(8));
                user.setLastName(rs.getString(9));
                users.add(user);
            }
        } catch (SQLException x) {
            // Wrapping keeps the cause; the finally block still releases all three resources.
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
        return users;
    }

    /**
     * Runs the getUsers select restricted through user_selected_branch to one branch. Users
     * missing department or other attributes are still included, with empty strings for those
     * fields.
     */
    private List<User> getUsersForBranch(String branch) throws Exception {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<User> users = new ArrayList<User>();
        String sql = "SELECT "
                + " usr.id, "
                + "usr.username, "
                + "usr.image_url, "
                + "phone.parameter_value, "
                + "email.parameter_value, "
                + "department.parameter_value, "
                + "available.parameter_value ,"
                + "usr.first_name, "
                + "usr.last_name "
                + "FROM users usr "
                + "INNER JOIN qp_central.user_selected_branch usb on (usb.user_id = usr.id) "
                + "LEFT OUTER JOIN user_data_value phone ON ( usr.id = phone.user_id AND phone.user_data_id = 'label.phone') "
                + "LEFT OUTER JOIN user_data_value email ON ( usr.id = email.user_id AND email.user_data_id = 'label.email') "
                + "LEFT OUTER JOIN user_data_value department ON ( usr.id = department.user_id AND department.user_data_id = 'label.department') "
                + "LEFT OUTER JOIN user_data_value available ON ( usr.id = available.user_id AND available.user_data_id = 'label.available') "
                + "WHERE usb.branch_id=?";
        try {
            conn = getConnection();
            ps = conn.prepareStatement(sql);
            // The branchId text is bound as a string, as in the combined branch and department
            // query.
            ps.setString(1, branch);
            rs = ps.executeQuery();
            while (rs.next()) {
                User user = new User();
                user.setId(rs.getLong(1));
                user.setUserName(rs.getString(2));
                user.setImageUrl(rs.getString(3) == null ? "" : rs.getString(3));
                user.setMobilePhone(rs.getString(4) == null ? "" : rs.getString(4));
                user.setEmail(rs.getString(5) == null ? "" : rs.getString(5));
                user.setDepartment(rs.getString(6) == null ? "" : rs.getString(6));
                user.setAvailable(rs.getString(7) == null ? "" : rs.getString(7));
                user.setFirstName(rs.getString(8));
                user.setLastName(rs.getString(9));
                users.add(user);
            }
        } catch (SQLException x) {
            // The cause is preserved; the resources are closed below whether or not the query
            // failed.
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
        return users;
    }

    /**
     * A new InitialContext and lookup on each call. Every query method closes the connection it
     * gets in its own finally block, so none is held between requests.
     */
    private Connection getConnection() throws NamingException, SQLException {
        InitialContext initialContext = new InitialContext();
        DataSource dataSource = (DataSource) initialContext.lookup("jdbc/qp_central");
        return dataSource.getConnection();
    }
}
