/*
 * Drives a branch stat event from BranchGroupManagerBean through a stubbed MessageSender into
 * StatManagerMDB.onMessage, then checks the stat_data row that is persisted. The stub captures the
 * event payload into sent, and a hand-built ObjectMessage hands that payload back to the listener.
 * All beans share one EntityManager whose transaction is rolled back at the end, so the stored row
 * never outlives the test.
 */
package com.raltarel.qp.core.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raltarel.qp.cfm.manager.BranchGroupManagerBean;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.domain.CentralJpa;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.stat.StatDataJpa;
import com.raltarel.qp.core.domain.stat.StatDataJpaDao;
import com.raltarel.qp.core.event.jms.MessageSender;
import com.raltarel.qp.testsupport.CentralBeans;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.List;

import javax.jms.ObjectMessage;
import javax.persistence.EntityManager;

import org.junit.Test;

/** The stat queue's listener stores central's branch events in stat_data, from where they are sent to the stat server. */
public class StatManagerMDBTest {

    /**
     * Filled by the stubbed sendInternalStatEventMessage; it must be set before onMessage reads it
     * through the proxy message.
     */
    private Serializable sent;

    @Test
    public void aBranchEventOnTheStatQueueIsStoredAsAStatMessage() throws Exception {
        EntityManager em = CentralJpa.newEntityManager();
        em.getTransaction().begin();
        try {
            StatManagerMDB mdb = new StatManagerMDB();
            BranchGroupManagerBean branchGroups = new BranchGroupManagerBean();
            // Every bean is wired to the shared EntityManager. The CentralSystemManager stub
            // answers the upload flag, and the MessageSender stub captures the event.
            CentralBeans.wire(em, mdb, branchGroups, new CentralStatManagerBean(), new StatDataJpaDao(), stub(CentralSystemManager.class),
                    stub(MessageSender.class));
            BranchJpa branch = new BranchJpa();
            branch.setId(7);
            branch.setName("Harbour");
            // The second argument is false here, and the stored row is still expected to be
            // flagged for resend.
            branchGroups.sendBranchStatMessage(branch, false);

            // Every method of this ObjectMessage proxy returns sent, so the listener's read of the
            // object yields exactly the captured payload.
            mdb.onMessage((ObjectMessage) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ObjectMessage.class },
                    (p, m, a) -> sent));

            List<StatDataJpa> stored = em.createQuery("SELECT s FROM StatDataJpa s", StatDataJpa.class).getResultList();
            assertEquals(1, stored.size());
            // The JSON must hold id 7 directly followed by the name Harbour; on failure the
            // assertion message shows the actual JSON.
            assertTrue(stored.get(0).getJSONString(), stored.get(0).getJSONString().matches(".*\"id\":7,\"name\":\"Harbour\".*"));
            assertTrue(stored.get(0).getResend());
        } finally {
            // The rollback sits in finally so the in-memory central database is left empty even
            // when an assertion fails.
            em.getTransaction().rollback();
            em.close();
        }
    }

    /** The stat queue (the message is kept) and the system parameters: statistics upload enabled. */
    private <T> T stub(Class<T> type) {
        // One invocation handler serves both stubbed interfaces. It records the first argument of
        // sendInternalStatEventMessage and answers every call through the return rule below.
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
            if ("sendInternalStatEventMessage".equals(m.getName())) {
                sent = (Serializable) a[0];
            }
            // Only a lookup of stat.upload.enabled answers "true"; any other parameter name or
            // method yields null.
            return "getSystemParameterValueForDefaultAgentProfile".equals(m.getName()) && "stat.upload.enabled".equals(a[0]) ? "true" : null;
        }));
    }
}
