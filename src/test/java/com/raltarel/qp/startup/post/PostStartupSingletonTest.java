/*
 * Runs the post-startup singleton against a real entity manager, inside a transaction that is
 * rolled back after each test, with real user, language and role DAOs and a role cache. Every
 * other collaborator is a recording proxy that appends called method names to calls and answers
 * getSystemParameterIntValue with delaySeconds. The tests check that two init calls still create
 * each role and service user only once, that the calendar user's password comes from a system
 * property, and that a 30 second delay schedules a timer instead of connecting.
 */
package com.raltarel.qp.startup.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.domain.CentralJpa;
import com.raltarel.qp.core.domain.aaa.LanguageJpa;
import com.raltarel.qp.core.domain.aaa.RoleCacheManagerBean;
import com.raltarel.qp.core.domain.aaa.RoleCacheSingleton;
import com.raltarel.qp.core.domain.aaa.RoleJpa;
import com.raltarel.qp.core.domain.aaa.RoleJpaDao;
import com.raltarel.qp.core.domain.aaa.UserJpaDao;
import com.raltarel.qp.core.domain.lang.LanguageJpaDao;
import com.raltarel.qp.core.media.MediaDistributor;
import com.raltarel.qp.core.media.MediaManager;
import com.raltarel.qp.core.stat.StatDataSend;
import com.raltarel.qp.core.websocket.server.WebSocketServer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ejb.TimerService;
import javax.persistence.EntityManager;

import org.apache.shiro.authc.credential.DefaultPasswordService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The last startup singleton: default roles, the calendar and notification users, then the agents' WebSocket server. */
public class PostStartupSingletonTest {

    private final PostStartupSingleton startup = new PostStartupSingleton();
    private final List<String> calls = new ArrayList<>();
    private final UserJpaDao userDao = new UserJpaDao();
    private EntityManager em;
    /**
     * Returned for every getSystemParameterIntValue call; it stays 0 unless a test sets it.
     */
    private int delaySeconds;

    @Before
    public void setUp() throws Exception {
        em = CentralJpa.newEntityManager();
        // The transaction stays open for the whole test and is rolled back in tearDown, so the
        // users and roles it creates never reach later tests.
        em.getTransaction().begin();
        LanguageJpa defaultLanguage = new LanguageJpa();
        // One language row is persisted before init runs.
        defaultLanguage.setLocaleCode("xx");
        em.persist(defaultLanguage);
        userDao.setEntityManager(em);
        LanguageJpaDao languageDao = new LanguageJpaDao();
        languageDao.setEntityManager(em);
        RoleJpaDao roleDao = new RoleJpaDao();
        roleDao.setEntityManager(em);
        // The cache and the manager share one role DAO and so work through the same entity
        // manager.
        RoleCacheSingleton roleCache = new RoleCacheSingleton();
        CentralJpa.inject(roleCache, "roleDao", roleDao);
        RoleCacheManagerBean roles = new RoleCacheManagerBean();
        CentralJpa.inject(roles, "roleDao", roleDao);
        CentralJpa.inject(roles, "roleCache", roleCache);

        CentralJpa.inject(startup, "roleCacheManagerBean", roles);
        CentralJpa.inject(startup, "userDao", userDao);
        CentralJpa.inject(startup, "languageDao", languageDao);
        CentralJpa.inject(startup, "centralSystemManager", recorder(CentralSystemManager.class));
        CentralJpa.inject(startup, "mediaManager", recorder(MediaManager.class));
        CentralJpa.inject(startup, "mediaDistributor", recorder(MediaDistributor.class));
        CentralJpa.inject(startup, "statDataSendManagerBean", recorder(StatDataSend.class));
        CentralJpa.inject(startup, "timerService", recorder(TimerService.class));
        // The WebSocket server is passed through its setter rather than injected into a field.
        startup.setWebSocketServer(recorder(WebSocketServer.class));
    }

    @After
    public void tearDown() {
        em.getTransaction().rollback();
        em.close();
    }

    @Test
    public void startupCreatesRolesAndServiceUsersOnceThenStartsTheAgentServer() throws Exception {
        // init is called twice, and the counts below must still show one calendar user and one
        // AppointmentUser role.
        startup.init();
        startup.init();

        assertEquals(Collections.singleton("AppointmentUser"), roleNames("calendar"));
        assertEquals(Collections.singleton("NotificationRestClient"), roleNames("notification"));
        assertEquals(1, count("SELECT COUNT(*) FROM users WHERE username = 'calendar'"));
        assertEquals(1, count("SELECT COUNT(*) FROM sys_roles WHERE name = 'AppointmentUser'"));
        assertTrue(calls.contains("activate"));
        // Checks order in the recorded names: setAllAgentsDisconnected must come before connect.
        assertTrue(calls.indexOf("setAllAgentsDisconnected") < calls.indexOf("connect"));
    }

    @Test
    public void theCalendarUserGetsTheConfiguredPassword() throws Exception {
        // The property is set only around init and cleared in finally, so other tests see no
        // calendar password.
        System.setProperty("central.calendar.password", "first-calendar-password");
        try {
            startup.init();
        } finally {
            System.clearProperty("central.calendar.password");
        }

        // The stored password is a hash, so it is checked through Shiro's password service rather
        // than by equality.
        assertTrue(new DefaultPasswordService().passwordsMatch("first-calendar-password", userDao.getUser("calendar").getPassword()));
    }

    @Test
    public void aConfiguredDelayLeavesTheServerToATimer() throws Exception {
        // The 30 seconds appear as 30000 milliseconds in the timer call, which the recorder logs
        // with its first argument.
        delaySeconds = 30;
        startup.init();

        assertTrue(calls.contains("createSingleActionTimer:30000"));
        // With a delay set, connecting is left to the timer, which this test never fires.
        assertFalse(calls.contains("connect"));
    }

    private java.util.Set<String> roleNames(String username) throws Exception {
        java.util.Set<String> names = new java.util.HashSet<>();
        for (RoleJpa role : userDao.getUser(username).getRoles()) {
            names.add(role.getName());
        }
        return names;
    }

    private int count(String sql) {
        // Native SQL on the same entity manager sees the rows of the still-uncommitted
        // transaction.
        return ((Number) em.createNativeQuery(sql).getSingleResult()).intValue();
    }

    private <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
            switch (m.getName()) {
            // Answers with a new, empty set of application modules.
            case "getApplicationModules":
                return new java.util.HashSet<>();
            case "getSystemParameterIntValue":
                return delaySeconds;
            case "createSingleActionTimer":
                calls.add("createSingleActionTimer:" + a[0]);
                return null;
            default:
                calls.add(m.getName());
                // Methods returning boolean answer false, because null cannot be unboxed to a
                // primitive; every other method gets null.
                return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        }));
    }
}
