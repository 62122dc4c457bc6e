/*
 * Serves the list of all branches as JSON from the central database, cached for cacheTime seconds.
 * doGet asks cacheExpired whether lastRun is too old and, when the cache is stale or empty,
 * replaces it with the result of getBranches and resets lastRun. The cached list and timestamp are
 * instance fields shared by all requests. getBranchParams fills one branch's address, coordinates
 * and extra parameters from branch_parameter_value, keyed by the branch id.
 */
package com.raltarel.qp.json.servlet;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.json.model.Branch;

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
	private static final long serialVersionUID = 1L;
	
	private static final Logger log = LoggerFactory.getLogger(BranchServlet.class);
    
	// configurable properties
	private int cacheTime;

	// internally set properties
	private Calendar lastRun = Calendar.getInstance();
	/**
	 * Cached list written out by every GET; it is replaced only after getBranches returns, so a
	 * failed refresh keeps serving the previous list.
	 */
	private List<Branch> branches = new ArrayList<Branch>();
	private ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Default constructor. 
     */
    public BranchServlet() {
        super();
    }

	/* (non-Javadoc)
	 * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
	 */
	public void init(ServletConfig servletConfig) throws ServletException {
		// The cacheTime init parameter is required: a missing or non-integer value makes parseInt
		// throw NumberFormatException and init fails.
		this.cacheTime = Integer.parseInt(servletConfig.getInitParameter("cacheTime"));
		super.init(servletConfig);
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			// An empty cache always triggers a fetch, so an empty branch table makes every request
			// query the database.
			if (cacheExpired() || branches.isEmpty()) {
				log.debug("Fetching branches...");
				branches = getBranches();
				lastRun = Calendar.getInstance();
			} else {
				log.debug("Serving branches from cache...");
			}
		} catch (Exception x) {
			// On failure neither branches nor lastRun changes, so the previous list, or an empty
			// one on first use, is still written below.
			log.error("Error fetching branches.", x);
		}
		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/json");
		response.getWriter().print(objectMapper.writeValueAsString(branches));
	}

	/**
	 * Tells whether more than cacheTime seconds have passed since the last fetch.
	 */
	private boolean cacheExpired() {
		// Cloned so that adding the cache time leaves lastRun untouched; lastRun 10:00:00 with
		// cacheTime 60 means only requests after 10:01:00 refetch.
		Calendar then = (Calendar) lastRun.clone();
		then.add(Calendar.SECOND, cacheTime);
		Calendar now = Calendar.getInstance();
		if (now.after(then)) {
			log.debug("Cache expired");
			return true;
		}
		log.debug("Cache active");
		return false;
	}
    
	private List<Branch> getBranches() throws Exception {
		List<Branch> branches = new ArrayList<Branch>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Reads every branch with no filter; the column order here fixes the positions read below:
		// 1 id, 2 name, 3 prefix, 4 timezone.
		String sql = "SELECT id, name, branch_prefix, timezone "
				+ "FROM branch b";
		try {
			conn = getConnection();
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				Branch branch = new Branch();
				branch.setId(rs.getInt(1));
				branch.setName(rs.getString(2));
				branch.setBranchPrefix(rs.getString(3));
				branch.setTimeZone(rs.getString(4));
				branches.add(branch);
			}
		} catch (SQLException x) {
			// SQL errors are rethrown wrapped with the original as cause; the finally block closes
			// the result set, statement and connection either way.
			throw new SQLException(x);
		} finally {
			if (rs != null) rs.close();
			if (ps != null) ps.close();
			if (conn != null) conn.close();
		}
		return branches;
	}

	/**
	 * Fills the address, position and custom parameters of the given branch.
	 * 
	 * @param branch
	 * @throws Exception
	 */
	private void getBranchParams(Branch branch) throws Exception {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "SELECT branch_parameter_id, parameter_value "
				+ "FROM branch_parameter_value "
				+ "WHERE branch_id = ?";
		try {
			conn = getConnection();
			ps = conn.prepareStatement(sql);
			// The branch id must already be set, since it alone selects the parameter rows.
			ps.setInt(1, branch.getId());
			rs = ps.executeQuery();
			while (rs.next()) {
				// Each row's parameter id picks the field to fill; label.address3 goes to the
				// state field. A null parameter id would make the string switch throw
				// NullPointerException.
				switch (rs.getString(1)) {
				  case "label.address1": 
					  	branch.setAddressLine1(rs.getString(2));
					  	break;
				  case "label.address2": 
					  	branch.setAddressLine2(rs.getString(2));
					  	break;
				  case "label.address3":
					  	branch.setAddressState(rs.getString(2));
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
				  case "label.latitude":
					  	// The stored text is parsed as a float: 52.37 works, while non-numeric
					  	// text throws NumberFormatException and null throws NullPointerException,
					  	// ending the method after the finally block closes its resources.
					  	branch.setLatitude(new Float(rs.getString(2)));
					  	break;
				  case "label.longitude":
					  	branch.setLongitude(new Float(rs.getString(2)));
					  	break;
				  default:
					  	// Any other parameter id is put into the branch's custom map under that
					  	// id, with its value.
					  	branch.getCustom().put(rs.getString(1), rs.getString(2));
				}
			}
		} catch (SQLException x) {
			throw new SQLException(x);
		} finally {
			if (rs != null) rs.close();
			if (ps != null) ps.close();
			if (conn != null) conn.close();
		}
	}
	
	private Connection getConnection() throws NamingException, SQLException {
		InitialContext initialContext = new InitialContext();
		// A new JNDI lookup on every call; the caller closes the returned connection.
		DataSource dataSource = (DataSource) initialContext.lookup("jdbc/qp_central"); 
		return dataSource.getConnection();
	}

}
