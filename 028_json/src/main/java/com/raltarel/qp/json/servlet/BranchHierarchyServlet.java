/*
 * Serves the branch group tree as JSON, rebuilding it from the central database only when the
 * cached copy is older than cacheTime seconds or is empty. doGet asks cacheExpired whether lastRun
 * is too old; on a refresh, getTopLevelGroups reads the root groups and attaches to each its
 * branches from getBranches and its child groups from getSubGroups, which calls itself for every
 * level below. The cached tree and its timestamp are instance fields, so every request to this
 * servlet shares them. init must run first, because cacheTime is read there.
 */
package com.raltarel.qp.json.servlet;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.json.model.Branch;
import com.raltarel.qp.json.model.BranchGroup;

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
	private static final long serialVersionUID = 1L;
	
	private static final Logger log = LoggerFactory.getLogger(BranchHierarchyServlet.class);
    
	// configurable properties
	private int cacheTime;

	// internally set properties
	private Calendar lastRun = Calendar.getInstance();
	/**
	 * Cached tree written out by every GET; it is replaced only after a complete successful fetch,
	 * so a failed refresh keeps serving the previous tree.
	 */
	private List<BranchGroup> branchGroups = new ArrayList<BranchGroup>();
	private ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Default constructor. 
     */
    public BranchHierarchyServlet() {
        super();
    }

	/* (non-Javadoc)
	 * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
	 */
	public void init(ServletConfig servletConfig) throws ServletException {
		// The cacheTime init parameter is required: if it is missing or not an integer, parseInt
		// throws NumberFormatException and init fails before super.init runs.
		this.cacheTime = Integer.parseInt(servletConfig.getInitParameter("cacheTime"));
		super.init(servletConfig);
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			// An empty cache always triggers a fetch, so when the database has no root groups
			// every request queries again whatever cacheTime is.
			if (cacheExpired() || branchGroups.isEmpty()) {
				log.debug("Fetching branch hierarchy...");
				branchGroups = getTopLevelGroups();
				lastRun = Calendar.getInstance();
			} else {
				log.debug("Serving branch hierarchy from cache...");
			}
		} catch (Exception x) {
			// On failure neither branchGroups nor lastRun changes, so the old tree (an empty list
			// on first use) is still written below, and a later request retries.
			log.error("Error fetching branch hierarchy.", x);
		}
		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/json");
		response.getWriter().print(objectMapper.writeValueAsString(branchGroups));
	}

	/**
	 * Tells whether more than cacheTime seconds have passed since the last fetch.
	 */
	private boolean cacheExpired() {
		// Cloned so that adding the cache time does not move lastRun itself. With lastRun at
		// 10:00:00 and cacheTime 60, then is 10:01:00, and only a request after that instant
		// counts as expired.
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
    
	private List<BranchGroup> getTopLevelGroups() throws Exception {
		List<BranchGroup> groups = new ArrayList<BranchGroup>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "SELECT bg.id, bg.name "
				+ "FROM branch_group bg " 
				+ "WHERE bg.parent_id IS NULL";
		try {
			conn = getConnection();
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				BranchGroup branchGroup = new BranchGroup();
				branchGroup.setId(rs.getInt(1));
				branchGroup.setName(rs.getString(2));
				// Branches and subgroups are fetched while this query's connection is still open,
				// so each level of nesting holds one more pooled connection at the same time.
				branchGroup.setBranches(getBranches(branchGroup.getId()));
				branchGroup.setGroups(getSubGroups(branchGroup.getId()));
				groups.add(branchGroup);
			}
		} catch (SQLException x) {
			// SQL errors are rethrown wrapped in a new SQLException with the original as cause;
			// the finally block still closes the result set, statement and connection, in that
			// order.
			throw new SQLException(x);
		} finally {
			if (rs != null) rs.close();
			if (ps != null) ps.close();
			if (conn != null) conn.close();
		}
		return groups;
	}
	
	private List<BranchGroup> getSubGroups(Integer groupId) throws Exception {
		List<BranchGroup> groups = new ArrayList<BranchGroup>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "SELECT bg.id, bg.name "
				+ "FROM branch_group bg " 
				+ "WHERE bg.parent_id = ?";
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
				// Recursive step: the descent stops at a group with no child rows, for which the
				// query returns nothing and an empty list comes back.
				branchGroup.setGroups(getSubGroups(branchGroup.getId()));
				groups.add(branchGroup);
			}
		} catch (SQLException x) {
			throw new SQLException(x);
		} finally {
			if (rs != null) rs.close();
			if (ps != null) ps.close();
			if (conn != null) conn.close();
		}
		return groups;
	}
	
	private List<Branch> getBranches(Integer groupId) throws Exception {
		List<Branch> branches = new ArrayList<Branch>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Branches are linked to groups through branch_group_branch, so a branch assigned to
		// several groups appears under each of them; only id and name are filled here.
		String sql = "SELECT b.id, b.name "
				+ "FROM branch b "
				+ "INNER JOIN branch_group_branch bgb ON (bgb.branch_id=b.id) " 
				+ "WHERE bgb.branch_group_id = ?";
		try {
			conn = getConnection();
			ps = conn.prepareStatement(sql);
			ps.setInt(1, groupId);
			rs = ps.executeQuery();
			while (rs.next()) {
				Branch branch = new Branch();
				branch.setId(rs.getInt(1));
				branch.setName(rs.getString(2));
				branches.add(branch);
			}
		} catch (SQLException x) {
			throw new SQLException(x);
		} finally {
			if (rs != null) rs.close();
			if (ps != null) ps.close();
			if (conn != null) conn.close();
		}
		return branches;
	}
	
	private Connection getConnection() throws NamingException, SQLException {
		InitialContext initialContext = new InitialContext();
		// A new JNDI lookup on every call; the caller owns the returned connection and closes it
		// in its finally block.
		DataSource dataSource = (DataSource) initialContext.lookup("jdbc/qp_central"); 
		return dataSource.getConnection();
	}

}
