/*
 * Serves a flat JSON list of every branch with its address fields, cached in memory for cacheTime
 * seconds. doGet rebuilds the list through getBranchesDetails when the cache has expired or is
 * empty. That method reads every branch row and, per branch, calls getBranchParams to fill the
 * address fields from key/value parameter rows. Each query uses its own connection from
 * getConnection, closed in finally. The fields branches and lastRun are shared by all requests,
 * and init must set cacheTime first.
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
 * Servlet implementation class BranchServlet
 */
public class BranchServlet extends HttpServlet {
    private static final long  serialVersionUID = 1L;
    private static final Logger    log          = LoggerFactory.getLogger(BranchServlet.class);

    /**
     * Seconds a fetched list stays fresh, read from the "cacheTime" init parameter.
     */
    private int                    cacheTime;
    /**
     * Starts at construction time, so the first fetch is triggered by the empty-list check.
     */
    private Calendar               lastRun      = Calendar.getInstance();
    /**
     * The last successfully fetched list, replaced as a whole by doGet.
     */
    private List<Branch>            branches     = new ArrayList<>();

    private ObjectMapper           objectMapper = new ObjectMapper();
    /**
     * Sets up the initial cache time.
     */
    @Override
    public void init(ServletConfig servletConfig) throws ServletException {
        // A missing or non-numeric parameter makes parseInt throw, failing init.
        int cacheTime = Integer.parseInt(servletConfig.getInitParameter("cacheTime"));
        this.cacheTime = cacheTime;
        super.init(servletConfig);
    }

    /**
     * Checks whether cache has expired based on lastRun timestamp and cacheTime parameter set in web config.
     * @return boolean true=cache.expires(no-cache):false=cache.active(cache-available)
     */
    private boolean cacheExpired() {
        // Same rule as the hierarchy servlet: expired only when now is strictly later than lastRun
        // plus cacheTime seconds.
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
            // An empty list always triggers a refetch, so a table with no branches is queried on
            // every request.
            if (cacheExpired() || branches.isEmpty()) {
                log.debug("Fetching branches...");
                branches = getBranchesDetails();
                lastRun = Calendar.getInstance();
            } else {
                log.debug("Serving branches from cache...");
            }
        } catch (Exception x) {
            // The error is only logged. lastRun and the previous list are kept, and the response
            // below still serialises that list, or "[]" if nothing was loaded.
            log.error("Error fetching branches.", x);
        }
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json");
        response.getWriter().print(objectMapper.writeValueAsString(branches));
    }

    /**
     * Gets branches from the database
     * 
     * @return List of Branch
     */
    private List<Branch> getBranchesDetails () throws Exception {
        List<Branch> branches = new ArrayList<>();
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        // There is no WHERE clause, so disabled branches are included too.
        String sql = "SELECT id, name, branch_prefix, timezone, enabled FROM branch b ";
        try {
            conn = getConnection();
            ps = conn.prepareStatement(sql);   
            rs = ps.executeQuery();
            while (rs.next()) {
                Branch branch = new Branch ();
                branch.setId(rs.getInt(1));
                branch.setName(rs.getString(2));
                branch.setBranchPrefix(rs.getString(3));
                branch.setTimeZone(rs.getString(4));
                branch.setBranchActive(rs.getString(5));
                // Fills the address fields of this Branch in place, using one more query and
                // connection per branch while this result set is open.
                getBranchParams(branch);
                
                branches.add(branch);
            }
        } catch (SQLException x) {
        	// Wraps the SQLException in a new one with the original as its cause.
        	throw new SQLException(x);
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
     * Gets address details for a given branch
     * @param branch
     */
    private void getBranchParams (Branch branch) throws Exception {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql =  "SELECT branch_parameter_id, parameter_value FROM branch_parameter_value WHERE branch_id = ?";
        try {
            conn = getConnection();
            ps = conn.prepareStatement(sql);
            ps.setInt(1, branch.getId());	
            rs = ps.executeQuery();
            while (rs.next()) {
            	// A switch on a null string throws NullPointerException, so a NULL
            	// branch_parameter_id aborts the fetch with that exception rather than an
            	// SQLException.
            	switch (rs.getString(1)) {
	            	case "label.address1":
	            		branch.setAddressLine1(rs.getString(2));
	            		break;
	            	case "label.address2":
	            		branch.setAddressLine2(rs.getString(2));
	            		break;
	            	case "label.address3":
	            		branch.setAddressLine3(rs.getString(2));
	            		break;
	            	case "label.postcode":
	            		branch.setAddressZip(rs.getString(2));
	            		break;
	            	case "label.city":
	            		branch.setAddressCity(rs.getString(2));
	            		break;
	            	case "label.country":
	            		branch.setAddressCountry(rs.getString(2));
	            		break;
	            	// Unrecognised keys are ignored. If a key repeats, the last row read wins, and
	            	// the query sets no row order.
	            	default:
	            		break;
            	}
                
            }
        } catch (SQLException x) {
        	throw new SQLException(x);
        } finally {
            if (rs != null)
                rs.close();
            if (ps != null)
                ps.close();
            if (conn != null)
                conn.close();
        }
        
    }

    /**
     * Gets connection to the configured datasource (configured in JNDI)
     * 
     * @return Connection
     */
    private Connection getConnection() throws NamingException, SQLException {
        // A new JNDI lookup is done on each call. The caller owns and closes the returned
        // connection.
        InitialContext initialContext = new InitialContext();
        DataSource dataSource = (DataSource) initialContext.lookup("jdbc/qp_central");
        return dataSource.getConnection();
    }
}
