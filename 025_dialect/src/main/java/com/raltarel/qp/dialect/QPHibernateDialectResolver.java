/*
 * Picks a Hibernate dialect from the JDBC product name: names starting with "Microsoft SQL Server"
 * or "Postgre" get the project's dialect classes, and anything else gives null.
 */
package com.raltarel.qp.dialect;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import org.hibernate.dialect.Dialect;
import org.hibernate.exception.JDBCConnectionException;
import org.hibernate.service.jdbc.dialect.spi.DialectResolver;

public class QPHibernateDialectResolver implements DialectResolver {

    public QPHibernateDialectResolver() {
    }

    public Dialect resolveDialect(DatabaseMetaData databaseMetaData) throws JDBCConnectionException {
        String dbName = null;
        try {
            dbName = databaseMetaData.getDatabaseProductName();
        } catch (SQLException ex) {
            System.out.println("Unable to get database metadata to fetch DB name, error: " + ex.getMessage());
            // A metadata failure is printed and gives null instead of throwing.
            return null;
        }

        // This is a prefix match, so versioned product names still match. A null name falls
        // through to null.
        if (dbName != null && dbName.startsWith("Microsoft SQL Server")) {
            return new UnicodeSQLServer2008Dialect();
        }
        if (dbName != null && dbName.startsWith("Postgre")) {
            return new PostgreSQLQPDialect();
        }

        // Every other product, Oracle included, ends here.
        return null;
    }
}
