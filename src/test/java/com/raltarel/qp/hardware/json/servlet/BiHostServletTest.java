/*
 * Checks the servlet that reports the business intelligence application's address. Each test binds
 * a freshly built central schema under the JNDI name jdbc/qp_central, fills or drops its
 * applications table, then calls doGet and compares the JSON body. The binding is removed after
 * every test, so no data source carries over into the next one.
 */
package com.raltarel.qp.hardware.json.servlet;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Statement;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.raltarel.qp.testsupport.JndiTestContext;
import com.raltarel.qp.testsupport.Schemas;
import com.raltarel.qp.testsupport.ServletCall;

public class BiHostServletTest {

    private JdbcDataSource ds;

    @After
    public void unbind() {
        JndiTestContext.unbindAll();
    }

    @Before
    public void table() throws Exception {
        ds = Schemas.central("bihost026");
        JndiTestContext.bind("jdbc/qp_central", ds);
    }

    private void sql(String... statements) throws Exception {
        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            for (String q : statements) s.execute(q);
        }
    }

    private String get() throws Exception {
        ServletCall call = new ServletCall();
        // A new servlet is built for each call; ServletCall supplies the request and response and
        // collects whatever the response writes into body.
        new BiHostServlet().doGet(call.request(), call.response());
        return call.body.toString();
    }

    @Test
    public void answersTheBiUrlWithItsAddressAndPort() throws Exception {
        // Only the row with id bi is reported. Its https URL names no port, so baseHost falls back
        // to 443.
        sql("INSERT INTO applications(id, url, enabled) VALUES('bi', 'https://127.0.0.1/businessintelligence', 1), ('other', 'http://x', 1)");
        assertEquals("{\"baseURL\":\"https://127.0.0.1/businessintelligence\",\"baseHost\":\"127.0.0.1:443\"}", get());
    }

    @Test
    public void aRelativeUrlOrAMissingTableGivesNoHost() throws Exception {
        sql("INSERT INTO applications(id, url, enabled) VALUES('bi', '/businessintelligence', 1)");
        assertEquals("{\"baseURL\":\"/businessintelligence\",\"baseHost\":\"\"}", get());
        sql("DROP TABLE applications CASCADE");
        assertEquals("{\"baseURL\":\"\",\"baseHost\":\"\"}", get());
    }
}
