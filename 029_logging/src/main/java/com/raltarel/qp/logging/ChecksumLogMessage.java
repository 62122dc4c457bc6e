/*
 * Builds the checksum line for the log. It reads the licence serial number from the
 * system_parameter table through the JNDI data source, then encrypts it with ChecksumCalculator. A
 * failed lookup or query leaves the licence null, which gives a fixed fallback message.
 */
package com.raltarel.qp.logging;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

public class ChecksumLogMessage {

	public String getLogMessage() {
		String licence = getLicence();
		String logMessage = "Unable to calculate checksum";
		if (licence != null) {
			ChecksumCalculator calculator = new ChecksumCalculator();
			// If encryption fails, the line is still written, as Checksum:"" with an empty value.
			String encrypted = calculator.encrypt(licence);
			logMessage = "Checksum:\"" + encrypted + "\"";
		}
		return logMessage;
	}

	private String getLicence() {
		Connection conn = null;
		Statement statement = null;
		ResultSet rs = null;
		String licence = null;
		final String JDBC_QP_CENTRAL = "jdbc/qp_central";
		final String GET_LICENCE_SQL = "SELECT value FROM system_parameter WHERE parameter_definition_id='license.serial.number'";

		try {
			Context ctx = new InitialContext();

			DataSource ds = (DataSource) ctx.lookup(JDBC_QP_CENTRAL);
			conn = ds.getConnection();
			statement = conn.createStatement();
			rs = statement.executeQuery(GET_LICENCE_SQL);
			// Only the first row is read. With no rows, next() returns false and getString throws,
			// so the licence stays null.
			rs.next();
			licence = rs.getString("value");
		} catch (Exception e) {
		} finally {
			// Resources close in the reverse order of opening. Each helper skips null and swallows
			// SQLException, so a failed close cannot stop the next one.
			closeResultSet(rs);
			closeStatement(statement);
			closeConnection(conn);
		}
		return licence;
	}

	private void closeResultSet(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
			}
		}
	}

	private void closeConnection(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
			}
		}

	}

	private void closeStatement(Statement stmt) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException e) {
			}
		}

	}
}
