/*
 * Runs the branch-group manager against a real JPA entity manager inside a transaction that each
 * test opens and rolls back. The manager is wired with real branch, branch-group and user DAOs.
 * The LDAP group manager, message sender and configuration timestamp manager are proxies that
 * answer every call with null. The test persists a branch, a user assigned to it and a group
 * holding both. It then saves the hierarchy with a DTO that carries only the group's id and a new
 * name, and checks the user's and the group's branch lists on the managed objects afterwards.
 */
package com.raltarel.qp.cfm.manager;

import static org.junit.Assert.assertEquals;

import com.raltarel.qp.api.Branch;
import com.raltarel.qp.cfm.api.dto.BranchGroupDTO;
import com.raltarel.qp.core.aaa.LdapGroupManager;
import com.raltarel.qp.core.agent.ConfigurationTimestampManager;
import com.raltarel.qp.core.domain.CentralJpa;
import com.raltarel.qp.core.domain.aaa.SystemUserJpa;
import com.raltarel.qp.core.domain.aaa.UserJpaDao;
import com.raltarel.qp.core.domain.cfm.BranchGroupJpa;
import com.raltarel.qp.core.domain.cfm.BranchGroupJpaDao;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.cfm.BranchJpaDao;
import com.raltarel.qp.core.event.jms.MessageSender;
import com.raltarel.qp.testsupport.CentralBeans;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Saving the branch hierarchy of the branch configuration, with the users of each group. */
public class BranchGroupManagerBeanTest {

    /**
     * JUnit creates a new test instance for every test method, so each test gets its own manager.
     */
    private final BranchGroupManagerBean manager = new BranchGroupManagerBean();
    private EntityManager em;

    @Before
    public void setUp() throws Exception {
        em = CentralJpa.newEntityManager();
        em.getTransaction().begin();
        // All beans share the one entity manager, so they see the rows persisted in the test's
        // open transaction.
        CentralBeans.wire(em, manager, new BranchGroupJpaDao(), new BranchJpaDao(), new UserJpaDao(), stub(LdapGroupManager.class),
                stub(MessageSender.class), stub(ConfigurationTimestampManager.class));
    }

    @After
    public void tearDown() {
        // The rollback undoes everything persisted, so no test sees rows left by another.
        em.getTransaction().rollback();
        em.close();
    }

    @Test
    public void aGroupSavedWithoutABranchListKeepsItsBranchesForItsUsers() throws Exception {
        BranchJpa harbour = CentralJpa.branch(em);
        SystemUserJpa anna = new SystemUserJpa();
        anna.setUsername("anna");
        anna.getAssignedBranches().add(harbour);
        em.persist(anna);
        BranchGroupJpa north = new BranchGroupJpa();
        north.setName("North");
        // The lists are mutable ArrayList copies because singletonList is fixed in size, and the
        // manager may change a group's lists.
        north.setBranches(new ArrayList<Branch>(Collections.singletonList(harbour)));
        north.setUsers(new ArrayList<>(Collections.singletonList(anna)));
        em.persist(north);
        // The DTO gets no branch list; the assertions below require that saving it leaves the
        // group's branches and the user's assigned branches as they were.
        BranchGroupDTO renamed = new BranchGroupDTO();
        renamed.setId(north.getId());
        renamed.setName("North coast");

        manager.saveBranchHierarchy(Collections.singletonList(renamed));

        // Both checks read the managed objects directly, with no reload, so they see any change
        // the manager made to them in this transaction.
        assertEquals(Collections.singletonList(harbour), anna.getAssignedBranches());
        assertEquals(Collections.singletonList(harbour), north.getBranches());
    }

    /**
     * The proxy answers every method with null and records nothing.
     */
    private <T> T stub(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (p, m, a) -> null));
    }
}
