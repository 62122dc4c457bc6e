/*
 * Tests the appointment searches of AppointmentCentralServiceBean against a real central JPA
 * database. setUp opens a transaction, wires a manager with a DAO on that entity manager into the
 * service and stores three appointments on one branch. It then logs in a user whose role grants
 * the appointment permission on that branch only; tearDown rolls back, so no test leaves rows
 * behind. Searches come in two forms: matrix parameters on a path segment, built by the search
 * helper from JDK proxies of UriInfo and PathSegment, and an eight-argument findAppointments
 * taking the branch, a resource and time bounds.
 */
package com.raltarel.qp.core.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.raltarel.qp.api.appointment.AppointmentStatus;
import com.raltarel.qp.api.connectors.dto.Appointment;
import com.raltarel.qp.appointment.AppointmentManagerBean;
import com.raltarel.qp.appointment.domain.AppointmentJpa;
import com.raltarel.qp.appointment.domain.AppointmentJpaDao;
import com.raltarel.qp.core.domain.CentralJpa;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.PathSegment;
import javax.ws.rs.core.UriInfo;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.config.Ini;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.text.IniRealm;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.SubjectThreadState;
import org.apache.shiro.util.ThreadState;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Appointment searches of the REST API: matrix parameters and time ranges, with the searched values bound. */
public class AppointmentCentralServiceBeanTest {

    /**
     * The service is a plain instance; its appointmentManager field is set by CentralJpa.inject in
     * setUp.
     */
    private final AppointmentCentralServiceBean service = new AppointmentCentralServiceBean();
    private ThreadState threadState;
    private EntityManager em;
    private BranchJpa branch;

    @Before
    public void setUp() throws Exception {
        em = CentralJpa.newEntityManager();
        // The transaction is begun before anything is persisted so that flush can write, and
        // tearDown undoes all of it with rollback.
        em.getTransaction().begin();
        AppointmentJpaDao dao = new AppointmentJpaDao();
        dao.setEntityManager(em);
        AppointmentManagerBean manager = new AppointmentManagerBean();
        manager.setAppointmentDao(dao);
        CentralJpa.inject(service, "appointmentManager", manager);
        branch = CentralJpa.branch(em);
        // The data: a1 on resource 7 at 08:00 on one day, a2 on resource 8 at 17:30 the same day,
        // a3 on resource 7 at 08:00 the next day; the update time equals the start.
        appointment("a1", "7", "2020-01-31 08:00", AppointmentStatus.CREATED);
        appointment("a2", "8", "2020-01-31 17:30", AppointmentStatus.ARRIVED);
        appointment("a3", "7", "2020-02-01 08:00", AppointmentStatus.CREATED);
        // Flushing writes the rows so that the queries run by the searches find them.
        em.flush();
        Ini ini = new Ini();
        // The role grants appointment:a on this branch id only, so a search on any other branch is
        // refused.
        ini.load("[users]\nanna = pw, clerk\n[roles]\nclerk = appointment:a:" + branch.getId());
        Subject subject = new Subject.Builder(new DefaultSecurityManager(new IniRealm(ini))).buildSubject();
        // SubjectThreadState binds the subject now, and clear() in tearDown restores what the
        // thread held before.
        threadState = new SubjectThreadState(subject);
        threadState.bind();
        subject.login(new UsernamePasswordToken("anna", "pw"));
    }

    @After
    public void tearDown() {
        threadState.clear();
        em.getTransaction().rollback();
        em.close();
    }

    @Test
    public void matrixParametersFindTheAppointmentsWhoseFieldsEqualTheValues() throws Exception {
        // Both matrix parameters must match at once: this branch and resource 8 leave only a2.
        List<Appointment> found = search(";branchId=" + branch.getId() + ";resourceId=8");
        assertEquals(1, found.size());
        assertEquals("a2", found.get(0).getExternalId());
        // Status CREATED matches a1 and a3.
        assertEquals(2, search(";status=CREATED").size());
        // The whole text after '=', quotes included, is compared as one value, so no appointment
        // matches it.
        assertEquals(0, search(";resourceId=7' OR '1'='1").size());
    }

    @Test
    public void searchesWithoutParametersOrWithAFieldThatIsNoAttributeNameAreRefused() throws Exception {
        try {
            // An empty matrix gives no parameters at all, which is refused with E8062.
            search("");
            fail("a search needs a matrix parameter");
        } catch (QException e) {
            assertEquals(QExceptionCode.E8062, e.getQExceptionCode());
        }
        try {
            // The helper splits at the first '=', so the field is "id>0 OR a.id" with value 1;
            // since it names no attribute, the QException wraps an IllegalArgumentException.
            search(";id>0 OR a.id=1");
            fail("a field must be an attribute name");
        } catch (QException e) {
            assertEquals(IllegalArgumentException.class, e.getCause().getClass());
        }
    }

    @Test
    public void aTimeRangeIncludesTheWholeLastDayAndRefusesAnythingButTimeStamps() throws Exception {
        // Resource 7 from a1's day to a3's day finds a1 and a3, and an end bound alone on the
        // first day finds a1 at 08:00 and a2 at 17:30, so the last day counts up to its end and
        // not only to its midnight.
        assertEquals(2, service.findAppointments(branch.getId(), 7, null, "2020-01-31", "2020-02-01", null, null, null).size());
        assertEquals(2, service.findAppointments(branch.getId(), null, null, null, "2020-01-31", null, null, null).size());
        try {
            // A start bound that is no time stamp throws IllegalArgumentException itself, not
            // wrapped in a QException.
            service.findAppointments(branch.getId(), null, null, "2020-01-31' OR '1'='1", null, null, null, null);
            fail("a time bound must be a time stamp");
        } catch (IllegalArgumentException e) {
            // refused before any query is made
        }
    }

    @Test
    public void aTimeRangeSearchNeedsTheAppointmentPermissionOnTheBranch() throws Exception {
        try {
            // The branch id one above the permitted branch is refused with E1094.
            service.findAppointments(branch.getId() + 1, null, null, null, null, null, null, null);
            fail("the branch is not permitted");
        } catch (QException e) {
            assertEquals(QExceptionCode.E1094, e.getQExceptionCode());
        }
    }

    private void appointment(String externalId, String resourceId, String start, AppointmentStatus status) {
        AppointmentJpa a = new AppointmentJpa();
        a.setExternalId(externalId);
        a.setBranch(branch);
        a.setResourceId(resourceId);
        a.setStartTime(start);
        a.setUpdateTime(start);
        a.setStatus(status);
        em.persist(a);
    }

    private List<Appointment> search(String matrix) throws QException {
        MultivaluedHashMap<String, String> parameters = new MultivaluedHashMap<>();
        // Splitting at ';' leaves an empty first piece, which is skipped; every other piece must
        // contain '=', and its key is the text before the first '='.
        for (String pair : matrix.split(";")) {
            if (!pair.isEmpty()) {
                parameters.add(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        // The segment proxy answers getPath with "appointments" and every other method, the matrix
        // parameters among them, with the parameter map.
        PathSegment segment = (PathSegment) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PathSegment.class },
                (p, m, a) -> "getPath".equals(m.getName()) ? "appointments" : parameters);
        // The UriInfo proxy answers every method with the one segment, so the path segments hold
        // only the appointments segment.
        UriInfo uriInfo = (UriInfo) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { UriInfo.class },
                (p, m, a) -> Collections.singletonList(segment));
        return service.findAppointments(uriInfo);
    }
}
