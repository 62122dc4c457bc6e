/*
 * Checks which Hibernate Dialect QPHibernateDialectResolver picks from JDBC metadata. SQL Server
 * gets a Unicode dialect and PostgreSQL its own dialect, while other products and unreadable
 * metadata yield null. The resolve helper fakes DatabaseMetaData so that every method returns the
 * given name or throws the given SQLException.
 */
package com.raltarel.qp.dialect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.dialect.Dialect;
import org.junit.Test;

public class QPHibernateDialectResolverTest {

    /**
     * productName is an Object so that one helper can build both readable metadata and metadata
     * that fails on every call.
     */
    private Dialect resolve(Object productName) {
        DatabaseMetaData meta = (DatabaseMetaData) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { DatabaseMetaData.class }, (p, m, a) -> {
                    if (productName instanceof SQLException) throw (SQLException) productName;
                    return productName;
                });
        return new QPHibernateDialectResolver().resolveDialect(meta);
    }

    @Test
    public void picksTheUnicodeSqlServerAndThePostgresDialectsByProductName() {
        Dialect sqlServer = resolve("Microsoft SQL Server 2012");
        assertTrue(sqlServer instanceof UnicodeSQLServer2008Dialect);
        // The Unicode dialect maps VARCHAR of length 255 to nvarchar(255).
        assertEquals("nvarchar(255)", sqlServer.getTypeName(Types.VARCHAR, 255, 0, 0));
        Dialect postgres = resolve("PostgreSQL");
        assertTrue(postgres instanceof PostgreSQLQPDialect);
        // The PostgreSQL dialect stores BLOB columns as bytea.
        assertEquals("bytea", postgres.getTypeName(Types.BLOB));
    }

    @Test
    public void leavesOtherDatabasesAndUnreadableMetadataToHibernate() {
        // For H2, and for metadata that throws, the resolver answers null instead of a dialect,
        // and the SQLException does not propagate.
        assertNull(resolve("H2"));
        assertNull(resolve(new SQLException("closed")));
    }

    @Test
    public void oracleSequencesCacheAHundredValues() {
        // The Oracle dialect appends a cache clause of 100 to each sequence it creates.
        assertEquals("create sequence id_seq cache 100", new OracleQPDialect().getCreateSequenceString("id_seq"));
    }
}
