/*
 * Checks that PreAuthRealm, with pre-authentication switched on in a central database found
 * through JNDI, signs a user in under the lower-cased form of the name the token carries.
 */
package com.raltarel.qp.core.aaa.shiro.preauth;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Statement;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.After;
import org.junit.Test;

import com.raltarel.qp.testsupport.JndiTestContext;
import com.raltarel.qp.testsupport.Schemas;

public class PreAuthRealmTest {

    @After
    public void unbind() {
        JndiTestContext.unbindAll();
    }

    @Test
    public void aUserNameWithCapitalsSignsInAsItsLowerCaseName() throws Exception {
        JdbcDataSource centralDb = Schemas.central("preauth022");
        try (Connection c = centralDb.getConnection(); Statement s = c.createStatement()) {
            // Profile 0 holds the parameter row that switches pre-authentication on.
            s.execute("INSERT INTO system_parameter(profile_id, parameter_definition_id, value) VALUES(0, 'aaa.preauth.enabled', 'true')");
        }
        // The realm is built with no data source; the central database is bound under this JNDI
        // name first, and the @After method unbinds it again.
        JndiTestContext.bind("jdbc/qp_central", centralDb);

        PreAuthRealm realm = new PreAuthRealm();
        // The token holds a host address, a boolean flag and a mixed-case name; the primary
        // principal must be that name lower-cased.
        assertEquals("ann.smith", realm.getAuthenticationInfo(new PreAuthAuthenticationToken("127.0.0.1", false, "Ann.Smith"))
                .getPrincipals().getPrimaryPrincipal());
    }
}
