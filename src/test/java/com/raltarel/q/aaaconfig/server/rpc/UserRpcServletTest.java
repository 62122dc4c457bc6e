/*
 * Exercises UserRpcServlet in two ways. One test runs a real UserManagerBean on JPA DAOs inside a
 * rolled-back transaction, with a Shiro subject named superadmin bound to the thread. The others
 * replace the servlet's userManager with a proxy that throws a chosen QException on any call.
 * assertRefused runs a call, checks the QGwtException's message key and error code, and returns
 * the exception so its parameters can be checked too. Together the tests show how each manager
 * error code maps to a screen key, with unmapped codes falling back to some.error.key.
 */
package com.raltarel.q.aaaconfig.server.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.raltarel.q.aaaconfig.shared.domain.UserUI;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.aaa.UserManager;
import com.raltarel.qp.core.aaa.UserManagerBean;
import com.raltarel.qp.core.aaa.dto.Account;
import com.raltarel.qp.core.domain.CentralJpa;
import com.raltarel.qp.core.domain.aaa.LanguageJpa;
import com.raltarel.qp.core.domain.aaa.RoleCacheManagerBean;
import com.raltarel.qp.core.domain.aaa.RoleCacheSingleton;
import com.raltarel.qp.core.domain.aaa.RoleJpaDao;
import com.raltarel.qp.core.domain.aaa.UserJpaDao;
import com.raltarel.qp.core.domain.lang.LanguageJpaDao;
import com.raltarel.qp.core.event.jms.MessageSender;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;

import javax.persistence.EntityManager;

import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.SubjectThreadState;
import org.apache.shiro.util.ThreadState;
import org.junit.Test;

/** The user screen's calls: the manager's refusals reach the client as message keys. */
public class UserRpcServletTest {

    /**
     * JUnit 4 creates a new test instance per test method, so managerThrows swapping this
     * servlet's userManager does not leak into other tests.
     */
    private final UserRpcServlet servlet = new UserRpcServlet();

    @Test
    public void aUserIsDeletedThroughTheManagerButTheAdministratorNotHimself() throws Exception {
        EntityManager em = CentralJpa.newEntityManager();
        em.getTransaction().begin();
        // An authenticated subject for superadmin, built on a default security manager, which lets
        // the manager tell that superadmin is deleting his own account.
        Subject subject = new Subject.Builder(new DefaultSecurityManager())
                .principals(new SimplePrincipalCollection("superadmin", "qpRealm")).authenticated(true).buildSubject();
        ThreadState state = new SubjectThreadState(subject);
        // Bound before any manager call and cleared in finally, so the subject does not stay on
        // this thread for later tests.
        state.bind();
        try {
            UserJpaDao users = new UserJpaDao();
            users.setEntityManager(em);
            // UserJpaDao gets the stub system manager, whose only non-null answer is the default
            // agent profile pattern.
            CentralJpa.inject(users, "systemManager", stub(CentralSystemManager.class));
            RoleJpaDao roleDao = new RoleJpaDao();
            roleDao.setEntityManager(em);
            // Cache and cache manager share one roleDao, so both read roles through the same
            // EntityManager and transaction.
            RoleCacheSingleton cache = new RoleCacheSingleton();
            CentralJpa.inject(cache, "roleDao", roleDao);
            RoleCacheManagerBean roles = new RoleCacheManagerBean();
            CentralJpa.inject(roles, "roleDao", roleDao);
            CentralJpa.inject(roles, "roleCache", cache);
            LanguageJpaDao languages = new LanguageJpaDao();
            languages.setEntityManager(em);
            // An en language row, matching the locale every account() sets.
            LanguageJpa english = new LanguageJpa();
            english.setLocaleCode("en");
            em.persist(english);
            UserManagerBean manager = new UserManagerBean();
            manager.setUserDao(users);
            manager.setRoleCacheManagerBean(roles);
            manager.setMessageSender(stub(MessageSender.class));
            manager.setLanguageDao(languages);
            // superadmin must exist for the self-delete refusal, and anna is the user actually
            // deleted.
            manager.saveAccount(account("superadmin"));
            manager.saveAccount(account("anna"));
            CentralJpa.inject(servlet, "userManager", manager);

            servlet.deleteUser("anna");
            assertNull(users.getUser("anna"));
            // Deleting the bound subject's own account fails with code 1110.
            assertRefused("error.deleteUserFailed.self", 1110, () -> servlet.deleteUser("superadmin"));
        } finally {
            state.clear();
            em.getTransaction().rollback();
            em.close();
        }
    }

