/*
 * Runs BranchAdministrationServiceBean's branch operations against the central JPA database inside
 * a transaction that tearDown rolls back. setUp wires the service with a real branch manager and
 * DAOs through CentralBeans.wire, with proxies for the outside services. It stores a branch
 * profile, an equipment profile under it, an agent with id central and a branch parameter key,
 * then prepares an unsaved SimpleBranch that points at both profiles. A superadmin subject is
 * bound as authenticated without a login. The stub records the first argument of each
 * publishBranch call in published, which the range test reads.
 */
package com.raltarel.qp.core.connectors.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raltarel.qp.api.connectors.dto.BranchParameter;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.api.domain.SimpleBranch;
import com.raltarel.qp.cfm.manager.BranchManagerBean;
import com.raltarel.qp.cfm.manager.publish.PublishConfigurationManager;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.aaa.UserManager;
import com.raltarel.qp.core.domain.CentralJpa;
import com.raltarel.qp.core.domain.agent.QueueAgentJpa;
import com.raltarel.qp.core.domain.agent.QueueAgentJpaDao;
import com.raltarel.qp.core.domain.cfm.BranchJpaDao;
import com.raltarel.qp.core.domain.cfm.BranchParameterJpa;
import com.raltarel.qp.core.domain.cfm.BranchParameterJpaDao;
import com.raltarel.qp.core.domain.cfm.BranchProfileJpa;
import com.raltarel.qp.core.domain.cfm.BranchProfileJpaDao;
import com.raltarel.qp.core.domain.cfm.EquipmentProfileJpa;
import com.raltarel.qp.core.domain.cfm.EquipmentProfileJpaDao;
import com.raltarel.qp.core.domain.cfm.ProfileUnitJpaDao;
import com.raltarel.qp.core.domain.cfm.WorkProfileJpaDao;
import com.raltarel.qp.core.event.jms.MessageSender;
import com.raltarel.qp.core.stat.CentralAgentEventManagerBean;
import com.raltarel.qp.core.websocket.server.WebSocketServer;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.exception.QValidationException;
import com.raltarel.qp.testsupport.CentralBeans;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.persistence.EntityManager;

import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.SubjectThreadState;
import org.apache.shiro.util.ThreadState;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Branch administration of the REST API (/adm/branches) on the central database, as superadmin. */
public class BranchAdministrationServiceBeanTest {

    private final BranchAdministrationServiceBean service = new BranchAdministrationServiceBean();
    /**
     * The first argument of every publishBranch call on any of the proxies, in call order.
     */
    private final List<Object> published = new ArrayList<>();
    private EntityManager em;
    private ThreadState threadState;
    /**
     * The branch the tests create; setUp fills it, and only createBranch stores it.
     */
    private SimpleBranch branch = new SimpleBranch();

    @Before
    public void setUp() throws Exception {
        em = CentralJpa.newEntityManager();
        em.getTransaction().begin();
        // The service, the manager and DAOs, and the proxies are handed to CentralBeans.wire
        // together with the entity manager.
        CentralBeans.wire(em, service, new BranchManagerBean(), new BranchJpaDao(), new BranchProfileJpaDao(), new EquipmentProfileJpaDao(),
                new QueueAgentJpaDao(), new BranchParameterJpaDao(), new ProfileUnitJpaDao(), new WorkProfileJpaDao(),
                new CentralAgentEventManagerBean(), stub(CentralSystemManager.class), stub(UserManager.class), stub(MessageSender.class),
                stub(WebSocketServer.class), stub(PublishConfigurationManager.class));
        BranchProfileJpa profile = new BranchProfileJpa();
        profile.setName("Retail");
        // The profile is persisted first because the equipment profile refers to it and the branch
        // needs its generated id.
        em.persist(profile);
        EquipmentProfileJpa equipment = new EquipmentProfileJpa();
        equipment.setName("Default Profile");
        equipment.setBranchProfile(profile);
        em.persist(equipment);
        QueueAgentJpa agent = new QueueAgentJpa();
        agent.setId("central");
        em.persist(agent);
        BranchParameterJpa city = new BranchParameterJpa();
        city.setParameterKey("label.city");
        // The parameter key is stored beforehand; the first test later sets a value under this key
        // on the new branch.
        em.persist(city);
        branch.setName("Harbour");
        branch.setTimeZone(TimeZone.getTimeZone("Europe/Oslo"));
        // The profile ids are read after persist, which gives them their generated values.
        branch.setBranchProfileId(profile.getId());
        branch.setEquipmentProfileId(equipment.getId());
        Subject subject = new Subject.Builder(new DefaultSecurityManager())
                .principals(new SimplePrincipalCollection("superadmin", "qpRealm")).authenticated(true).buildSubject();
        threadState = new SubjectThreadState(subject);
        threadState.bind();
    }

    @After
    public void tearDown() {
        threadState.clear();
        em.getTransaction().rollback();
        em.close();
    }

    @Test
    public void aBranchIsCreatedListedAndReadBackWithAParameter() throws Exception {
        // createBranch returns the stored branch, whose generated id the later calls use.
        Integer id = service.createBranch(branch).getId();

        List<String> listed = new ArrayList<>();
        // A blank filter of two spaces still lists the new branch.
        for (TinyBranch listedBranch : service.getBranches("  ")) {
            listed.add(listedBranch.getName());
        }
        assertTrue(listed.toString(), listed.contains("Harbour"));
        // The branch was created without a prefix, yet it is read back with HAR for the name
        // Harbour.
        assertEquals("HAR", service.getBranch(id).getBranchPrefix());

        BranchParameter city = new BranchParameter();
        // The key in the body differs from the key in the path; the value is stored under the
        // path's key.
        city.setKey("ignored: the path names the key");
        city.setValue("Oslo");
        service.setBranchParameter(id, "label.city", city);
        // Flushing and clearing make getBranchParameters read from the database instead of
        // entities held in the entity manager.
        em.flush();
        em.clear();
        List<BranchParameter> parameters = service.getBranchParameters(id);
        assertEquals("label.city", parameters.get(0).getKey());
        assertEquals("Oslo", parameters.get(0).getValue());
    }

    @Test
    public void aRangeIsPublishedInclusivelyAndAReversedRangeIsRefused() throws Exception {
        // The range 3 to 5 includes both ends, so publishBranch is called three times with 3, 4
        // and 5.
        service.publishBranches(3, 5);
        assertEquals("[3, 4, 5]", published.toString());
        try {
            // A reversed range is refused with E5032 as its first error.
            service.publishBranches(5, 3);
            fail("a range whose first id exceeds the last must be refused");
        } catch (QValidationException e) {
            assertEquals(QExceptionCode.E5032.getCode(), e.getErrors().get(0).getCode());
        }
        // Still three, so the refused range published no branch.
        assertEquals(3, published.size());
    }

    /** Boundaries of the job: the agents' connections, JMS, the system parameters (statistics off), users. */
    private <T> T stub(Class<T> type) {
        // Every method of the proxy answers false when it returns boolean and null otherwise.
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
            // Only the first argument of publishBranch is recorded; calls of every other method
            // leave published alone.
            if ("publishBranch".equals(m.getName())) {
                published.add(a[0]);
            }
            return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
        }));
    }
}
