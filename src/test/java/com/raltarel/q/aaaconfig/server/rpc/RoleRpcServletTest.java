/*
 * Wires RoleRpcServlet to a RoleManagerBean with the role cache manager and the application module
 * DAO on one EntityManager. The EntityManager's transaction is rolled back after each test. setUp
 * persists one application module, usermgmt. role() builds a role holding a single usermgmt
 * application with one usermgmt module, checked or unchecked. Saved roles are read back through
 * the cache manager, and refusals are checked by message key and error code.
 */
package com.raltarel.q.aaaconfig.server.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raltarel.q.aaaconfig.shared.domain.ApplicationModuleUI;
import com.raltarel.q.aaaconfig.shared.domain.RoleUI;
import com.raltarel.q.aaaconfig.shared.domain.SystemApplicationUI;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.qp.core.aaa.RoleManagerBean;
import com.raltarel.qp.core.domain.CentralJpa;
import com.raltarel.qp.core.domain.aaa.ApplicationModuleJpa;
import com.raltarel.qp.core.domain.aaa.ApplicationModuleJpaDao;
import com.raltarel.qp.core.domain.aaa.RoleCacheManagerBean;

import java.util.Collections;

import javax.persistence.EntityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Roles saved from the role screen through the role manager into the roles table. */
public class RoleRpcServletTest {

    private final RoleRpcServlet servlet = new RoleRpcServlet();
    /**
     * Kept so tests can look saved roles up by name through the cache after the servlet stores
     * them.
     */
    private RoleCacheManagerBean roles;
    private EntityManager em;

    @Before
    public void setUp() throws Exception {
        em = CentralJpa.newEntityManager();
        em.getTransaction().begin();
        roles = CentralJpa.roleCacheManager(em);
        ApplicationModuleJpaDao modules = new ApplicationModuleJpaDao();
        modules.setEntityManager(em);
        ApplicationModuleJpa module = new ApplicationModuleJpa();
        module.setId("usermgmt");
        module.setViewIndex(1);
        // The module is persisted in the open transaction so the manager can find usermgmt. The
        // rollback in tearDown removes it again.
        em.persist(module);
        RoleManagerBean manager = new RoleManagerBean();
        manager.setRoleCacheManagerBean(roles);
        manager.setApplicationModuleDao(modules);
        servlet.setRoleManager(manager);
    }

    @After
    public void tearDown() {
        em.getTransaction().rollback();
        em.close();
    }

    @Test
    public void aNewRoleIsStoredWithItsCheckedModules() throws Exception {
        // A new role comes back with an id assigned, and the cache then lists usermgmt as its
        // assigned module.
        RoleUI saved = servlet.saveRole(role("Clerk", true));

        assertNotNull(saved.getId());
        assertEquals("usermgmt", roles.getCachedRole("Clerk").getAssignedModules().iterator().next().getId());
    }

    @Test
    public void aRoleWithoutNameOrModulesOrUnderATakenNameIsRefused() throws Exception {
        // Clerk is stored first so the next save under the same name reaches the taken-name check.
        servlet.saveRole(role("Clerk", true));

        // A taken name gives code 2002. A role whose only module is unchecked gives 1099. A null
        // name gives -1.
        assertRefused("role.save.failure.exists", 2002, role("Clerk", true));
        assertRefused("role.save.failure.no.applications", 1099, role("Guard", false));
        assertRefused("role.save.failure.noname", -1, role(null, true));
        // Guard was refused, so no role of that name reaches the cache.
        assertTrue(roles.getCachedRole("Guard") == null);
    }

    /**
     * Fails if saveRole returns normally. Otherwise it demands both the message key and the error
     * code.
     */
    private void assertRefused(String key, int code, RoleUI role) {
        try {
            servlet.saveRole(role);
            fail(key + " expected");
        } catch (QGwtException e) {
            assertEquals(key, e.getMessage());
            assertEquals(code, e.getErrorCode());
        }
    }

    /**
     * The module and its application share the id usermgmt, matching the module persisted in
     * setUp.
     */
    private static RoleUI role(String name, boolean checked) {
        ApplicationModuleUI module = new ApplicationModuleUI();
        module.setId("usermgmt");
        module.setChecked(checked);
        SystemApplicationUI application = new SystemApplicationUI();
        application.setId("usermgmt");
        application.setApplicationModules(Collections.singletonList(module));
        RoleUI role = new RoleUI();
        role.setName(name);
        role.setPermissions(Collections.singletonList(application));
        return role;
    }
}
