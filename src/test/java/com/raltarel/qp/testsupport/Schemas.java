/*
 * Each factory empties the named H2 database, replays a DDL list and then an optional SQL script,
 * and finally turns off foreign-key checks. The DDL comes from tables, which dumps, with SCRIPT
 * NODATA, the in-memory database named after a persistence unit and caches the result per name in
 * TABLES. central and unit first build that unit's entity manager; the dump relies on this having
 * created the schema in that database.
 */
package com.raltarel.qp.testsupport;

import com.raltarel.qp.core.domain.CentralJpa;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Fresh in-memory H2 databases that hold the program's own schemas, for the tests of native SQL and JDBC: central (the
 * persistence unit qp_central and qp_home/conf/sql/qp_central.sql), the queue agent (unit qp_agent), the calendar back
 * end (calendarPU) and the statistics server (stat-schema.sql). Foreign keys are not checked, so a test stores only
 * the rows its SQL reads.
 */
public final class Schemas {

    private static final Map<String, List<String>> TABLES = new HashMap<>();

    private Schemas() {
    }

    public static JdbcDataSource central(String name) throws Exception {
        // Opened and closed only so that the qp_central database holds the schema that tables then
        // dumps.
        CentralJpa.newEntityManager().close();
        return fresh(name, tables("qp_central"), "qp_home/conf/sql/qp_central.sql");
    }

    public static JdbcDataSource agent(String name) throws Exception {
        return fresh(name, unit("027_jiql/src/main/resources/META-INF/jiql-persistence.xml"), null);
    }

    public static JdbcDataSource calendar(String name) throws Exception {
        return fresh(name, unit("019_calendar/src/main/resources/META-INF/calendar-persistence.xml"), null);
    }

    public static JdbcDataSource stat(String name) throws Exception {
        return fresh(name, new ArrayList<String>(), "034_stat/src/main/resources/stat-schema.sql");
    }

    private static JdbcDataSource fresh(String name, List<String> tables, String script) throws Exception {
        JdbcDataSource ds = JndiTestContext.h2(name);
        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            // Needed because DB_CLOSE_DELAY=-1 keeps a database of this name, with an earlier
            // test's objects, alive for the whole run.
            s.execute("DROP ALL OBJECTS");
            for (String table : tables) {
                s.execute(table);
            }
            if (script != null) {
                s.execute("RUNSCRIPT FROM '" + script + "'");
            }
            // Runs last and stays in force for this database, so test inserts need no parent rows.
            s.execute("SET REFERENTIAL_INTEGRITY FALSE");
        }
        return ds;
    }

    /** The tables, sequences and keys of the persistence unit of the given file, as Hibernate makes them. */
    private static synchronized List<String> unit(String persistenceXml) throws Exception {
        // For example, calendar-persistence.xml gives calendar_persistence, the name passed both
        // to build and to tables.
        String database = Paths.get(persistenceXml).getFileName().toString().replace(".xml", "").replace('-', '_');
        // Skipped once the DDL for this name is cached. unit and tables lock the same class, so
        // each unit is built at most once.
        if (!TABLES.containsKey(database)) {
            List<Class<?>> classes = new ArrayList<>();
            // A plain regex: the text of every <class> element is loaded, and Class.forName throws
            // if that class is not on the test classpath.
            Matcher m = Pattern.compile("<class>(.*?)</class>").matcher(new String(Files.readAllBytes(Paths.get(persistenceXml)), "UTF-8"));
            while (m.find()) {
                classes.add(Class.forName(m.group(1)));
            }
            CentralJpa.build(database, classes).close();
        }
        return tables(database);
    }

    private static synchronized List<String> tables(String database) throws Exception {
        if (!TABLES.containsKey(database)) {
            List<String> statements = new ArrayList<>();
            JdbcDataSource source = JndiTestContext.h2(database);
            source.setUser("sa");
            try (Connection c = source.getConnection(); Statement s = c.createStatement();
                    ResultSet rs = s.executeQuery("SCRIPT NODATA")) {
                while (rs.next()) {
                    // Drops the CREATE USER statement and comment lines such as row counts, so
                    // replaying rebuilds schema objects only.
                    if (!rs.getString(1).startsWith("CREATE USER") && !rs.getString(1).startsWith("--")) {
                        statements.add(rs.getString(1));
                    }
                }
            }
            TABLES.put(database, statements);
        }
        return TABLES.get(database);
    }
}
