/*
 * Serves the whole branch-group tree as a JSON array, and rebuilds it from the database at most
 * once per cacheTime seconds. doGet chooses between the cached list and a fresh load.
 * getTopLevelGroups reads the groups that have no parent. For each group, getBranches attaches its
 * member branches and getSubGroups builds the child groups recursively in the same way. The cached
 * list and lastRun are instance fields shared by every request to this servlet instance.
 */
package com.raltarel.qp.notification.json.servlet;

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

public class BranchHierarchyServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(BranchHierarchyServlet.class);

	/**
	 * Number of seconds a loaded tree stays fresh, read from the "cacheTime" init parameter.
	 */
	private int cacheTime;
	/**
	 * Set at construction time; the first load is forced by the empty branchGroups, not by this
	 * value.
	 */
	private Calendar lastRun = Calendar.getInstance();
	private List<BranchGroup> branchGroups = new ArrayList<>();
	private ObjectMapper objectMapper = new ObjectMapper();
	
	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		// If the parameter is missing or not numeric, parseInt throws NumberFormatException, so
		// init fails before super.init runs.
		int cacheTime = Integer.parseInt(servletConfig.getInitParameter("cacheTime"));
		this.cacheTime = cacheTime;
		super.init(servletConfig);
	}

	/**
	 * The cache stays fresh until the time is strictly later than lastRun plus cacheTime. With
	 * cacheTime 300 and lastRun at 10:00:00, a request at 10:05:00 is served from cache and one at
	 * 10:05:01 reloads.
	 */
	private boolean cacheExpired() {
		Calendar then = (Calendar) lastRun.clone();
		then.add(Calendar.SECOND, cacheTime);
		Calendar now = Calendar.getInstance();
		if(now.after(then)) {
			log.debug("Cache expired");
			return true;
		} else {
			log.debug("Cache active");
			return false;
		}
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		try {
			
			// An empty list also triggers a reload, so if the table has no top-level groups, every
			// request queries again.
			if(cacheExpired() || branchGroups.isEmpty()) {
				log.debug("Fetching branch hierarchy...");
				branchGroups = getTopLevelGroups();
				// Updated only after a successful load; if getTopLevelGroups throws, the catch
				// skips this line and the previous list is kept.
				lastRun = Calendar.getInstance();
			} else {
				log.debug("Serving branch hierarchy from cache...");
			}
			
		} catch(Exception x) {
			log.error("Error fetching branch hierarchy.", x);
		}

		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/json");
		// Always writes a JSON array: the fresh tree, the cached one, or whatever list was held
		// when loading failed.
		response.getWriter().print(objectMapper.writeValueAsString(branchGroups));

	}
	
	private List<BranchGroup> getTopLevelGroups() throws Exception {
		
		List<BranchGroup> groups = new ArrayList<>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "SELECT bg.id, bg.name FROM branch_group bg WHERE bg.parent_id IS NULL";

		try {
			
			conn = getConnection();
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			
			while(rs.next()) {
				BranchGroup branchGroup = new BranchGroup();
				branchGroup.setId(rs.getInt(1));
				branchGroup.setName(rs.getString(2));
				// Each group costs two more queries on new connections while this result set stays
				// open.
				branchGroup.setBranches(getBranches(branchGroup.getId()));
				branchGroup.setGroups(getSubGroups(branchGroup.getId()));
				groups.add(branchGroup);
			}

		} catch(SQLException x) {

			throw new SQLException(x);

		} finally {

			if(rs != null) {
				rs.close();
			}
			if(ps != null) {
				ps.close();
			}
			if(conn != null) {
				conn.close();
			}

		}

		return groups;

	}
	
	/**
	 * Maps rows like getTopLevelGroups, but for the children of groupId. It calls itself for each
	 * child, so the recursion ends only at groups that have nothing below them. Each level keeps
	 * its connection open while the deeper levels run.
	 */
	private List<BranchGroup> getSubGroups(Integer groupId) throws Exception {
		
		List<BranchGroup> groups = new ArrayList<>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "SELECT bg.id, bg.name FROM branch_group bg WHERE bg.parent_id = ?";

		try {
			
			conn = getConnection();
			ps = conn.prepareStatement(sql);
			ps.setInt(1, groupId);
			rs = ps.executeQuery();
			
			while(rs.next()) {
				BranchGroup branchGroup = new BranchGroup();
				branchGroup.setId(rs.getInt(1));
				branchGroup.setName(rs.getString(2));
				branchGroup.setBranches(getBranches(branchGroup.getId()));
				branchGroup.setGroups(getSubGroups(branchGroup.getId()));
				groups.add(branchGroup);
			}

		} catch(SQLException x) {

			throw new SQLException(x);

		} finally {

			if(rs != null) {
				rs.close();
			}
			if(ps != null) {
				ps.close();
			}
			if(conn != null) {
				conn.close();
			}

		}

		return groups;

	}

	/**
	 * Branches are linked to groups through branch_group_branch; only id and name are filled in
	 * here.
	 */
	private List<Branch> getBranches(Integer groupId) throws Exception {

		List<Branch> branches = new ArrayList<>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "SELECT b.id, b.name FROM branch b INNER JOIN branch_group_branch bgb ON (bgb.branch_id=b.id) WHERE bgb.branch_group_id = ?";

		try {
			
			conn = getConnection();
			ps = conn.prepareStatement(sql);
			ps.setInt(1, groupId);
			rs = ps.executeQuery();
			
			while(rs.next()) {
				Branch branch = new Branch();
				branch.setId(rs.getInt(1));
				branch.setName(rs.getString(2));
				branches.add(branch);
			}

		} catch(SQLException x) {

			throw new SQLException(x);

		} finally {

			if(rs != null) {
				rs.close();
			}
			if(ps != null) {
				ps.close();
			}
			if(conn != null) {
				conn.close();
			}

		}

		return branches;

	}

	/**
	 * Looks up the "jdbc/qp_central" DataSource through JNDI on every call; the caller owns the
	 * returned connection and closes it in its finally block.
	 */
	private Connection getConnection() throws NamingException, SQLException {

		InitialContext initialContext = new InitialContext();
		DataSource dataSource = (DataSource) initialContext.lookup("jdbc/qp_central");
		return dataSource.getConnection();

	}

}
