/*
 * Reads JDBC metadata to identify the database vendor and to check whether an index or a column
 * exists. Vendor checks run in a fixed order of Oracle, Postgres, then SQL Server, and each check
 * opens and closes its own connection. Index lookups depend on that detection: Oracle queries its
 * index dictionary view, and other databases scan the standard getIndexInfo result. Every method
 * closes its connections, statements and result sets through try-with-resources.
 */
package com.raltarel.qp.core.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseMetaUtil {

    protected static final Logger log = LoggerFactory.getLogger(DatabaseMetaUtil.class);

    /**
     * UNKNOWN covers both no match and a SQLException during detection.
     */
    public static enum Database {
        ORACLE, SQL_SERVER, POSTGRES, UNKNOWN;

        public boolean isOracle() {
            return ORACLE.equals(this);
        }

        public boolean isSqlServer() {
            return SQL_SERVER.equals(this);
        }

        public boolean isPostgres() {
            return POSTGRES.equals(this);
        }
    };

    /**
     * The first match wins, so the order decides the result if metadata mentions more than one
     * vendor; up to three connections may be opened.
     */
    public Database getCentralDatabase(DataSource dataSource) {
        try{
            if (isOracle(dataSource))
                return Database.ORACLE;
            else if(isPostgres(dataSource))
                return Database.POSTGRES;
            else if(isSQLServer(dataSource))
                return Database.SQL_SERVER;
            return Database.UNKNOWN;
        } catch (SQLException e) {
            log.error(e.getClass().getName(), e.getMessage());
            return Database.UNKNOWN;
        }

    }

    private boolean isOracle(DataSource dataSource) throws SQLException {
        return matchesProductNameOrDriverName("oracle", dataSource);
    }

    private boolean isPostgres(DataSource dataSource) throws SQLException {
        return matchesProductNameOrDriverName("postgres", dataSource);

    }
    private boolean isSQLServer(DataSource dataSource) throws SQLException {
        // SQL Server is recognized by the word "microsoft" rather than by its product name.
        return matchesProductNameOrDriverName("microsoft",dataSource);
    }

    /**
     * Only the metadata strings are lowercased, so vendor must be passed in lowercase. For
     * example, "postgres" matches product "PostgreSQL" because "postgresql" contains it. The
     * driver name must contain the vendor between dots, so a driver name that only starts with the
     * vendor word does not match.
     */
    protected boolean matchesProductNameOrDriverName(String vendor, DataSource dataSource) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            String driverName = metaData.getDriverName();
            String productName = metaData.getDatabaseProductName();

            return productName.toLowerCase().contains(vendor) ||
                    driverName.toLowerCase().contains("." + vendor + ".");
        }
    }

    /**
     * Detects the vendor again on each call, which opens further connections besides this one.
     */
    public boolean doesIndexExist(String tableName, String indexName, DataSource dataSource) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            Database centralDatabase = getCentralDatabase(dataSource);
            if (Database.ORACLE.equals(centralDatabase)) {
                return doesIndexExistOracle(connection, tableName, indexName);
            } else {
                return doesIndexExistDefault(connection, tableName, indexName);
            }
        }
    }


    public boolean doesIndexExistOracle(Connection connection, String tableName, String indexName) throws SQLException {
        // Oracle's dictionary stores unquoted names in upper case, so both names are uppercased
        // before comparing.
        String oracleTableName = tableName.toUpperCase();
        String oracleIndexName = indexName.toUpperCase();

        String sql = "select index_name from user_indexes where index_name=:1 AND table_name=:2";
        try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                preparedStatement.setString(1, oracleIndexName);
                preparedStatement.setString(2, oracleTableName);

            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                // Any row means the index exists for the connected schema user.
                return resultSet.next();
            }
        }
    }

    public boolean doesIndexExistDefault(Connection connection, String tableName, String indexName) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        // The null catalog and schema search all of them; unique=false returns every index, not
        // only unique ones, and the table name is passed with its case unchanged.
        try (ResultSet indexInfo = metaData.getIndexInfo(null, null, tableName, false, false)) {
            while (indexInfo.next()) {
                String resultIndexName = indexInfo.getString("INDEX_NAME");
                // An exact, case-sensitive match; rows with a null INDEX_NAME never match.
                if (indexName.equals(resultIndexName)) {
                    return true;
                }
            }
        }
        return false;
    }


    public boolean doesColumnExist(String tableName, String columnName, DataSource dataSource) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {

            DatabaseMetaData metaData = connection.getMetaData();

            // The table and column names are JDBC search patterns, so % and _ act as wildcards;
            // true when at least one column is returned.
            try (ResultSet columnInfo = metaData.getColumns(null, null, tableName, columnName)) {

                return columnInfo.next();
            }
        }
    }
}
