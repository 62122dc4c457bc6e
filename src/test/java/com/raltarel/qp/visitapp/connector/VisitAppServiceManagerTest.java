/*
 * Drives VisitAppServiceManager with a real licence manager bean and with proxies from stub for
 * its service DAO, branch DAO and proxy helper. One handler serves all the proxies and reads
 * mobileEnabled and branch when called, so a test may change these between calls. Every command
 * given to send is appended to sent, and the canned JSON replies shape the visit. setUp binds a
 * Shiro subject named mobile to the thread, and tearDown clears it.
 */
package com.raltarel.qp.visitapp.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.domain.CentralJpa;
import com.raltarel.qp.core.domain.cfm.BranchDao;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.cfm.ServiceDao;
import com.raltarel.qp.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.core.lic.LicenseManager;
import com.raltarel.qp.core.util.ProxyHelper;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.sysadm.lic.LicenseManagerBean;
import com.raltarel.qp.sysadm.lic.singleton.LimeSingletonBean;
import com.raltarel.qp.visitapp.Visit;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.SubjectThreadState;
import org.apache.shiro.util.ThreadState;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Mobile tickets: the visit app connector creates visits on the branch agent, behind the central licence. */
public class VisitAppServiceManagerTest {

    private final VisitAppServiceManager manager = new VisitAppServiceManager();
    private final List<Command> sent = new ArrayList<>();
    private ThreadState threadState;
    private boolean mobileEnabled = true;
    /**
     * Named Harbour in setUp; a test sets it to null so that getBranch finds no branch.
     */
    private BranchJpa branch = new BranchJpa();

    @Before
    public void setUp() throws Exception {
        Subject subject = new Subject.Builder(new DefaultSecurityManager())
                .principals(new SimplePrincipalCollection("mobile", "mobileRealm")).authenticated(true).buildSubject();
        threadState = new SubjectThreadState(subject);
        // Bound before any call so the manager can read the current principal; the create test
        // expects its name, mobile, as proxiedPrincipal.
        threadState.bind();
        LicenseManagerBean licenseManager = new LicenseManagerBean();
        CentralJpa.inject(licenseManager, "limeSingleton", new LimeSingletonBean());
        CentralJpa.inject(manager, "lm", licenseManager);
        manager.init();
        branch.setName("Harbour");
        CentralJpa.inject(manager, "serviceDao", stub(ServiceDao.class));
        manager.setBranchDao(stub(BranchDao.class));
        CentralJpa.inject(manager, "proxyHelper", stub(ProxyHelper.class));
    }

    @After
    public void tearDown() {
        threadState.clear();
    }

    @Test
    public void aTicketIsCreatedOnTheBranchAgentAtItsFirstEntryPoint() throws Exception {
        // 12 and 5 reappear as serviceId and delay in CREATE_VISIT, and entryPointId 41 is the
        // first of the two ids, 41 and 42, that the stub returns.
        Visit visit = manager.createVisit(3L, 12L, 5, new HashMap<String, String>());

        assertEquals("GET_ENTRY_POINTS_ON_QAGENT", sent.get(0).getCommand());
        Command create = sent.get(1);
        assertEquals("CREATE_VISIT_ON_QAGENT", create.getCommand());
        assertEquals(41, create.getParameter("entryPointId"));
        assertEquals(12, create.getParameter("serviceId"));
        assertEquals(5, create.getParameter("delay"));
        assertEquals("SORTED", create.getParameter("sortPolicy"));
        assertEquals("mobile", create.getParameter("proxiedPrincipal"));
        assertEquals(2, sent.size());
        // Id 77, ticket M012, queue 4 and Loans come from the canned CREATE_VISIT reply; Harbour
        // comes from the branch proxy.
        assertEquals(Long.valueOf(77), visit.getId());
        assertEquals("M012", visit.getTicketNumber());
        assertEquals(Long.valueOf(4), visit.getQueueId());
        assertEquals("Harbour", visit.getBranchName());
        assertEquals("Loans", visit.getServiceName());
    }

    @Test
    public void invalidRequestsAreRejectedBeforeTheAgentIsAsked() throws Exception {
        // A null delay is rejected with E1105, then delay 0 with no branch gives E1102. The last
        // call still has no branch yet expects E1103, so the manager must check mobile use before
        // the branch.
        assertRejected(QExceptionCode.E1105, null);
        branch = null;
        assertRejected(QExceptionCode.E1102, 0);
        mobileEnabled = false;
        assertRejected(QExceptionCode.E1103, 0);
        // The handler records every send, so an empty list shows that no rejected request reached
        // the agent.
        assertTrue(sent.isEmpty());
    }

    @Test
    public void withoutALicenceNoSerialIsGivenOutAndWithoutAClientIdNoLicence() throws Exception {
        // With the licence manager from setUp, getLicense gives this fixed text as client id and
        // no client name.
        assertEquals("COULD_NOT_RETRIEVE_SERIAL", manager.getLicense().getClientId());
        assertNull(manager.getLicense().getClientName());

        VisitAppServiceManager unlicensed = new VisitAppServiceManager();
        // This licence manager is a proxy whose getSerial and getLicensee answer null, which
        // getLicense must reject with E1109.
        CentralJpa.inject(unlicensed, "lm", stub(LicenseManager.class));
        unlicensed.init();
        try {
            unlicensed.getLicense();
            fail("a licence without a serial must not be given out");
        } catch (QException e) {
            assertEquals(QExceptionCode.E1109, e.getQExceptionCode());
        }
    }

    private void assertRejected(QExceptionCode code, Integer delay) {
        try {
            // The null map must not be read before the check fails, or the call would throw
            // something other than QException.
            manager.createVisit(3L, 12L, delay, null);
            fail("must be rejected with " + code);
        } catch (QException e) {
            assertEquals(code, e.getQExceptionCode());
        }
    }

    private <T> T stub(Class<T> type) {
        // Answers by method name alone, whatever the interface. Any call not listed throws
        // UnsupportedOperationException, so an unexpected use of a collaborator surfaces at once.
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
            switch (m.getName()) {
            case "findById":
                ServiceJpa service = new ServiceJpa();
                service.setMobileEnabled(mobileEnabled);
                return service;
            case "getBranch":
                return branch;
            case "getQueueEngineId":
                return "agent-3";
            case "send":
                Command cmd = (Command) a[0];
                sent.add(cmd);
                // GET_ENTRY_POINTS_ON_QAGENT gets a list with ids 41 and 42; any other command
                // gets the visit reply.
                return new QPResult("GET_ENTRY_POINTS_ON_QAGENT".equals(cmd.getCommand()) ? "[{\"id\":41},{\"id\":42}]"
                        : "{\"id\":77,\"ticketId\":\"M012\",\"checksum\":\"c1\",\"parameterMap\":{\"startQueueOrigId\":4},"
                                + "\"currentVisitService\":{\"serviceExternalName\":\"Loans\"}}");
            case "getSerial":
            case "getLicensee":
                return null;
            default:
                throw new UnsupportedOperationException(m.getName());
            }
        }));
    }
}
