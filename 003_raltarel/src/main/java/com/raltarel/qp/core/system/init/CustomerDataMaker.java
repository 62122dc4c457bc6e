/*
 * Prepares the customer table for searches that ignore case. It finds the central data source
 * through JNDI and, on SQL Server, first adds computed lowercase columns when first_name_low is
 * missing. It then creates vendor-specific search indexes unless the first name index already
 * exists. Failures are logged and not propagated, so startup continues without the indexes.
 */
package com.raltarel.qp.core.system.init;

import com.raltarel.qp.core.util.DatabaseMetaUtil;
import com.raltarel.qp.exception.QException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomerDataMaker {

    protected static final Logger log = LoggerFactory.getLogger(CustomerDataMaker.class);
    /**
     * Besides naming the first name index, this constant serves as the marker for whether any
     * search index has been created.
     */
    private static final String CUSTOMER_SEARCH_FIRST_NAME_INDEX = "cs_first_name_index";
    private static final String CUSTOMER_SEARCH_FIRST_NAME_LOWERCASE_COLUMN = "first_name_low";
    public static final String CS_LAST_NAME_INDEX = "cs_last_name_index";
    public static final String CS_EMAIL_INDEX = "cs_email_index";
    public static final String CS_PHONE_NUMBER_INDEX = "cs_phone_number_index";
    public static final String CS_COMBINED_INDEX = "cs_combined_index";

    /**
     * The field is protected and not final, so a subclass can supply its own metadata helper.
     */
    protected DatabaseMetaUtil databaseMetaUtil = new DatabaseMetaUtil();

    /**
     * Prepares the customer table for customer search: on SQL Server lowercase computed columns are added
     * if missing, and the search indexes are created unless the first name index already exists.
     */
    public void createInitData() throws QException {
        DataSource dataSource = getCentralDataSource();
        if (dataSource == null) {
            log.error("Unable to find central datasource");
            return;
        }

        // The columns must come first: the SQL Server index statements refer to the *_low columns
        // that this step adds.
        alterSearchColumns(dataSource);
        createDefaultSearchIndex(dataSource);
    }

    private void createDefaultSearchIndex(DataSource dataSource) {
        try {
            DatabaseMetaUtil.Database centralDatabase = databaseMetaUtil.getCentralDatabase(dataSource);
            if (DatabaseMetaUtil.Database.UNKNOWN.equals(centralDatabase)) {
                log.error("Cannot find database vendor, cannot create search index");
                return;
            }
            // Only this one index is checked. If it exists, no other index is attempted, even if
            // some of the others are missing.
            if (databaseMetaUtil.doesIndexExist("customer", CUSTOMER_SEARCH_FIRST_NAME_INDEX, dataSource)) {
                log.debug("Found index '{}' will not create any customer search indexes", CUSTOMER_SEARCH_FIRST_NAME_INDEX);
                return;
            }
            createCustomerIndex(dataSource, centralDatabase);
        } catch (SQLException e) {
            log.error("Error creating customer index", e);
        }
    }

    private void createCustomerIndex(DataSource dataSource, DatabaseMetaUtil.Database centralDatabase) {
        String[] sql = getSearchIndexSql(centralDatabase);
        // All statements run on one connection in array order. The first failure ends the loop, so
        // the statements after it do not run, and the log prints the whole array.
        try (Connection connection = dataSource.getConnection();
                Statement statement = connection.createStatement()) {
            for (String sqlItem : sql) {
                statement.execute(sqlItem);
            }
        } catch (SQLException e) {
            log.error("Error during customer search index creation. One or more search indexes not created, must be created manually. SQL: \"" + Arrays.toString(sql) + "\", Error: " + e.getMessage());
        }
    }

    /**
     * Returns null instead of throwing when the JNDI name cannot be resolved; createInitData
     * treats null as a reason to stop.
     */
    private DataSource getCentralDataSource() {
        try {
            Context ctx = new InitialContext();
            return (DataSource) ctx.lookup("jdbc/qp_central");
        } catch (NamingException ne) {
            log.error("Unable to find central datasource", ne);
        }
        return null;
    }

    /**
     * PostgreSQL indexes lower(col) with varchar_pattern_ops so that LIKE prefix searches on
     * lowercased text can use them. Oracle gets the same four function indexes plus a combined
     * one. SQL Server indexes the precomputed *_low columns. Any other vendor gets an empty array,
     * so the loop runs nothing.
     */
    private String[] getSearchIndexSql(DatabaseMetaUtil.Database database) {
        switch (database) {
        case POSTGRES:
            return new String[]{"CREATE INDEX " + CUSTOMER_SEARCH_FIRST_NAME_INDEX + " ON customer (lower(first_name) " +
                    "varchar_pattern_ops)", "CREATE INDEX " + CS_LAST_NAME_INDEX + " ON customer (lower(last_name) " +
                    "varchar_pattern_ops)", "CREATE INDEX " + CS_EMAIL_INDEX + " ON customer (lower(email) varchar_pattern_ops)",
                    "CREATE INDEX " + CS_PHONE_NUMBER_INDEX + " ON customer (lower(phone_number) varchar_pattern_ops)"};
        case ORACLE:
            return new String[]{"CREATE INDEX " + CUSTOMER_SEARCH_FIRST_NAME_INDEX + " ON customer " +
                    "(lower(first_name))", "CREATE INDEX " + CS_LAST_NAME_INDEX + " ON customer " +
                    "(lower(last_name))", "CREATE INDEX " + CS_EMAIL_INDEX + " ON customer (lower(email))",
                    "CREATE INDEX " + CS_PHONE_NUMBER_INDEX + " ON customer (lower(phone_number))",
                    "CREATE INDEX " + CS_COMBINED_INDEX + " ON CUSTOMER (LOWER(LAST_NAME) ASC, LOWER(FIRST_NAME) " +
                            "ASC, LOWER(EMAIL) ASC, LOWER(PHONE_NUMBER) ASC)"};
        case SQL_SERVER:
            return new String[]{"CREATE INDEX " + CUSTOMER_SEARCH_FIRST_NAME_INDEX + " ON customer" +
                    "(first_name_low)", "CREATE INDEX " + CS_LAST_NAME_INDEX + " ON customer" +
                    "(last_name_low)", "CREATE INDEX " + CS_EMAIL_INDEX + " ON customer(email_low)",
                    "CREATE INDEX " + CS_PHONE_NUMBER_INDEX + " ON customer(phone_number_low)"};
        default:
            return new String[]{};
        }
    }

    private void alterSearchColumns(DataSource dataSource) {
        try {
            DatabaseMetaUtil.Database centralDatabase = databaseMetaUtil.getCentralDatabase(dataSource);
            // Only first_name_low is checked as the marker. If it exists, all four columns are
            // assumed to exist.
            if (DatabaseMetaUtil.Database.SQL_SERVER.equals(centralDatabase) &&
                    !databaseMetaUtil.doesColumnExist("customer", CUSTOMER_SEARCH_FIRST_NAME_LOWERCASE_COLUMN, dataSource)) {
                makeSqlServerColumnAdjustments(dataSource);
            }
        } catch (SQLException e) {
            log.error("Error making column changes for customer search", e);
        }
    }

    /**
     * Each ALTER adds a computed column holding LOWER() of its source column, so SQL Server can
     * index lowercased values.
     */
    private void makeSqlServerColumnAdjustments(DataSource dataSource) throws SQLException {
        String[] columnQueries = {"ALTER TABLE customer ADD email_low AS LOWER(email)",
                "ALTER TABLE customer ADD first_name_low AS LOWER(first_name)",
                "ALTER TABLE customer ADD last_name_low AS LOWER(last_name)",
                "ALTER TABLE customer ADD phone_number_low AS LOWER(phone_number)"};
        try (Connection connection = dataSource.getConnection();
                Statement statement = connection.createStatement()) {
            log.debug("Creating customer search columns for SQL Server");
            for (String query : columnQueries) {
                statement.execute(query);
            }
        } catch (SQLException e) {
            log.error("Error running statement when altering SQL Server columns: \"" + Arrays.toString(columnQueries) + "\", " + e.getMessage());
            // The rethrow reaches alterSearchColumns, which logs it again and returns normally, so
            // index creation is still attempted.
            throw e;
        }
    }

}