    @Test
    public void aRefusedSaveReachesTheScreenAsTheKeyOfItsCause() throws Exception {
        UserUI user = new UserUI();
        user.setUsername("anna");
        user.setRoles(new ArrayList<>());
        user.setActive(true);
        // No userManager has been injected yet, so the refusal of 12a4 with code 5000 comes from
        // the servlet's own pin check.
        user.setPinCode("12a4");
        assertRefused("user.logincode.not.integer", 5000, () -> servlet.updateUser(user));

        user.setPinCode("1234");
        // From here on, every manager call throws the given QException, so each pair of lines
        // shows one code's mapping to a key.
        managerThrows(new QException(QExceptionCode.E5002, new String[] { "logincode" }));
        assertRefused("user.duplicate.logincode", 5002, () -> servlet.updateUser(user));
        // E5000 with parameters userdata and Phone maps to user.userdata.validation.failure and
        // keeps only Phone as the parameter.
        managerThrows(new QException(QExceptionCode.E5000, new String[] { "userdata", "Phone" }));
        assertEquals(Collections.singletonList("Phone"),
                assertRefused("user.userdata.validation.failure", 5000, () -> servlet.updateUser(user)).getParameters());
        managerThrows(new QException(QExceptionCode.E1112));
        assertRefused("user.save.error.no.branches", 1112, () -> servlet.updateUser(user));
        managerThrows(new QException(QExceptionCode.E1097));
        // An unmapped code falls back to some.error.key but keeps its own code, here 1097.
        assertRefused("some.error.key", 1097, () -> servlet.updateUser(user));
    }

    @Test
    public void aUserTheManagerCannotDeleteOrGiveALoginCodeGetsItsOwnKey() throws Exception {
        managerThrows(new QException(QExceptionCode.E1111));
        assertRefused("error.deleteUserFailed.branch", 1111, () -> servlet.deleteUser("bob"));
        managerThrows(new QException(QExceptionCode.E1104));
        assertRefused("some.error.key", 1104, () -> servlet.deleteUser("bob"));
        // The proxy still throws E1104, yet generatePinCode answers with its own key and the code
        // -1.
        assertRefused("generate.logincode.error", -1, () -> servlet.generatePinCode(7));
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so servlet calls can be passed as
     * lambdas.
     */
    private interface Call {
        void run() throws Exception;
    }

    private static QGwtException assertRefused(String key, int code, Call call) throws Exception {
        try {
            call.run();
            fail(key + " expected");
            // Never reached, because fail throws. The compiler still needs a return on this path.
            return null;
        } catch (QGwtException e) {
            assertEquals(key, e.getMessage());
            assertEquals(code, e.getErrorCode());
            return e;
        }
    }

    /**
     * Replaces userManager with a proxy whose every method throws refusal, whatever the arguments.
     */
    private void managerThrows(QException refusal) throws Exception {
        CentralJpa.inject(servlet, "userManager", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { UserManager.class }, (p, m, a) -> {
                    throw refusal;
                }));
    }

    /**
     * Locale en matches the language row persisted in the first test. Roles are an empty set
     * rather than null.
     */
    private static Account account(String username) {
        Account account = new Account();
        account.setUserName(username);
        account.setFirstName(username);
        account.setLastName("Tester");
        account.setLocale("en");
        account.setRoles(new java.util.HashSet<String>());
        return account;
    }

    /**
     * Generic proxy implementation: every method returns null except
     * getSystemParameterValueForDefaultAgentProfile, which returns the pattern .{6,}. A method
     * with a primitive return type would fail on that null, so only object-returning calls may be
     * made on it.
     */
    private <T> T stub(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type },
                (p, m, a) -> "getSystemParameterValueForDefaultAgentProfile".equals(m.getName()) ? ".{6,}" : null));
    }
}
