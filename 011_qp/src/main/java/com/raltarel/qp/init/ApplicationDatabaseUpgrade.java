/*
 * Runs a version upgrade against the central database. It looks up the data source by JNDI name,
 * opens a connection, reads the database product name, maps it to one of three products, creates
 * the matching CommonDatabaseUpgradeUtil, and then calls that product's abstract upgrade method.
 * Subclasses implement one method per product and can use databaseUpgradeUtil inside it. Any
 * exception along the way is logged and rethrown wrapped in a QException.
 */
package com.raltarel.qp.init;

import com.raltarel.qp.exception.QException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrade specifically for DB. Detects the database product and calls the
 * matching database specific upgrade method.
 */
public abstract class ApplicationDatabaseUpgrade extends ApplicationUpgrade {

    private static final String JDBC_CENTRAL = "jdbc/qp_central";
    public static final String DATABASE_ORACLE = "Oracle";
    public static final String DATABASE_SQL_SERVER = "Microsoft SQL Server";
    public static final String DATABASE_H2 = "H2";
    /**
     * Set only by setDatabase and read by both switches; it stays null when the product name is
     * not recognised.
     */
    private Database database;
    protected CommonDatabaseUpgradeUtil databaseUpgradeUtil;

    private enum Database {
        ORACLE, H2, SQL_SERVER;
    }
    protected Logger log = LoggerFactory.getLogger(ApplicationDatabaseUpgrade.class);

    @Override
    public void upgrade(ApplicationInitManager manager) throws QException {
        try {
            DataSource dataSource = getDataSource();
            Connection connection = dataSource.getConnection();
            DatabaseMetaData metaData = connection.getMetaData();
            String dbName = metaData.getDatabaseProductName();
            // Order matters: the product and the util must be chosen before callDatabaseUpgrade,
            // since the upgrade methods may use databaseUpgradeUtil.
            setDatabase(dbName);
            setDatabaseUtil();
            callDatabaseUpgrade();
        } catch (Exception e) {
            log.error("Error when upgrading", e);
            throw new QException(e);
        }
    }

    /**
     * Matches by substring, so a product name of "H2" selects H2 and "Microsoft SQL Server"
     * selects SQL_SERVER. An unmatched name only logs an error.
     */
    private void setDatabase(String dbName) {
        if (dbName.contains(ApplicationDatabaseUpgrade.DATABASE_ORACLE)) {
            database = Database.ORACLE;
        } else if (dbName.contains(ApplicationDatabaseUpgrade.DATABASE_SQL_SERVER)) {
            database = Database.SQL_SERVER;
        } else if (dbName.contains(ApplicationDatabaseUpgrade.DATABASE_H2)) {
            database = Database.H2;
        } else {
            log.error("Unknown database type in upgrade");
        }
    }

    private void setDatabaseUtil() {
        // With an unknown product, database is null and switching on it throws
        // NullPointerException, which upgrade catches and turns into a QException.
        switch (database) {
            case ORACLE:
                databaseUpgradeUtil = new OracleUpgradeUtil();
                break;
            case SQL_SERVER:
                databaseUpgradeUtil = new SqlServerUpgradeUtil();
                break;
            case H2:
                databaseUpgradeUtil = new H2UpgradeUtil();
                break;
            default:
                break;
        }
    }

    protected DataSource getDataSource() throws NamingException {
        Context ctx = new InitialContext();
        return (DataSource) ctx.lookup(JDBC_CENTRAL);
    }

    protected void callDatabaseUpgrade() throws QException {
        switch (database) {
            case ORACLE:
                upgradeOracle();
                break;
            case SQL_SERVER:
                upgradeSqlServer();
                break;
            case H2:
                upgradeH2();
                break;
            default:
                break;
        }
    }

    protected abstract void upgradeSqlServer() throws QException;

    protected abstract void upgradeOracle() throws QException;

    protected abstract void upgradeH2() throws QException;
}
