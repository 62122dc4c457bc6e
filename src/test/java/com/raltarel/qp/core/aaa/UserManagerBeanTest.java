/*
 * Runs the user manager against a real JPA entity manager inside a transaction that each test
 * opens and rolls back. Shiro subjects are bound to the test thread by as(), so each call runs as
 * the user named there. Setup stores an English language, a Clerk role and a superadmin account,
 * with superadmin as the current subject. The system manager and message sender are one strict
 * proxy shape: it answers only the system-parameter lookup and sendObjectMessage, records the
 * second argument of each message, and throws on any other call. The tests cover saving accounts
 * with roles, password changes by the owner or by others, and deleting users.
 */
package com.raltarel.qp.core.aaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.aaa.dto.Account;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.domain.CentralJpa;
import com.raltarel.qp.core.domain.aaa.LanguageJpa;
import com.raltarel.qp.core.domain.aaa.RoleCacheManagerBean;
import com.raltarel.qp.core.domain.aaa.RoleJpa;
import com.raltarel.qp.core.domain.aaa.UserJpaDao;
import com.raltarel.qp.core.domain.lang.LanguageJpaDao;
import com.raltarel.qp.core.event.jms.MessageSender;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.shiro.authc.credential.DefaultPasswordService;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.SubjectThreadState;
import org.apache.shiro.util.ThreadState;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** User administration on the users and users_roles tables. */
public class UserManagerBeanTest {

    private final UserManagerBean manager = new UserManagerBean();
    private final UserJpaDao userDao = new UserJpaDao();
    /**
     * Receives the second argument of every sendObjectMessage call made through the stub, in call
     * order.
     */
    private final List<Object> messages = new ArrayList<>();
    private EntityManager em;
    /**
     * Holds the subject bound by the last as() call, so the next call and tearDown can unbind it.
     */
    private ThreadState threadState;

    @Before
    public void setUp() throws Exception {
        em = CentralJpa.newEntityManager();
        em.getTransaction().begin();
        userDao.setEntityManager(em);
        // The system manager is set into a field of the user DAO by name, since it is not passed
        // through a setter here.
        CentralJpa.inject(userDao, "systemManager", stub(CentralSystemManager.class));
        RoleCacheManagerBean roles = CentralJpa.roleCacheManager(em);
        manager.setUserDao(userDao);
        // The same role cache manager is handed to the manager and used to save Clerk, so
        // saveAccount can resolve that role name.
        manager.setRoleCacheManagerBean(roles);
        manager.setMessageSender(stub(MessageSender.class));
        LanguageJpaDao languages = new LanguageJpaDao();
        languages.setEntityManager(em);
        manager.setLanguageDao(languages);
        LanguageJpa english = new LanguageJpa();
        english.setLocaleCode("en");
        // Every account built by account() has locale "en", so this language row must exist before
        // any account is saved.
        em.persist(english);
        RoleJpa clerk = new RoleJpa();
        clerk.setName("Clerk");
        roles.saveRole(clerk);
        // superadmin is bound before its own account is saved, so that save and every later call
        // in a test runs as superadmin until as() is called again.
        as("superadmin");
        manager.saveAccount(account("superadmin"));
    }

    @After
    public void tearDown() {
        // Unbinding the subject keeps the next test on the same thread from starting as the last
        // user.
        threadState.clear();
        em.getTransaction().rollback();
        em.close();
    }

    @Test
    public void anAccountIsStoredWithItsRolesAndReadBack() throws Exception {
        manager.saveAccount(account("anna", "Clerk"));

        assertEquals(Collections.singleton("Clerk"), manager.getAccount("anna").getRoles());
        // Counts join rows in users_roles, so the role is checked in the table and not only
        // through getAccount.
        assertEquals(1, rolesOf("anna"));
    }

    @Test
    public void anAccountWithAnUnknownRoleIsRefusedAndNotStored() throws Exception {
        try {
            // Clerk is the only stored role, so NoSuchRole cannot be resolved and E1097 is
            // expected.
            manager.saveAccount(account("anna", "NoSuchRole"));
            fail("an unknown role must be refused");
        } catch (QException e) {
            assertEquals(QExceptionCode.E1097, e.getQExceptionCode());
        }
        // The refused account must not be left half-stored inside the open transaction.
        assertNull(userDao.getUser("anna"));
    }

