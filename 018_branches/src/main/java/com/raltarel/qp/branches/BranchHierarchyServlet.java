/*
 * Builds a JSON tree of branch groups from the JNDI datasource and keeps it in memory for
 * cacheTime seconds between rebuilds. doGet decides whether to rebuild, then getTopLevelGroups
 * reads the root groups and fills each one with its branches through getBranches and its child
 * groups through the recursive getSubGroups. getBranches attaches to each branch its services from
 * getServices. All four query methods open their own connection through getConnection and close it
 * in finally. The nested calls run while the caller's result set is still open. The fields
 * branchGroups and lastRun are shared by all requests to the servlet instance, and init must set
 * cacheTime before any request is served.
 */
package com.raltarel.qp.branches;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet implementation class BranchHierarchyServlet
 */
public class BranchHierarchyServlet extends HttpServlet {
    private static final long      serialVersionUID = 1L;
    private static final Logger    log              = LoggerFactory.getLogger(BranchHierarchyServlet.class);

    /**
     * Number of seconds a fetched hierarchy stays fresh, taken from the "cacheTime" init
     * parameter.
     */
    private int                    cacheTime;
    /**
     * Set when the servlet is constructed, so the first request cannot count as expired and relies
     * on the empty-list check in doGet instead.
     */
    private Calendar               lastRun          = Calendar.getInstance();
    /**
     * The last hierarchy that was fetched successfully. doGet replaces it as a whole, and it stays
     * empty until a fetch returns at least one root group.
     */
    private List<BranchGroup>      branchGroups     = new ArrayList<>();
    private ObjectMapper           objectMapper     = new ObjectMapper();
    /**
     * Sets up the initial cache time.
     */
    @Override
    public void init(ServletConfig servletConfig) throws ServletException {
        // Integer.parseInt throws NumberFormatException when the parameter is missing or not
        // numeric, so init fails.
        int cacheTime = Integer.parseInt(servletConfig.getInitParameter("cacheTime"));
        this.cacheTime = cacheTime;
        super.init(servletConfig);
    }

    /**
     * Checks whether cache has expired based on lastRun timestamp and cacheTime parameter set in web config.
     * @return boolean true=cache.expires(no-cache):false=cache.active(cache-available)
     */
    private boolean cacheExpired() {
        // Cloning keeps add from moving lastRun itself. For example, lastRun 10:00:00 with
        // cacheTime 300 gives 10:05:00. A request at 10:05:01 counts as expired, but one at
        // exactly 10:05:00 does not, because after is strict.
        Calendar then = (Calendar) lastRun.clone();
        then.add(Calendar.SECOND, cacheTime);
        Calendar now = Calendar.getInstance();
        if (now.after(then)) {
            log.debug("Cache expired");
            return true;
        } else {
            log.debug("Cache active");
            return false;
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            // The empty check forces a fetch even inside the cache window, so when the table has
            // no root groups the database is queried on every request.
            if (cacheExpired() || branchGroups.isEmpty()) {
                log.debug("Fetching branch hierarchy...");
                branchGroups = getTopLevelGroups();
                // The timestamp only moves after a fetch succeeds. After an exception the old list
                // and old time remain, so the next request tries again.
                lastRun = Calendar.getInstance();
            } else {
                log.debug("Serving branch hierarchy from cache...");
            }
        } catch (Exception x) {
            // The error is logged, not rethrown, and the response below still writes whatever
            // branchGroups holds: the previous hierarchy, or "[]" if nothing was ever loaded.
            log.error("Error fetching branch hierarchy.", x);
        }
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json");
        response.getWriter().print(objectMapper.writeValueAsString(branchGroups));
    }

