/*
 * Runs raw SQL against the data source bound in JNDI as jdbc/qp_central. Each call looks the data
 * source up again, opens its own connection and closes it in a finally block. Any failure,
 * including the lookup, reaches the caller as a QException with code E1410. Batched statements run
 * in one transaction, and a single statement is sent the same way as a one-element list. Reads
 * bind String parameters by position and return the first column of each row.
 */
package com.raltarel.qp.init;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.shiro.util.JdbcUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeDbUtil {

    private static final String JDBC_QP_CENTRAL = "jdbc/qp_central";

    private static final Logger log = LoggerFactory.getLogger(UpgradeDbUtil.class);
    
    public static void executeQueriesAsTransaction(List<String> queries) throws QException {
        Connection conn = null;
        Statement statement = null;
        try {
            Context ctx = new InitialContext();
            DataSource ds = (DataSource) ctx.lookup(JDBC_QP_CENTRAL);
            try {
                conn = ds.getConnection();
                // Auto-commit is off so the statements are committed together at the commit call
                // below.
                conn.setAutoCommit(false);
                statement = conn.createStatement();
                for (String sqlItem : queries) {
                    statement.execute(sqlItem);
                }
                conn.commit();
            } catch (Exception e) {
                // conn is still null if getConnection failed, so there is then nothing to roll
                // back.
                if (conn != null) {
                    conn.rollback();
                }
                // Rethrown so the outer catch wraps it, while the finally block still closes the
                // resources first.
                throw e;
            } finally { // NOPMD
                JdbcUtils.closeStatement(statement);
                JdbcUtils.closeConnection(conn);
            }
        } catch (Exception e) {
            // Naming, SQL and rollback failures all end up here under the same code.
            throw new QException(e, QExceptionCode.E1410);
        }
    }
    
    public static void executePlainQuery(String sql) throws QException {
        List<String> queries = new ArrayList<>();
        queries.add(sql);
        executeQueriesAsTransaction(queries);
    }   
    
    public static List<String> executeResultQuery(String sql, List<Object> parameters) throws QException {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            Context ctx = new InitialContext();
            DataSource ds = (DataSource) ctx.lookup(JDBC_QP_CENTRAL);
            List<String> result = new ArrayList<>();
            try {
                conn = ds.getConnection();
                statement = conn.prepareStatement(sql);
                // JDBC placeholders are numbered from 1, so parameters.get(0) binds the first "?".
                int parameterIndex = 1;
                for (Object parameterItem : parameters) {
                    setParameter(statement, parameterIndex, parameterItem);        
                    parameterIndex++;
                }
                rs = statement.executeQuery();
                while (rs.next()) {
                    // Only column 1 is read; a query with no rows gives an empty list, not null.
                    String resultItem = rs.getString(1);
                    result.add(resultItem);
                }
            } catch (Exception e) {
                    if (conn != null) {
                        conn.rollback();
                    }
                    throw e;
            } finally { // NOPMD
                JdbcUtils.closeResultSet(rs);
                JdbcUtils.closeStatement(statement);
                JdbcUtils.closeConnection(conn);
            }
            return result;
        } catch (Exception e) {
            throw new QException(e, QExceptionCode.E1410);
        }
    }

    public static String executeSingleResultQuery(String sql, List<Object> parameters) throws QException {
        // For rows "a" and "b" this returns "a". It returns null both when there are no rows and
        // when the first value is SQL NULL.
        List<String> result = executeResultQuery(sql, parameters);
        if (result.size() > 0) {
            return result.get(0);
        }
        return null;
    }
    
    /**
     * Binds only String values. Any other type is logged, and setString is not called for that
     * index.
     */
    private static void setParameter(PreparedStatement statement, int index, Object parameter) throws SQLException {
        if (parameter instanceof String) {
            statement.setString(index, parameter.toString());
        } else {
            log.error("Invalid parameter type (type not implemented)");
        }
    }

}
