/*
 * Checks how ServicePointCentralServiceBean forwards service-point REST calls to the agent serving
 * a branch. One proxy factory stands in for the request, URI info, headers and proxy helper,
 * answering by method name from this test's mutable fields. Its send records the command and the
 * target agent and returns the reply. Tests set method, agentVersion or reply before calling the
 * bean and then inspect sent and sentTo; a null sent shows nothing was forwarded. The subject
 * bound in setUp is authenticated without a login, and its name is expected as the
 * proxiedPrincipal of a forwarded command.
 */
package com.raltarel.qp.core.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.connectors.dto.TinyVisitInQueue;
import com.raltarel.qp.api.connectors.dto.TransferParams;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.util.ProxyHelper;
import com.raltarel.qp.core.util.ProxyUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.List;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.SubjectThreadState;
import org.apache.shiro.util.ThreadState;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServicePointCentralServiceBeanTest {

    private final ServicePointCentralServiceBean bean = new ServicePointCentralServiceBean();
    private ThreadState threadState;
    /**
     * The HTTP method every proxy reports; GET unless a test sets another before calling the bean.
     */
    private String method = "GET";
    /**
     * The agent version reported by getQueueEngineVersion; the transfer test sets an older one,
     * and its forwarded path then has no query.
     */
    private String agentVersion = "7.0.1";
    /**
     * The text send wraps in a QPResult; null unless the test sets it.
     */
    private String reply;
    private Command sent;
    private String sentTo;

    @Before
    public void setUp() throws Exception {
        Subject subject = new Subject.Builder(new DefaultSecurityManager())
                .principals(new SimplePrincipalCollection("sp1", "qpRealm")).authenticated(true).buildSubject();
        threadState = new SubjectThreadState(subject);
        // The subject is bound before the fields are set, and tearDown's clear() restores the
        // thread.
        threadState.bind();
        set("request", stub(Request.class));
        set("uriInfo", stub(UriInfo.class));
        set("headers", stub(HttpHeaders.class));
        set("proxyHelper", stub(ProxyHelper.class));
    }

    @After
    public void tearDown() {
        threadState.clear();
    }

    @Test
    public void visitsInQueueAreFetchedFromTheBranchAgent() throws Exception {
        // One visit in the agent's JSON reply, waiting 65.
        reply = "[{\"visitId\":11,\"ticketId\":\"A001\",\"queueId\":7,\"waitingTime\":65}]";
        List<TinyVisitInQueue> visits = bean.getVisitsInQueue(3, 7);

        // The target agent is the id from getQueueEngineId.
        assertEquals("agent-3", sentTo);
        assertEquals("GET", sent.getParameter("METHOD"));
        // PATH is the forwarded path followed by the query of the request URI, ?limit=5.
        assertEquals("servicepoint/branches/3/queues/7/visits?limit=5", sent.getParameter("PATH"));
        assertEquals("sp1", sent.getParameter("proxiedPrincipal"));
        assertEquals(1, visits.size());
        assertEquals("A001", visits.get(0).getTicketId());
        // The reply's waitingTime is parsed into the Integer 65.
        assertEquals(Integer.valueOf(65), visits.get(0).getWaitingTime());
    }

    @Test
    public void transferSendsTheParametersAsJsonAndOldAgentsGetNoQuery() throws Exception {
        // With PUT and the older version the PATH carries no query, the encoding is JSON, and the
        // payload is the parameters object written as JSON.
        method = "PUT";
        agentVersion = "2.4.3";
        bean.transferVisitToQueue(3, 7, new TransferParams());

        assertEquals("PUT", sent.getParameter("METHOD"));
        assertEquals("servicepoint/branches/3/queues/7/visits", sent.getParameter("PATH"));
        assertEquals(MediaType.APPLICATION_JSON, sent.getParameter("ENCODING"));
        // The payload must equal what a default Jackson ObjectMapper writes for an empty
        // TransferParams.
        assertEquals(new com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(new TransferParams()),
                sent.getParameter("PAYLOAD"));
    }

    @Test
    public void logoutIsNotApplicableCentrallyAndForwardsNothing() {
        try {
            // Logout is refused with E3450 before anything is sent.
            bean.logout();
            throw new AssertionError("logout must fail centrally");
        } catch (QException e) {
            assertEquals(QExceptionCode.E3450, e.getQExceptionCode());
        }
        assertNull(sent);
    }

    @Test
    public void headRequestsAreRefused() throws Exception {
        method = "HEAD";
        try {
            // A HEAD request is refused with E3420, and no command reaches send.
            bean.getQueues(3);
            throw new AssertionError("HEAD must not be forwarded");
        } catch (QException e) {
            assertEquals(QExceptionCode.E3420, e.getQExceptionCode());
        }
        assertNull(sent);
    }

    private void set(String name, Object value) throws Exception {
        // The fields are declared on ProxyUtil and are set on the bean, which must therefore be a
        // ProxyUtil.
        Field field = ProxyUtil.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(bean, value);
    }

    private <T> T stub(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (p, m, args) -> {
            // Unknown method names throw UnsupportedOperationException, so any call the bean makes
            // beyond these fails the test.
            switch (m.getName()) {
            case "getMethod":
                return method;
            case "getPath":
                return "servicepoint/branches/3/queues/7/visits";
            case "getRequestUri":
                return URI.create("http://localhost:8080/qsystem/rest/servicepoint/branches/3/queues/7/visits?limit=5");
            case "getMediaType":
                return MediaType.APPLICATION_JSON_TYPE;
            case "getBranch":
                // A new BranchJpa with no fields set.
                return new BranchJpa();
            case "getQueueEngineVersion":
                return agentVersion;
            case "getQueueEngineId":
                return "agent-3";
            case "send":
                // send receives the command first and the target agent id second.
                sent = (Command) args[0];
                sentTo = (String) args[1];
                return new QPResult(reply);
            default:
                throw new UnsupportedOperationException(m.getName());
            }
        }));
    }
}