    /**
     * Gets branch groups that are top level, i.e. with parentId = null
     * 
     * @return List of BranchGroup top level
     */
    private List<BranchGroup> getTopLevelGroups() throws Exception {
        List<BranchGroup> groups = new ArrayList<>();
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Root groups are the rows whose parent_id is NULL.
        String sql = "SELECT bg.id, bg.name FROM branch_group bg WHERE bg.parent_id IS NULL";
        try {
            conn = getConnection();
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            while (rs.next()) {
                BranchGroup branchGroup = new BranchGroup();
                branchGroup.setId(rs.getInt(1));
                branchGroup.setName(rs.getString(2));
                // Each nested call opens its own connection while this result set stays open.
                // While the tree is walked, one connection is held per group level, plus two more
                // while a group's branches and their services are read.
                branchGroup.setBranches(getBranches(branchGroup.getId()));
                branchGroup.setGroups(getSubGroups(branchGroup.getId()));
                groups.add(branchGroup);
            }
        } catch (SQLException x) {
            // The SQLException is rethrown unchanged. The finally block closes the result set,
            // statement and connection in the reverse order they were opened.
            throw x;
        } finally {
            if (rs != null)
                rs.close();
            if (ps != null)
                ps.close();
            if (conn != null)
                conn.close();
        }
        return groups;
    }

    /**
     * Gets sub groups for a multi-level group using recursive call. If nothing returned, bottom level is reached.
     * 
     * @return List of BranchGroup sub groups
     */
    private List<BranchGroup> getSubGroups(Integer groupId) throws Exception {
        List<BranchGroup> groups = new ArrayList<>();
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Selects the direct children of groupId. An empty result ends the recursion for that
        // branch of the tree.
        String sql = "SELECT bg.id, bg.name FROM branch_group bg WHERE bg.parent_id = ?";
        try {
            conn = getConnection();
            ps = conn.prepareStatement(sql);
            ps.setInt(1, groupId);
            rs = ps.executeQuery();
            while (rs.next()) {
                BranchGroup branchGroup = new BranchGroup();
                branchGroup.setId(rs.getInt(1));
                branchGroup.setName(rs.getString(2));
                branchGroup.setBranches(getBranches(branchGroup.getId()));
                // The recursion ends only if parent_id links form a tree. A group that is its own
                // ancestor would recurse without end.
                branchGroup.setGroups(getSubGroups(branchGroup.getId()));
                groups.add(branchGroup);
            }
        } catch (SQLException x) {
            throw x;
        } finally {
            if (rs != null)
                rs.close();
            if (ps != null)
                ps.close();
            if (conn != null)
                conn.close();
        }
        return groups;
    }

