/*
 * Posts an agent update twice to AgentUpdatesUploadServlet.doPost, each time on a new servlet
 * whose installer, profile manager and media manager are JDK proxies. The first post gets a normal
 * extraction result and must be answered with INVALID_FORMAT. In the second, extraction throws a
 * QException and the answer must contain ERROR_EXTRACTING. Both posts write into the shared valid
 * map and removed list, so the final assertions cover both calls.
 */
package com.raltarel.q.administration.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raltarel.qp.core.domain.CentralJpa;
import com.raltarel.qp.core.media.MediaManager;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.sysadm.init.AgentProfileInstaller;
import com.raltarel.qp.sysadm.manager.AgentProfileManager;
import com.raltarel.qp.testsupport.ServletCall;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.junit.Test;

/** An update upload that is refused or cannot be read leaves the profile's working folder as it was. */
public class AgentUpdatesUploadServletTest {

    private final Map<Object, Object> valid = new HashMap<>();
    private final List<Object> removed = new ArrayList<>();

    @Test
    public void aRefusedOrUnreadableUpdateKeepsTheWorkingProfile() throws Exception {
        // Seeded with true, so any profile manager call that stores another value for agent1 fails
        // the check below.
        valid.put("agent1", true);
        ServletCall refused = post(false);
        assertTrue(refused.body.toString().contains("INVALID_FORMAT"));
        ServletCall unreadable = post(true);
        assertTrue(unreadable.body.toString().contains("ERROR_EXTRACTING"));
        assertEquals(true, valid.get("agent1"));
        // An empty list means removeProfileDirectorySilent was called in neither post.
        assertEquals("[]", removed.toString());
    }

    private ServletCall post(boolean unreadable) throws Exception {
        AgentUpdatesUploadServlet servlet = new AgentUpdatesUploadServlet();
        CentralJpa.inject(servlet, "agentProfileInstaller", stub(AgentProfileInstaller.class, (p, m, a) -> {
            switch (m.getName()) {
            case "createTempProfileDirectory": return new File(System.getProperty("java.io.tmpdir"), "agent1");
            case "extractAndReturnFilePaths":
                // The proxy passes this QException through unchanged only if
                // extractAndReturnFilePaths declares it; otherwise the servlet gets an
                // UndeclaredThrowableException.
                if (unreadable) throw new QException(QExceptionCode.E1062, new String[] { "Unexpected end of ZLIB input stream" });
                return Collections.singletonList("agent/jiql.war");
            case "removeProfileDirectorySilent": removed.add(a[0]); return null;
            default: return null;
            }
        }));
        // Every call on this manager, whatever its name, stores its first argument as key and its
        // second as value.
        CentralJpa.inject(servlet, "agentProfileManager", stub(AgentProfileManager.class, (p, m, a) -> valid.put(a[0], a[1])));
        CentralJpa.inject(servlet, "mediaManager", stub(MediaManager.class, (p, m, a) -> null));
        ServletCall call = new ServletCall();
        call.params.put("folderNameParameter", "agent1");
        call.params.put("xsrfToken", "cae105914b9aa3f7455d9df84bb87f1d");
        call.headers.put("Host", "central:8080");
        call.headers.put("Referer", "http://central:8080/qsystem/administration/");
        HttpServletRequest request = call.request();
        Part part = stub(Part.class, (p, m, a) -> new ByteArrayInputStream(new byte[0]));
        // Only getCookies and getPart are answered here; every other request method is forwarded
        // to the request built from call, with its parameters and headers.
        servlet.doPost(stub(HttpServletRequest.class, (p, m, a) -> "getCookies".equals(m.getName())
                ? new Cookie[] { new Cookie("JSESSIONID", "s3ss10n") }
                : "getPart".equals(m.getName()) ? part : m.invoke(request, a)), call.response());
        return call;
    }

    /**
     * If a handler returns null for a method with a primitive return type, the proxy throws
     * NullPointerException.
     */
    private static <T> T stub(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(AgentUpdatesUploadServletTest.class.getClassLoader(), new Class<?>[] { type }, handler));
    }
}
