/*
 * Tests the role REST bean and RoleManagerBean against the real role tables. setUp stores two
 * applications with their modules. It then wires the manager by hand with DAOs on the test's
 * entity manager and a role cache manager from CentralJpa. UserManager, LdapGroupManager and
 * MessageSender are proxies that answer every call with a fixed value. Tests create roles from a
 * name and module ids, find the id through the role cache, then check the assigned modules after
 * updates and deletes. Everything rolls back in tearDown.
 */
package com.raltarel.qp.core.connectors.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.raltarel.qp.core.aaa.LdapGroupManager;
import com.raltarel.qp.core.aaa.RoleManagerBean;
import com.raltarel.qp.core.aaa.UserManager;
import com.raltarel.qp.core.aaa.dto.Account;
import com.raltarel.qp.core.aaa.dto.SimpleRole;
import com.raltarel.qp.core.domain.CentralJpa;
import com.raltarel.qp.core.domain.aaa.ApplicationJpa;
import com.raltarel.qp.core.domain.aaa.ApplicationJpaDao;
import com.raltarel.qp.core.domain.aaa.ApplicationModule;
import com.raltarel.qp.core.domain.aaa.ApplicationModuleJpa;
import com.raltarel.qp.core.domain.aaa.ApplicationModuleJpaDao;
import com.raltarel.qp.core.domain.aaa.RoleCacheManagerBean;
import com.raltarel.qp.core.event.jms.MessageSender;
import com.raltarel.qp.usermgmt.api.ApplicationModuleDTO;
import com.raltarel.qp.usermgmt.api.RoleDTO;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.EntityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The role administration REST bean /adm/aaa/roles on the roles table, through the role manager. */
public class RoleAdministrationServiceBeanTest {

    private final RoleAdministrationServiceBean service = new RoleAdministrationServiceBean();
    /**
     * Built in setUp because it needs the entity manager; the manager writes through it and the
     * tests read roles back through it.
     */
    private RoleCacheManagerBean roles;
    private final RoleManagerBean manager = new RoleManagerBean();
    private EntityManager em;

    @Before
    public void setUp() throws Exception {
        em = CentralJpa.newEntityManager();
        em.getTransaction().begin();
        roles = CentralJpa.roleCacheManager(em);
        // "workstation" has one module of the same id, while "userAdm" has modules "role" and
        // "user"; the expectations below rely on these ids.
        application("workstation", "workstation");
        application("userAdm", "role", "user");
        manager.setRoleCacheManagerBean(roles);
        ApplicationModuleJpaDao modules = new ApplicationModuleJpaDao();
        modules.setEntityManager(em);
        manager.setApplicationModuleDao(modules);
        ApplicationJpaDao applications = new ApplicationJpaDao();
        applications.setEntityManager(em);
        manager.setApplicationDao(applications);
        Account superadmin = new Account();
        superadmin.setUserName("superadmin");
        // Every UserManager method returns this account; a method with an unrelated return type
        // would throw ClassCastException.
        manager.setUserManager(stub(UserManager.class, superadmin));
        // A null answer turns every call on these two into a no-op.
        manager.setLDAPGroupManager(stub(LdapGroupManager.class, null));
        manager.setMessageSender(stub(MessageSender.class, null));
        // Set by reflection on the field named roleManager.
        CentralJpa.inject(service, "roleManager", manager);
    }

    @After
    public void tearDown() {
        em.getTransaction().rollback();
        em.close();
    }

    @Test
    public void aStoredRoleIsReadBackUpdatedAndDeleted() throws Exception {
        service.createRole(role("Clerk", "workstation"));
        // createRole's result isn't used; the new id is found through the cache by name.
        Integer id = roles.getCachedRole("Clerk").getId();

        SimpleRole read = service.getRole(id);
        assertEquals("Clerk", read.getName());
        assertEquals(Collections.singleton("workstation"), read.getModules());

        // The role is sent with module id "role", yet the returned SimpleRole lists "userAdm", the
        // application owning that module; the stored role holds exactly the one module "role".
        SimpleRole updated = service.updateRole(id, role("Senior clerk", "role"));
        assertEquals("Senior clerk", updated.getName());
        assertEquals(Collections.singleton("userAdm"), updated.getModules());
        assertEquals("role", roles.getRole(id).getAssignedModules().get(0).getId());
        assertEquals(1, roles.getRole(id).getAssignedModules().size());

        service.deleteRole(id);
        // After the delete, getRole returns null for the old id.
        assertNull(roles.getRole(id));
    }

    @Test
    public void aRoleUpdatedWithOnlyTheFlatModuleListKeepsItsCheckedModules() throws Exception {
        service.createRole(role("Clerk", "workstation"));
        Integer id = roles.getCachedRole("Clerk").getId();
        ApplicationModuleDTO workstation = new ApplicationModuleDTO();
        workstation.setId("workstation");
        workstation.setChecked(true);
        RoleDTO change = new RoleDTO();
        change.setId(id);
        change.setName("Clerk");
        // Applications are null, so the assignments must come from the flat applicationModules
        // list alone.
        change.setApplications(null);
        change.setApplicationModules(new ArrayList<>(Collections.singletonList(workstation)));

        // Called on the manager directly, not through the REST bean.
        manager.updateRole(change);

        // Exactly one module, the checked "workstation", stays assigned.
        assertEquals(1, roles.getRole(id).getAssignedModules().size());
        assertEquals("workstation", roles.getRole(id).getAssignedModules().get(0).getId());
    }

    /**
     * Each module gets privilege level 20 and a link back to its application before the
     * application is persisted, so both sides of the relation are set.
     */
    private void application(String id, String... moduleIds) {
        ApplicationJpa application = new ApplicationJpa();
        application.setId(id);
        application.setEnabled(true);
        application.setViewIndex(1);
        Set<ApplicationModule> modules = new HashSet<>();
        for (String moduleId : moduleIds) {
            ApplicationModuleJpa module = new ApplicationModuleJpa();
            module.setId(moduleId);
            module.setViewIndex(1);
            module.setPrivilegeLevel(20);
            module.setApplication(application);
            modules.add(module);
        }
        application.setModules(modules);
        em.persist(application);
    }

    /**
     * Module ids go into a set, so a repeated id counts once.
     */
    private static SimpleRole role(String name, String... modules) {
        SimpleRole role = new SimpleRole();
        role.setName(name);
        role.setModules(new HashSet<>(Arrays.asList(modules)));
        return role;
    }

    /**
     * Every method of the proxy returns answer, whatever its arguments.
     */
    private <T> T stub(Class<T> type, Object answer) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (p, m, a) -> answer));
    }
}
