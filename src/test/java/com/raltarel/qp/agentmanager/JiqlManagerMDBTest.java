/*
 * Runs JiqlManagerMDB.onMessage against a real entity manager, wired with real beans and DAOs plus
 * proxies in place of the system manager and the websocket server. Each test persists agents, and
 * in the first test a profile too, inside a transaction that the finally block rolls back, so
 * nothing persisted outlives the test. The proxies record every sendEvent call in pushedTo and
 * pushedIds, and the assertions read both after delivery.
 */
package com.raltarel.qp.agentmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.domain.CentralJpa;
import com.raltarel.qp.core.domain.agent.QueueAgentJpa;
import com.raltarel.qp.core.domain.agent.QueueAgentJpaDao;
import com.raltarel.qp.core.domain.agent.QueueAgentProfileJpa;
import com.raltarel.qp.core.domain.jms.JMSInternalJpaDao;
import com.raltarel.qp.core.domain.param.SystemParameterJpa;
import com.raltarel.qp.core.websocket.server.WebSocketServer;
import com.raltarel.qp.testsupport.CentralBeans;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.ObjectMessage;
import javax.persistence.EntityManager;

import org.junit.Test;

/** The internal topic's listener pushes a changed system parameter to the connected agents whose configuration uses it. */
public class JiqlManagerMDBTest {

    /**
     * Agent ids in call order, with duplicates kept; pushedIds keeps only the last parameterId
     * sent to each agent.
     */
    private final List<String> pushedTo = new ArrayList<>();
    private final Map<String, Object> pushedIds = new HashMap<>();
    /**
     * Set only by the first test; the stub compares against its id when answering
     * getSystemParameter.
     */
    private QueueAgentProfileJpa liveProfile;

    @Test
    public void aDefaultParameterGoesToTheAgentsThatDoNotOverrideItInTheirLiveProfile() throws Exception {
        EntityManager em = CentralJpa.newEntityManager();
        em.getTransaction().begin();
        try {
            liveProfile = new QueueAgentProfileJpa();
            liveProfile.setName("Evening");
        liveProfile.setFolderName("evening");
            em.persist(liveProfile);
            agent(em, "agent-default", null);
            // The stub reports this agent's current profile as having its own value of the
            // parameter, so the default change must not reach this agent.
            agent(em, "agent-evening", liveProfile);
            // as the system parameter administration sends a change of the default configuration
            QPEvent change = new QPEvent("EVT_PARAMETER_UPDATE", EventType.SYS_CONFIG);
            change.setParameter("parameterId", "general.connector.date.time.format");
            change.setParameter("parameterValue", "HH:mm");
            change.setParameter("agentProfileId", 0);
            change.setParameter("central", false);

            deliver(em, change);

            // The list itself is the failure message, so a failing run shows which agents received
            // the change.
            assertTrue(pushedTo.toString(), pushedTo.contains("agent-default") && !pushedTo.contains("agent-evening"));
        } finally {
            em.getTransaction().rollback();
            em.close();
        }
    }

    @Test
    public void anOldAgentListedFirstLeavesTheParameterIdOfTheNewerAgentsAlone() throws Exception {
        EntityManager em = CentralJpa.newEntityManager();
        em.getTransaction().begin();
        try {
            // The entity is still managed by em, so the lowered version is tracked within the open
            // transaction.
            agent(em, "agent-a-old", null).setJiqlVersion("2.2.4");
            // The ids are chosen so that the old agent sorts before the new one.
            agent(em, "agent-b-new", null);
            QPEvent change = new QPEvent("EVT_PARAMETER_UPDATE", EventType.SYS_CONFIG);
            change.setParameter("parameterId", "general.connector.date.time.format");
            change.setParameter("agentProfileId", 0);
            change.setParameter("central", false);

            deliver(em, change);

            // The old agent receives the id without its "general." prefix, while the newer agent,
            // handled for the same event, still receives the full id.
            assertEquals("connector.date.time.format", pushedIds.get("agent-a-old"));
            assertEquals("general.connector.date.time.format", pushedIds.get("agent-b-new"));
        } finally {
            em.getTransaction().rollback();
            em.close();
        }
    }

    private static QueueAgentJpa agent(EntityManager em, String id, QueueAgentProfileJpa profile) {
        QueueAgentJpa agent = new QueueAgentJpa();
        agent.setId(id);
        agent.setJiqlVersion("7.0.1");
        agent.setCurrentProfile(profile);
        em.persist(agent);
        return agent;
    }

    /** Hands the change to the listener as the internal topic does. */
    private void deliver(EntityManager em, QPEvent change) throws Exception {
        JiqlManagerMDB mdb = new JiqlManagerMDB();
        // Both proxies come from the same stub method and share its recording, so it does not
        // matter which one receives sendEvent or getSystemParameter.
        CentralBeans.wire(em, mdb, new JiqlManagerBean(), new QueueAgentJpaDao(), new JMSInternalJpaDao(),
                stub(CentralSystemManager.class), stub(WebSocketServer.class));
        // Every method of this message proxy returns the change event, so getObject hands it to
        // the listener; a method with another return type would fail with ClassCastException.
        mdb.onMessage((ObjectMessage) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ObjectMessage.class },
                (p, m, a) -> change));
    }

    /** The agents' websocket connections, and the parameters: the live profile sets its own value. */
    private <T> T stub(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
            if ("sendEvent".equals(m.getName())) {
                pushedTo.add((String) a[0]);
                pushedIds.put((String) a[0], ((Event) a[1]).getParameter("parameterId"));
            }
            // Returns a parameter only when asked with the live profile's id; every other call,
            // including sendEvent, returns null.
            return "getSystemParameter".equals(m.getName()) && liveProfile.getId().equals(a[0]) ? new SystemParameterJpa() : null;
        }));
    }
}
