/*
 * Serves every row of the branch table as a JSON array, cached in memory for cacheTime seconds.
 * doGet checks cacheExpired and whether the list is empty, reloads through getBranches when needed
 * and stamps lastRun, then serializes whatever list it holds. getBranches takes a pooled
 * connection from getConnection, maps each row to a Branch and closes its resources. The cached
 * list and the timestamp are instance fields shared by all requests.
 */
package com.raltarel.qp.notification.json.servlet;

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

public class BranchServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(BranchServlet.class);

	/**
	 * Freshness window in seconds, from the "cacheTime" init parameter; init fails with
	 * NumberFormatException if the parameter is absent or not an integer.
	 */
	private int cacheTime;
	private Calendar lastRun = Calendar.getInstance();
	private List<Branch> branches = new ArrayList<>();
	private ObjectMapper objectMapper = new ObjectMapper();
	
	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		int cacheTime = Integer.parseInt(servletConfig.getInitParameter("cacheTime"));
		this.cacheTime = cacheTime;
		super.init(servletConfig);
	}

	/**
	 * Adds cacheTime seconds to a copy of lastRun so the stored timestamp is not moved; a reload
	 * happens only once the current time is strictly later than that sum.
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
			
			// The empty check forces a load on the first request, and again whenever the previous
			// load found no branches.
			if(cacheExpired() || branches.isEmpty()) {
				log.debug("Fetching branches...");
				branches = getBranches();
				// Stamped only after getBranches returns. A failed load leaves both the old list
				// and its timestamp in place, so the next request retries only if the cache has
				// expired or the list is empty.
				lastRun = Calendar.getInstance();
			} else {
				log.debug("Serving branches from cache...");
			}
			
		} catch(Exception x) {
			log.error("Error fetching branches.", x);
		}

		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/json");
		// Written even after a load error, so the client gets the last good list or an empty
		// array.
		response.getWriter().print(objectMapper.writeValueAsString(branches));

	}

	/**
	 * Reads all branches with their prefix and time zone. A SQLException is wrapped and rethrown
	 * after the finally block closes the result set, statement and connection.
	 */
	private List<Branch> getBranches() throws Exception {
		
		List<Branch> branches = new ArrayList<>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "SELECT id, name, branch_prefix, timezone FROM branch b";

		try {
			
			conn = getConnection();
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			
			while(rs.next()) {
				Branch branch = new Branch();
				branch.setId(rs.getInt(1));
				branch.setName(rs.getString(2));
				branch.setBranchPrefix(rs.getString(3));
				branch.setTimeZone(rs.getString(4));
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
	
	private void getBranchParams(Branch branch) throws Exception {
		
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "SELECT branch_parameter_id, parameter_value FROM branch_parameter_value WHERE branch_id = ?";

		try {
			
			conn = getConnection();
			ps = conn.prepareStatement(sql);
			ps.setInt(1, branch.getId());
			rs = ps.executeQuery();
			
			while(rs.next()) {
				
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
						branch.setLatitude(new Float(rs.getString(2)));
						break;

					case "label.longitude":
						branch.setLongitude(new Float(rs.getString(2)));
						break;

					default:
						branch.getCustom().put(rs.getString(1), rs.getString(2));
						break;
						
				}
				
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
		
	}
	
	/**
	 * Each call does a fresh JNDI lookup of "jdbc/qp_central" and returns a connection that the
	 * caller must close.
	 */
	private Connection getConnection() throws NamingException, SQLException {

		InitialContext initialContext = new InitialContext();
		DataSource dataSource = (DataSource) initialContext.lookup("jdbc/qp_central");
		return dataSource.getConnection();

	}

}
