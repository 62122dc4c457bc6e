/*
 * Answers each lookup with one SQL query against the calendar DataSource found through JNDI,
 * returning the distinct qpId of branches joined to matching appointments, or of all branches.
 * Every method opens its own connection through getConnection, binds its parameters, copies the
 * single result column into a new list and closes result set, statement and connection in finally,
 * so no connection is held between calls. SQL errors are rethrown wrapped in a new SQLException,
 * while JNDI errors pass out unwrapped. An empty result gives an empty list, never null.
 */
package com.raltarel.qp.notification.client.connectors.api;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Reads branch IDs directly from the calendar database.
 */
public class AppointmentJDBCConnectorImpl implements AppointmentJDBCConnector {

	@Override
	public List<Integer> getBranchIdsForSendConfirmations(Long fromTime, Long toTime) throws Exception {

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<Integer> branches = new ArrayList<>();
        
        // Unboxing means a null bound throws NullPointerException; the values are epoch
        // milliseconds, so 0 becomes 1970-01-01 00:00:00 UTC.
        Timestamp from = new Timestamp(fromTime);
        Timestamp to = new Timestamp(toTime);

    	// Both bounds are inclusive, and DISTINCT lists a branch once however many of its
    	// appointments match; with no ORDER BY the list order is whatever the database returns.
    	String sql = " SELECT DISTINCT b.qpId "
    			+" FROM appointments a JOIN branches b "
    			+" ON a.branch_id = b.id "
    			+" WHERE a.updated >= ? "
    			+" AND a.updated <= ?";
    
        try {
            conn = this.getConnection();
            ps = conn.prepareStatement(sql);
            ps.setTimestamp(1,from);
            ps.setTimestamp(2,to);
            rs = ps.executeQuery();
            while(rs.next()) {
            	// getLong gives 0 for a SQL NULL, and intValue keeps only the low 32 bits of the
            	// qpId.
            	Long idL = rs.getLong(1);
            	branches.add(idL.intValue());
            }
        } catch (SQLException x) {
            // The caught exception becomes the cause of the one thrown.
            throw new SQLException(x);
        } finally {
            // Closes in reverse order of opening; a null means that object was never created
            // because an earlier step failed.
            if (rs != null)
                rs.close();
            if (ps != null)
                ps.close();
            if (conn != null)
                conn.close();
        }
        return branches;
	}

	@Override
	public List<Integer> getBranchIdsForSendReminders(String fromTimeUtc, String toTimeUtc) throws Exception {

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<Integer> branches = new ArrayList<>();
        
    	String sql = " SELECT DISTINCT b.qpId "
    			+" FROM appointments a JOIN branches b "
    			+" ON a.branch_id = b.id "
    			+" WHERE a.appt_start >= ? "
    			+" AND a.appt_start <= ?";
    
        try {
            conn = this.getConnection();
            ps = conn.prepareStatement(sql);

            // The strings are bound unchanged, so their format must be one the database can
            // compare with appt_start.
            ps.setString(1,fromTimeUtc);
            ps.setString(2,toTimeUtc);
            rs = ps.executeQuery();
            while(rs.next()) {
            	Long idL = rs.getLong(1);
            	branches.add(idL.intValue());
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
        return branches;
	}

	@Override
	public List<Integer> getCalendarFetchedBranchIds() throws Exception {

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<Integer> branches = new ArrayList<>();
        
    	String sql = " SELECT DISTINCT b.qpId "
    			+" FROM branches b ";
    
        try {
            conn = this.getConnection();
            ps = conn.prepareStatement(sql);

            rs = ps.executeQuery();
            while(rs.next()) {
            	Long idL = rs.getLong(1);
            	branches.add(idL.intValue());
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
        return branches;
	}
	
    private Connection getConnection() throws NamingException, SQLException {
        InitialContext initialContext = new InitialContext();
        // A new InitialContext and lookup run on every call, and the caller owns the returned
        // connection and must close it.
        DataSource dataSource = (DataSource) initialContext.lookup("jdbc/qp_calendar");
        return dataSource.getConnection();
    }
}
