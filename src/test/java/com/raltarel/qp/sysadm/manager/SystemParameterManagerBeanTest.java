/*
 * Checks that saving a web socket parameter whose database update fails still leaves the web
 * socket server running. The server stub tracks serverRunning through connect and disconnect. The
 * cache manager stub reads "true" for keys ending ".enabled" and "100" for any other key, and its
 * update always throws E1415. The EJB context returns a do-nothing UserTransaction.
 */
package com.raltarel.qp.sysadm.manager;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raltarel.qp.core.domain.CentralJpa;
import com.raltarel.qp.core.domain.param.SystemParameterCacheManagerBean;
import com.raltarel.qp.core.domain.param.SystemParameterDefinitionDao;
import com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa;
import com.raltarel.qp.core.domain.param.SystemParameterJpa;
import com.raltarel.qp.core.websocket.server.WebSocketServer;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;

import javax.ejb.EJBContext;
import javax.transaction.UserTransaction;

import org.junit.Test;

/** The system parameters that the administration saves, and the agents' web socket server they configure. */
public class SystemParameterManagerBeanTest {

    /**
     * The server is running before the save.
     */
    private boolean serverRunning = true;

    @Test
    public void aWebSocketSettingWhoseSaveFailsLeavesTheServerRunning() throws Exception {
        SystemParameterManagerBean manager = new SystemParameterManagerBean();
        manager.setWebSocketServer(stub(WebSocketServer.class, name -> {
            if ("connect".equals(name)) serverRunning = true;
            if ("disconnect".equals(name)) serverRunning = false;
            // Reports the tracked flag; every other server call returns null.
            return "isWebSocketServerRunning".equals(name) ? serverRunning : null;
        }));
        manager.setSystemParameterDefinitionDao(stub(SystemParameterDefinitionDao.class, name -> new SystemParameterDefinitionJpa()));
        manager.setSystemParameterCacheManagerBean(new SystemParameterCacheManagerBean() {
            @Override
            public SystemParameterJpa getSystemParameter(Integer profileId, String key) {
                // Keys ending ".enabled" read "true", so the server counts as enabled; every other
                // key reads "100", which differs from the new value "50".
                return new SystemParameterJpa(profileId, key.endsWith(".enabled") ? "true" : "100", new SystemParameterDefinitionJpa());
            }

            @Override
            public void update(SystemParameterJpa systemParameter) throws QException {
                // Every update fails, so the save cannot go through.
                throw new QException(QExceptionCode.E1415, new String[] { "database not reachable" });
            }
        });
        UserTransaction tx = stub(UserTransaction.class, name -> null);
        // Every EJBContext method returns tx, whose own methods all do nothing.
        CentralJpa.inject(manager, "context", stub(EJBContext.class, name -> tx));

        try {
            // One web socket setting is saved for profile 0.
            manager.saveParameterValues(new HashMap<>(Collections.singletonMap("ws.central.netty.executor.threads", "50")), 0);
            fail("the failed save must be reported");
        } catch (QException e) {
            // Whether the server was stopped during the save is not checked, only that it is
            // running at the end.
            assertTrue("the web socket server runs again with the unchanged settings", serverRunning);
        }
    }

    /**
     * Receives only the method name; arguments are ignored.
     */
    private interface Answer {
        Object of(String name);
    }

    private <T> T stub(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type },
                (p, m, a) -> answer.of(m.getName())));
    }
}
