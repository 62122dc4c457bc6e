/*
 * Checks that an upgrade copies content settings from the old cms_content_properties table into
 * system parameters, and that a setting missing there gets a default. The test binds an H2
 * database as jdbc/qp_central holding one old row. It injects a proxy CentralSystemManager that
 * records each created parameter's id and value in stored, then runs the maker.
 */
package com.raltarel.qp.sysadm.init;

import static org.junit.Assert.assertEquals;

import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.domain.CentralJpa;
import com.raltarel.qp.core.domain.param.SystemParameterJpa;
import com.raltarel.qp.testsupport.JndiTestContext;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.After;
import org.junit.Test;

/** The content settings that an upgrade moves from the old content properties into system parameters. */
public class ContentPropertyMakerTest {

    @After
    public void tearDown() {
        // Removes the JNDI bindings, so the next test's lookups do not find this database.
        JndiTestContext.unbindAll();
    }

    @Test
    public void anUpgradeKeepsTheOldContentSettings() throws Exception {
        JdbcDataSource ds = JndiTestContext.h2("contentPropertyUpgrade");
        JndiTestContext.bind("jdbc/qp_central", ds);
        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE cms_content_properties(key_name VARCHAR(255), value VARCHAR(255))");
            // Only the image types setting exists in the old table.
            s.execute("INSERT INTO cms_content_properties VALUES('com.raltarel.qp.content.imagetypes', 'png, svg')");
        }
        Map<String, String> stored = new HashMap<String, String>();
        ContentPropertyMaker maker = new ContentPropertyMaker();
        CentralJpa.inject(maker, "centralSystemManager", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { CentralSystemManager.class }, (p, m, a) -> {
                    if ("createSystemParameterJpa".equals(m.getName())) {
                        stored.put(((SystemParameterJpa) a[0]).getId(), ((SystemParameterJpa) a[0]).getValue());
                    }
                    // Definitions are echoed back as created. checkIfSystemParameterExists always
                    // answers false, so every parameter counts as new and is created. All other
                    // calls return null.
                    return "createSystemParameterDefinitionJpa".equals(m.getName()) ? a[0]
                            : "checkIfSystemParameterExists".equals(m.getName()) ? false : null;
                }));

        maker.createSystemParameters(true);

        // The old value is carried over unchanged.
        assertEquals("png, svg", stored.get("com.raltarel.qp.content.imagetypes"));
        // The ticket image types setting is absent from the old table; the expected value is
        // "bmp".
        assertEquals("bmp", stored.get("com.raltarel.qp.content.imagetypesticket"));
    }
}
