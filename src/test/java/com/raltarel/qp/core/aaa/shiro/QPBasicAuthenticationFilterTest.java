/*
 * Checks that a successful Basic login on an agent schema makes
 * QPBasicAuthenticationFilter.onLoginSuccess fill the Shiro session with the user's language, text
 * direction, names and id. The login helper builds a DefaultSecurityManager around
 * QPAgentShiroRealm and binds the subject to the thread. It then logs in and hands the token and
 * subject to the filter, together with a request whose getSession answers a map-backed proxy. The
 * subject stays bound in ThreadContext from the helper through the assertions, which is why the
 * @After method clears the thread.
 */
package com.raltarel.qp.core.aaa.shiro;

import static org.junit.Assert.assertEquals;

import com.raltarel.qp.core.aaa.SystemParamUtil;
import com.raltarel.qp.testsupport.Schemas;
import com.raltarel.qp.testsupport.ServletCall;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.junit.After;
import org.junit.Test;

/** A Basic login as the agent's shiro.ini wires it, on the agent's own schema. */
public class QPBasicAuthenticationFilterTest {

    @After
    public void unbind() {
        // ThreadContext.remove drops every thread-bound resource, so a later test on this thread
        // does not start with this login still bound.
        ThreadContext.remove();
    }

    /**
     * Runs the statements in order on one connection; try-with-resources closes the statement and
     * then the connection even when a statement fails.
     */
    private static void sql(DataSource ds, String... statements) throws Exception {
        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            for (String q : statements) s.execute(q);
        }
    }

    /** Logs "anna" in through the agent's realm and lets the filter handle the success. */
    private static Subject login(DataSource agentDb) throws Exception {
        QPAgentShiroRealm realm = new QPAgentShiroRealm();
        realm.setName("agentRealm");
        realm.setDataSource(agentDb);
        Subject subject = new Subject.Builder(new DefaultSecurityManager(realm)).buildSubject();
        // Binding before login and before the filter call lets code that asks for the current
        // subject of the thread find this one.
        ThreadContext.bind(subject);
        UsernamePasswordToken token = new UsernamePasswordToken("anna", "secret");
        subject.login(token);

        QPBasicAuthenticationFilter filter = new QPBasicAuthenticationFilter();
        filter.setAgentDataSource(agentDb);
        Map<String, Object> httpSession = new HashMap<>();
        // The session proxy records each setAttribute(name, value) call into the map and answers
        // every other method with null.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(QPBasicAuthenticationFilterTest.class.getClassLoader(),
                new Class<?>[] { HttpSession.class }, (p, m, a) -> "setAttribute".equals(m.getName()) ? httpSession.put((String) a[0], a[1]) : null);
        HttpServletRequest request = new ServletCall().request();
        // Every request method is forwarded to the ServletCall request except getSession, which
        // returns the recording session proxy.
        HttpServletRequest withSession = (HttpServletRequest) Proxy.newProxyInstance(QPBasicAuthenticationFilterTest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> "getSession".equals(m.getName()) ? session : m.invoke(request, a));
        filter.onLoginSuccess(token, subject, withSession, new ServletCall().response());
        return subject;
    }

    @Test
    public void anAgentLoginPutsTheUsersLanguageDirectionNameAndIdInTheSession() throws Exception {
        // The stored l10n_code 'ar:true' is expected back as lc "ar" and rtl Boolean.TRUE, so the
        // filter splits the value at the colon into a language code and a right-to-left flag.
        DataSource agentDb = Schemas.agent("login022");
        sql(agentDb, "INSERT INTO users(id, username, password, first_name, last_name, l10n_code) VALUES(7, 'anna', 'secret', 'Anna', 'Berg', 'ar:true')",
                "INSERT INTO system_parameter(id, value) VALUES('audit.upload.enabled', 'false'), ('aaa.sso.enabled', 'true')");
        Subject subject = login(agentDb);

        assertEquals("ar", subject.getSession().getAttribute("lc"));
        assertEquals(Boolean.TRUE, subject.getSession().getAttribute("rtl"));
        assertEquals("Anna", subject.getSession().getAttribute("fn"));
        assertEquals("Berg", subject.getSession().getAttribute("ln"));
        // The user id from the row, 7, must arrive in the session as an Integer to equal the boxed
        // int.
        assertEquals(7, subject.getSession().getAttribute("userid"));
        // The aaa.sso.enabled row inserted above must be read back unchanged through
        // SystemParamUtil from the same data source.
        assertEquals("true", SystemParamUtil.getParameterValue(agentDb, "aaa.sso.enabled"));
    }
}
