/*
 * Wires LDAPGroupRpcServlet to a real LdapGroupManagerBean and JPA DAO sharing one EntityManager.
 * Its transaction is begun before each test and rolled back after, so no rows survive. The
 * manager's message sender is a dynamic proxy that records the second argument of every call,
 * letting tests count sent events. stored() reads the mappings back through the servlet and
 * reduces each to name:type:mappedId in a sorted set for order-free comparison.
 */
package com.raltarel.q.aaaconfig.server.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.raltarel.q.aaaconfig.shared.domain.LDAPGroupUI;
import com.raltarel.q.aaaconfig.shared.domain.LDAPGroupUI.LDAPMapType;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.qp.core.aaa.LdapGroupManagerBean;
import com.raltarel.qp.core.aaa.domain.LdapGroupMappingJpaDao;
import com.raltarel.qp.core.domain.CentralJpa;
import com.raltarel.qp.core.event.jms.MessageSender;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import javax.persistence.EntityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Directory group mappings saved from the screen through the manager into ldap_group_mappings. */
public class LDAPGroupRpcServletTest {

    private final LDAPGroupRpcServlet servlet = new LDAPGroupRpcServlet();
    /**
     * Filled by the sender proxy, one entry per call on any MessageSender method.
     */
    private final List<Object> events = new ArrayList<>();
    private EntityManager em;

    @Before
    public void setUp() throws Exception {
        em = CentralJpa.newEntityManager();
        em.getTransaction().begin();
        LdapGroupMappingJpaDao dao = new LdapGroupMappingJpaDao();
        dao.setEntityManager(em);
        LdapGroupManagerBean manager = new LdapGroupManagerBean();
        manager.setLdapGroupMappingDao(dao);
        // The proxy assumes every sender call has at least two arguments and records a[1]. It
        // returns add's boolean, which is ignored for void methods.
        CentralJpa.inject(manager, "messageSender", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { MessageSender.class }, (p, m, a) -> events.add(a[1])));
        servlet.setLDAPGroupManager(manager);
    }

    @After
    public void tearDown() {
        em.getTransaction().rollback();
        em.close();
    }

    @Test
    public void savedMappingsReplaceTheStoredOnesAndDeletedRowsGo() throws Exception {
        // The first save stores three mappings: sales as ROLE 1, sales as BRANCH 2 and staff as
        // ROLE 3.
        servlet.saveLDAPGroups(Arrays.asList(group("sales", LDAPMapType.ROLE, 1), group("sales", LDAPMapType.BRANCH, 2),
                group("staff", LDAPMapType.ROLE, 3)));
        LDAPGroupUI gone = group("staff", LDAPMapType.ROLE, 3);
        // A UI row marked deleted tells the save to remove the matching stored mapping rather than
        // store it.
        gone.delete();

        // The second save returns one row, and afterwards only sales:ROLE:4 remains. The new list
        // replaces the stored set, so sales:BRANCH:2 goes too, not just the deleted staff row.
        assertEquals(1, servlet.saveLDAPGroups(Arrays.asList(group("sales", LDAPMapType.ROLE, 4), gone)).size());
        assertEquals(new TreeSet<>(Arrays.asList("sales:ROLE:4")), stored());
        // Three events in total across both saves.
        assertEquals(3, events.size());
    }

    @Test
    public void theSameGroupTwiceUnderOneTypeIsRefusedBeforeAnythingIsStored() throws Exception {
        try {
            // The same name and type twice, differing only in mappedId.
            servlet.saveLDAPGroups(Arrays.asList(group("sales", LDAPMapType.ROLE, 1), group("sales", LDAPMapType.ROLE, 2)));
            fail("a duplicate mapping must be refused");
        } catch (QGwtException e) {
            // The refusal carries the message key plus the group name and type as parameters, here
            // sales and ROLE.
            assertEquals("error.duplicateMappingOfType", e.getMessage());
            assertEquals(Arrays.asList("sales", "ROLE"), e.getParameters());
        }
        // Nothing is stored and no event is sent, which shows the duplicate check runs before any
        // write.
        assertEquals(new TreeSet<String>(), stored());
        assertEquals(0, events.size());
    }

    private TreeSet<String> stored() throws Exception {
        TreeSet<String> rows = new TreeSet<>();
        for (LDAPGroupUI ui : servlet.getLDAPGroups()) {
            rows.add(ui.getName() + ":" + ui.getType() + ":" + ui.getMappedId());
        }
        return rows;
    }

    private static LDAPGroupUI group(String name, LDAPMapType type, int mappedId) {
        LDAPGroupUI ui = new LDAPGroupUI();
        ui.setName(name);
        ui.setType(type);
        ui.setMappedId(mappedId);
        return ui;
    }
}
