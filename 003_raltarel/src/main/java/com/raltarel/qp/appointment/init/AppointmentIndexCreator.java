/*
 * Ensures that search indexes exist on the appointment-customer table in the central database. It
 * looks up the data source by its JNDI name and asks DatabaseMetaUtil which vendor it is. It then
 * builds vendor-specific index definitions with their CREATE INDEX text and creates each one that
 * the metadata reports as missing. Exceptions are logged, not thrown, so a failure here leaves
 * indexes absent without stopping the caller.
 */
package com.raltarel.qp.appointment.init;

import com.raltarel.qp.core.util.DatabaseMetaUtil;
import com.raltarel.qp.exception.QException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.Stateless;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class AppointmentIndexCreator {

    private static final Logger log = LoggerFactory.getLogger(AppointmentIndexCreator.class);

    /**
     * The table that every index definition points at; its column names differ in case between
     * vendors, as the definitions show.
     */
    private final String APPOINTMENT_CUSTOMER_TABLE_NAME = "appointment_customer";

    /**
     * Created directly rather than injected, and shared by the vendor check and the
     * index-existence check.
     */
    private DatabaseMetaUtil databaseMetaUtil = new DatabaseMetaUtil();

    /**
     * Any exception from the lookup, the vendor detection or the index checks ends the run. The
     * stack trace is logged only when debug logging is on; otherwise only the message is logged.
     */
    public void createCustomerIndexesIfNotExists() throws QException {
        try {
            DataSource dataSource = getCentralDataSource();
            List<IndexDefinition> indexes = getIndexDefinitions(dataSource);
            createIndexes(indexes, dataSource);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.error("An error occurred when attempting to ensure appointment indexes were present in the system.",
                    e);
            } else {
                log.error(
                    "An error occurred when attempting to ensure appointment indexes were present in the system. Error: {}",
                    e.getMessage());
            }
        }
    }

    /**
     * JNDI lookup of the central data source; a naming failure is logged and null is returned.
     */
    private DataSource getCentralDataSource() {
        try {
            Context ctx = new InitialContext();
            return (DataSource) ctx.lookup("jdbc/qp_central");
        } catch (NamingException ne) {
            log.error("Unable to find central datasource", ne);
            return null;
        }
    }

    /**
     * Picks index names and columns by vendor: two indexes for Postgres and for SQL Server, one
     * for Oracle. Any other vendor throws IllegalArgumentException, which the caller catches and
     * logs, so no index is created.
     */
    private List<IndexDefinition> getIndexDefinitions(DataSource dataSource) {
        List<IndexDefinition> indexes = new ArrayList<IndexDefinition>();
        DatabaseMetaUtil.Database databaseType = databaseMetaUtil.getCentralDatabase(dataSource);
        if (databaseType.isPostgres()) {
            indexes.add(new IndexDefinition(APPOINTMENT_CUSTOMER_TABLE_NAME,
                "appointment_customer_customer_ids",
                "customerids",
                databaseType));
            indexes.add(
                new IndexDefinition(APPOINTMENT_CUSTOMER_TABLE_NAME,
                    "appointment_customer_appointmentjpa_ids",
                    "appointmentjpa_id",
                    databaseType));
        } else if (databaseType.isOracle()) {
            indexes.add(new IndexDefinition(APPOINTMENT_CUSTOMER_TABLE_NAME,
                "appointment_customerids",
                "customerids",
                databaseType));
        } else if (databaseType.isSqlServer()) {
            indexes.add(new IndexDefinition(APPOINTMENT_CUSTOMER_TABLE_NAME,
                "appointment_customer_customerids",
                "customerIds",
                databaseType));
            indexes.add(
                new IndexDefinition(APPOINTMENT_CUSTOMER_TABLE_NAME,
                    "appointment_customer_appointmentid",
                    "AppointmentJpa_id",
                    databaseType));
        } else {
            throw new IllegalArgumentException(
                "Could not resolve current database vendor. Indexes for appointments will not be created.");
        }
        return indexes;
    }

    /**
     * Creates each missing index and counts how many were created and how many already existed.
     * For example, one present and one missing index on Postgres logs 1 created and 1 existing.
     * createIndex logs its own SQL errors and returns, so the loop continues with the next
     * definition.
     */
    private void createIndexes(List<IndexDefinition> indexes, DataSource dataSource) throws SQLException {
        Integer createdCount = 0;
        Integer notCreatedCount = 0;
        for (IndexDefinition index : indexes) {
            if (indexDoesNotExist(index, dataSource)) {
                createIndex(index, dataSource);
                createdCount++;
            } else {
                notCreatedCount++;
            }
        }
        log.info("Successfully created {} database indexes, {} indexes already existed.",
            createdCount,
            notCreatedCount);
    }

    /**
     * An SQLException from the metadata check propagates out of createIndexes and stops any
     * remaining definitions.
     */
    private boolean indexDoesNotExist(IndexDefinition index, DataSource dataSource) throws SQLException {
        return !databaseMetaUtil.doesIndexExist(index.table, index.indexName, dataSource);
    }

    /**
     * Opens a new connection for each index and closes it and the statement through
     * try-with-resources. An SQL failure is logged with the statement text, so the index can be
     * created by hand.
     */
    private void createIndex(IndexDefinition index, DataSource dataSource) {
        try (Connection connection = dataSource.getConnection();
                Statement statement = connection.createStatement();) {
            statement.execute(index.createIndexStatement);
        } catch (SQLException exception) {
            log.error(
                "Error creating appointment customer index, One or more search indexes not created, must be created manually. SQL: \""
                    + index.createIndexStatement + "\", Error: " + exception.getMessage());
        }
    }

    /**
     * Inner holder for one index: its table, name and column, plus the DDL text, which the
     * constructor builds once for the given vendor.
     */
    private class IndexDefinition {
        String table;
        String indexName;
        String column;
        String createIndexStatement;

        IndexDefinition(String table, String indexName, String column, DatabaseMetaUtil.Database databaseType) {
            this.table = table;
            this.indexName = indexName;
            this.column = column;
            setCreateIndexStatement(databaseType);
        }

        /**
         * Postgres and Oracle share plain CREATE INDEX text. SQL Server uses a nonclustered index
         * with the column in brackets, e.g. CREATE NONCLUSTERED INDEX
         * appointment_customer_customerids ON appointment_customer ([customerIds]). Other vendors
         * leave the text unset, but getIndexDefinitions builds definitions only for these three.
         */
        private void setCreateIndexStatement(DatabaseMetaUtil.Database databaseType) {
            switch (databaseType) {
                case POSTGRES:
                    createIndexStatement = "CREATE INDEX " + indexName + " ON " + table + " (" + column + ")";
                    break;
                case ORACLE:
                    createIndexStatement = "CREATE INDEX " + indexName + " ON " + table + " (" + column + ")";
                    break;
                case SQL_SERVER:
                    createIndexStatement = "CREATE NONCLUSTERED INDEX " + indexName + " ON " + table + " ([" + column
                        + "])";
                    break;
                default:
                    break;
            }
        }
    }
}
