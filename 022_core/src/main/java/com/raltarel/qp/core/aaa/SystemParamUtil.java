/*
 * Looks up one system parameter value by id through JDBC. The agent query is the default, and a
 * protected variant accepts another query, which subclasses use.
 */
package com.raltarel.qp.core.aaa;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.apache.shiro.util.JdbcUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemParamUtil {

    private static final Logger log = LoggerFactory.getLogger(SystemParamUtil.class);

    private static final String AGENT_SQL_SYSTEM_PARAM_CONFIG_QUERY = "SELECT id, value FROM system_parameter WHERE id = ?";

    public static String getParameterValue(DataSource dataSource, String id) {
        return getParameterValue(dataSource, id, AGENT_SQL_SYSTEM_PARAM_CONFIG_QUERY);
    }

    /**
     * Returns "" when the data source is null or when any exception occurs, which is logged only
     * at debug level. If several rows match, the last row read wins, and a SQL NULL value gives
     * null. A query passed in must take the id as its single parameter and select the value as its
     * second column.
     */
    protected static String getParameterValue(DataSource dataSource, String id, String query) {
        String value = "";

        if (dataSource != null) {
            Connection c = null;
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                c = dataSource.getConnection();
                ps = c.prepareStatement(query);
                ps.setString(1, id);
                rs = ps.executeQuery();
                while (rs.next()) {
                    value = rs.getString(2);
                }
            } catch (Exception e) {
                log.debug(e.getMessage(), e);
            } finally {
                // The closes sit in the finally block so the connection is released on success and
                // on failure alike.
                JdbcUtils.closeResultSet(rs);
                JdbcUtils.closeStatement(ps);
                JdbcUtils.closeConnection(c);
            }
        }
        return value;
    }
}
