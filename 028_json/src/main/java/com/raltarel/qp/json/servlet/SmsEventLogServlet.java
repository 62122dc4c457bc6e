/*
 * Accepts a JSON SMS event in a POST body and stores it as one row in the dim_fact_sms table.
 * doPost buffers the body, binds it to SmsEventLog with Jackson and hands it to writeSMSEventLog.
 * writeSMSEventLog gets a connection from the jdbc/statDB DataSource through getConnection and
 * runs one parameterized insert. A failure anywhere on this path is logged and answered with
 * status 500, and no response body is written in either case.
 */
package com.raltarel.qp.json.servlet;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.json.model.SmsEventLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsEventLogServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger log = LoggerFactory.getLogger(SmsEventLogServlet.class);
    /**
     * One mapper per servlet instance, shared by concurrent requests; it is never reconfigured
     * after construction.
     */
    private ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Post SMS EventLog
     */
    @Override
    protected void doPost(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        try {
            log.debug("Writing SMS Event Log...");
            StringBuffer jb = new StringBuffer();
            String line = null;
            BufferedReader reader = request.getReader();
            // Line breaks are dropped while buffering. Outside string values they are only JSON
            // whitespace, so a well-formed body parses the same.
            while ((line = reader.readLine()) != null) {
                jb.append(line);
            }
            JsonFactory f = new JsonFactory();
            JsonParser jp = f.createParser(jb.toString());
            // A body that is not valid JSON, or that does not fit SmsEventLog, throws here and
            // ends in the catch below.
            SmsEventLog eventLog = objectMapper.readValue(jp, SmsEventLog.class);
            log.info("EventLog StaffName:" + eventLog.getStaff_name());
            writeSMSEventLog(eventLog);
            response.setStatus(HttpServletResponse.SC_OK);
        } catch (Exception x) {
            log.error("Error writing SMS Event log.", x);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        response.setCharacterEncoding("UTF-8");
    }

    /**
     * Bind order follows the column list: the three ids go in as ints and the other six values as
     * strings. The statement and connection are closed in reverse order in finally, also after a
     * failed insert.
     */
    private void writeSMSEventLog(SmsEventLog eventLog) throws Exception {
        Connection conn = null;
        PreparedStatement ps = null;
        String sql = "INSERT INTO dim_fact_sms (branch_id,date_id,time_id,phone_number,email,event,role,staff_name,track_id) VALUES (?,?,?,?,?,?,?,?,?)";
        try {            
            conn = getConnection();
            ps = conn.prepareStatement(sql);
            ps.setInt(1, eventLog.getBranch_id());
            ps.setInt(2, eventLog.getDate_id());
            ps.setInt(3, eventLog.getTime_id());
            ps.setString(4, eventLog.getPhone_number());
            ps.setString(5, eventLog.getEmail());
            ps.setString(6, eventLog.getEvent());
            ps.setString(7, eventLog.getRole());
            ps.setString(8, eventLog.getStaff_name());
            ps.setString(9, eventLog.getTrack_id());
            ps.executeUpdate();
        } catch (SQLException x) {
            // Wrapping keeps the driver's exception as the cause for the log entry written by
            // doPost.
            throw new SQLException(x);
        } finally {
            if (ps != null) {
                ps.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Looks up the DataSource on every call; the caller must close the connection it returns.
     */
    private Connection getConnection() throws NamingException, SQLException {
        InitialContext initialContext = new InitialContext();
        DataSource dataSource = (DataSource) initialContext.lookup("jdbc/statDB");
        return dataSource.getConnection();
    }
}
