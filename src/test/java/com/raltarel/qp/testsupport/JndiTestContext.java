/*
 * Serves JNDI from one static map. bind points the initial context factory system property at this
 * class and stores the value. Every context that getInitialContext creates reads BOUND at lookup
 * time, so names bound later are still seen. Both the map and the property are global to the JVM,
 * which is why unbindAll is needed.
 */
package com.raltarel.qp.testsupport;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

import org.h2.jdbcx.JdbcDataSource;

/** Test naming context: new InitialContext() looks names up in BOUND. */
public class JndiTestContext implements InitialContextFactory {

    public static final Map<String, Object> BOUND = new HashMap<String, Object>();

    public static void bind(String name, Object value) {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, JndiTestContext.class.getName());
        BOUND.put(name, value);
    }

    /** Called after each test that bound names, so later tests see no naming context. */
    public static void unbindAll() {
        BOUND.clear();
        System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
    }

    /** A fresh in-memory H2 database that lives as long as the JVM. */
    public static JdbcDataSource h2(String name) {
        JdbcDataSource ds = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the database after its last connection closes, so the same name
        // later in the run reaches the same data.
        ds.setURL("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        return ds;
    }

    public Context getInitialContext(Hashtable<?, ?> environment) {
        return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Context.class },
                (p, m, a) -> {
                    // Only lookup is served, keyed by the text of its name; every other Context
                    // method answers null.
                    if (!"lookup".equals(m.getName())) return null;
                    Object o = BOUND.get(String.valueOf(a[0]));
                    if (o == null) throw new NameNotFoundException(String.valueOf(a[0]));
                    return o;
                });
    }
}