    /**
     * Gets all branches for given branch group.
     * 
     * @return List of Branch
     */
    private List<Branch> getBranches(Integer groupId) throws Exception {
        List<Branch> branches = new ArrayList<>();
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        // The MAX(CASE ...) columns turn the key/value parameter rows into one row per branch.
        // Each CASE gives the value for its key and '' for any other key, and MAX keeps the value
        // over ''. For example, parameter rows label.city=X and label.postcode=Y give pe=X, pd=Y
        // and '' for the rest. With no parameter rows, the LEFT JOIN yields all ''. If a key
        // appears twice, MAX keeps the greater string.
        String sql = 
                "SELECT b.id, b.name, b.branch_prefix, b.timezone, "
                + " b.enabled,"
                + "MAX(CASE WHEN branch_parameter_id = 'label.address1' THEN parameter_value ELSE '' END) AS pa,"
                + "MAX(CASE WHEN branch_parameter_id = 'label.address2' THEN parameter_value ELSE '' END) AS pb,"
                +  "MAX(CASE WHEN branch_parameter_id = 'label.address3' THEN parameter_value ELSE '' END) AS pc,"
                +  "MAX(CASE WHEN branch_parameter_id = 'label.postcode' THEN parameter_value ELSE '' END) AS pd,"
                +  "MAX(CASE WHEN branch_parameter_id = 'label.city' THEN parameter_value ELSE '' END) AS pe,"
                +  "MAX(CASE WHEN branch_parameter_id = 'label.country' THEN parameter_value ELSE '' END) AS pf,"
                +  "MAX(CASE WHEN branch_parameter_id = 'label.latitude' THEN parameter_value ELSE '' END) AS pg,"
                +  "MAX(CASE WHEN branch_parameter_id = 'label.longtude' THEN parameter_value ELSE '' END) AS ph "
                + "FROM branch b "
                + "INNER JOIN branch_group_branch bgb ON (bgb.branch_id=b.id) "
                + "LEFT JOIN branch_parameter_value p ON b.id = p.branch_id "
                + "WHERE bgb.branch_group_id = ? "
                + "GROUP BY b.id ,b.name ,b.branch_prefix ,b.timezone ,b.enabled";

        try {
            conn = getConnection();
            ps = conn.prepareStatement(sql);
            ps.setInt(1, groupId);
            rs = ps.executeQuery();
            while (rs.next()) {
                Branch branch = new Branch();
                branch.setId(rs.getInt(1));
                branch.setName(rs.getString(2));
                branch.setBranchPrefix(rs.getString(3));
                branch.setTimeZone(rs.getString(4));
                // The enabled column is read as a string and passed on as is.
                branch.setBranchActive(rs.getString(5));
                // Columns 6 to 11 hold the pivoted pa to pf values, in the order address1,
                // address2, address3, postcode, city, country.
                branch.setAddressLine1(rs.getString(6));
                branch.setAddressLine2(rs.getString(7));
                branch.setAddressLine3(rs.getString(8));
                branch.setAddressZip(rs.getString(9));
                branch.setAddressCity(rs.getString(10));
                branch.setAddressCountry(rs.getString(11));

                // Runs one services query per branch, on a further connection opened while this
                // result set is open.
                branch.setServices(getServices(branch.getId()));
                branches.add(branch);
            }
        } catch (SQLException x) {
            throw x;
        } finally {
            if (rs != null)
                rs.close();
            if (ps != null)
                ps.close();
            if (conn != null)
                conn.close();
        }
        return branches;
    }

    /**
     * Returns a list of service objects for a given branch.
     * 
     * @param branchId The branch id for which services will be retrieved.
     * @return List of Service objects.
     */
    private List<Service> getServices(Integer branchId) throws Exception {
        List<Service> services = new ArrayList<>();
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Services are reached through the branch's profile: branch, then branch_profiles, then
        // service_groups, then service_group_service, then service_definitions. A service that
        // sits in several service groups of the same profile is returned once per group.
        String sql = "SELECT s.id, s.internal_name, s.external_name, s.internal_description, s.external_description, "
                + "s.target_tx_time FROM service_definitions s INNER JOIN service_group_service sgs ON (sgs.service_id=s.id) "
                + "INNER JOIN service_groups sg ON (sg.id=sgs.service_group_id) INNER JOIN branch_profiles bp "
                + "ON (bp.id=sg.branch_profile_id) INNER JOIN branch b ON (b.branch_profile_id=bp.id) WHERE b.id = ?";
        try {
            conn = getConnection();
            ps = conn.prepareStatement(sql);
            ps.setInt(1, branchId);
            rs = ps.executeQuery();
            while (rs.next()) {
                Service service = new Service();
                service.setId(rs.getInt(1));
                service.setInternalName(rs.getString(2));
                service.setExternalName(rs.getString(3));
                service.setInternalDescription(rs.getString(4));
                service.setExternalDescription(rs.getString(5));
                // getInt returns 0 when target_tx_time is SQL NULL.
                service.setTargetTransactionTime(rs.getInt(6));
                services.add(service);
            }
        } catch (SQLException x) {
            throw x;
        } finally {
            if (rs != null)
                rs.close();
            if (ps != null)
                ps.close();
            if (conn != null)
                conn.close();
        }
        return services;
    }

    /**
     * Gets connection to the configured datasource (configured in JNDI)
     * 
     * @return Connection
     */
    private Connection getConnection() throws NamingException, SQLException {
        // A fresh JNDI lookup is done on every call. The container-managed datasource bound as
        // "jdbc/qp_central" supplies the connection, which the caller must close.
        InitialContext initialContext = new InitialContext();
        DataSource dataSource = (DataSource) initialContext.lookup("jdbc/qp_central");
        return dataSource.getConnection();
    }
}