    @Test
    public void onlyTheUserKnowingTheOldPasswordOrAPermittedAdministratorChangesIt() throws Exception {
        manager.saveAccount(account("anna", "Clerk"));
        manager.saveAccount(account("bob", "Clerk"));
        // With superadmin bound, a null old password is expected to be enough to set anna's first
        // password.
        manager.updatePassword("anna", null, "first-secret");

        as("anna");
        // anna herself must still give the right old password: "wrong" is expected to fail with
        // E5012.
        assertRefused(QExceptionCode.E5012, "anna", "wrong", "second-secret");
        manager.updatePassword("anna", "first-secret", "second-secret");
        // The stored value is checked with DefaultPasswordService.passwordsMatch, so the column
        // holds a hash the service accepts, not the plain text.
        assertTrue(new DefaultPasswordService().passwordsMatch("second-secret", userDao.getUser("anna").getPassword()));

        as("bob");
        // bob is neither anna nor bound as superadmin, so a null old password must be refused with
        // E1096, and an unknown user with E1104.
        assertRefused(QExceptionCode.E1096, "anna", null, "taken-over");
        assertRefused(QExceptionCode.E1104, "nobody", null, "x");
        // After both refusals anna's hash must still match the password she set herself.
        assertTrue(new DefaultPasswordService().passwordsMatch("second-secret", userDao.getUser("anna").getPassword()));
    }

    @Test
    public void aUserReadForEditingCarriesNoPasswordHash() throws Exception {
        manager.updatePassword("superadmin", null, "first-secret");

        // The password is set first, so a null here comes from the read for editing and not from a
        // missing password.
        assertNull(manager.getUser("superadmin").getPassword());
    }

    @Test
    public void deletingAUserDropsItsRolesAndTellsListenersButNoAdministratorDeletesHimself() throws Exception {
        manager.saveAccount(account("anna", "Clerk"));
        manager.deleteUser("anna");

        assertNull(userDao.getUser("anna"));
        assertEquals(0, rolesOf("anna"));
        // The first recorded message is expected to be the deletion event, read from the object
        // handed to sendObjectMessage.
        assertEquals("USER_DEL", ((QPEvent) messages.get(0)).getEventName());
        try {
            // superadmin is still the bound subject here, so this is a deletion of oneself and
            // must fail with E1110.
            manager.deleteUser("superadmin");
            fail("an administrator must not delete himself");
        } catch (QException e) {
            assertEquals(QExceptionCode.E1110, e.getQExceptionCode());
        }
    }

    /**
     * Fails the test if the change succeeds, and otherwise expects exactly the given code.
     */
    private void assertRefused(QExceptionCode code, String user, String oldPassword, String newPassword) {
        try {
            manager.updatePassword(user, oldPassword, newPassword);
            fail("the change must be refused with " + code);
        } catch (QException e) {
            assertEquals(code, e.getQExceptionCode());
        }
    }

    /**
     * Native SQL joins users_roles to users by id and counts the role rows for one username; the
     * count comes back as a Number and is narrowed to int.
     */
    private int rolesOf(String username) {
        return ((Number) em.createNativeQuery("SELECT COUNT(*) FROM users_roles ur JOIN users u ON u.id = ur.user_id"
                + " WHERE u.username = ?1").setParameter(1, username).getSingleResult()).intValue();
    }

    /**
     * The first name repeats the username. Passing no roles gives an empty role set, which is how
     * superadmin is saved in setUp.
     */
    private static Account account(String username, String... roles) {
        Account account = new Account();
        account.setUserName(username);
        account.setFirstName(username);
        account.setLastName("Tester");
        account.setLocale("en");
        account.setRoles(new java.util.HashSet<>(java.util.Arrays.asList(roles)));
        return account;
    }

    /**
     * Any previously bound subject is cleared first, so only one subject is ever bound to the
     * thread. Each subject is built on a new DefaultSecurityManager, authenticated, with the
     * username as its only principal in realm "qpRealm".
     */
    private void as(String username) {
        if (threadState != null) {
            threadState.clear();
        }
        Subject subject = new Subject.Builder(new DefaultSecurityManager())
                .principals(new SimplePrincipalCollection(username, "qpRealm")).authenticated(true).buildSubject();
        threadState = new SubjectThreadState(subject);
        threadState.bind();
    }

    private <T> T stub(Class<T> type) {
        // Throwing on any other method makes an unexpected call to either collaborator fail the
        // test at once.
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
            switch (m.getName()) {
            case "getSystemParameterValueForDefaultAgentProfile":
                // The pattern .{6,} matches any string of six or more characters.
                return ".{6,}";
            case "sendObjectMessage":
                messages.add(a[1]);
                return null;
            default:
                throw new UnsupportedOperationException(m.getName());
            }
        }));
    }
}
