/*
 * Runs a real agent context against an embedded HornetQ server standing in for the stat server,
 * and checks that an ended visit and a device event reach its two queues. Setup picks a free port
 * and publishes it as a system property. It starts the server with a network acceptor on that port
 * and an in-VM acceptor for the test's own client, then builds the agent and turns stat upload on
 * through parameter events, clearing the agent's cached flag first. The test drives a visit from
 * ticket to end, adds a device message, and consumes both stat queues as the cluster user.
 * Teardown leaves upload off and unread for later tests before stopping the server.
 */
package com.raltarel.qp.jiql.core.stat.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.raltarel.qp.api.connectors.rest.EntryPointService;
import com.raltarel.qp.api.connectors.rest.ServicePointService;
import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.jiql.core.SystemManagerBean;
import com.raltarel.qp.jiql.core.cm.ConfigurationManager;
import com.raltarel.qp.jiql.core.connectors.EntryPointJiqlServiceBeanTest;
import com.raltarel.qp.jiql.core.connectors.EventQueueService;
import com.raltarel.qp.testsupport.AgentContext;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.hornetq.api.core.TransportConfiguration;
import org.hornetq.api.core.client.ClientConsumer;
import org.hornetq.api.core.client.ClientMessage;
import org.hornetq.api.core.client.ClientSession;
import org.hornetq.api.core.client.HornetQClient;
import org.hornetq.api.core.client.ServerLocator;
import org.hornetq.core.config.Configuration;
import org.hornetq.core.config.CoreQueueConfiguration;
import org.hornetq.core.config.impl.ConfigurationImpl;
import org.hornetq.core.remoting.impl.invm.InVMAcceptorFactory;
import org.hornetq.core.remoting.impl.invm.InVMConnectorFactory;
import org.hornetq.core.remoting.impl.netty.NettyAcceptorFactory;
import org.hornetq.core.server.HornetQServer;
import org.hornetq.core.server.HornetQServers;
import org.hornetq.spi.core.security.HornetQSecurityManagerImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * Statistics forwarding: the agent's events reach the stat server's queues through the bridges of
 * qp_home/conf/agent/hornetq-configuration.xml. The stat server's messaging stands here as an embedded HornetQ server
 * set up as host/apps/stat.cli sets up the host's: the stat queues as core queues jms.queue.*, an acceptor on the port of
 * remote-connector, and the cluster user qp-stat-bridge as the only one let in.
 */
public class AgentStatEventManagerBeanTest {

    private static final String CLUSTER_USER = "qp-stat-bridge";

    /**
     * The in-VM acceptor and the client connector below share server-id "2"; that is how the
     * test's client reaches this server without the network, while the agent uses the port.
     */
    private static final Map<String, Object> STAT_IN_VM = Collections.<String, Object>singletonMap("server-id", "2");

    private HornetQServer stat;

    private ApplicationContext agent;

    @Before
    public void statServerAndAgent() throws Exception {
        int port;
        // Port 0 makes the OS pick a free port; the socket is closed at once so the stat acceptor
        // can bind the same number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("hornetq.remoting.netty.port", String.valueOf(port));
        // Both properties are set before the agent context is built; the stat server's journal is
        // under target/stat-server, apart from target/agent-stat.
        System.setProperty("jboss.server.data.dir", new File("target/agent-stat").getAbsolutePath());
        Map<String, Object> acceptor = new HashMap<>();
        acceptor.put("host", "127.0.0.1");
        acceptor.put("port", port);
        Configuration config = new ConfigurationImpl();
        config.setJMXManagementEnabled(false);
        config.setJournalDirectory(new File("target/stat-server").getAbsolutePath());
        // The same string serves as cluster user and password; the test's session below signs in
        // with both.
        config.setClusterUser(CLUSTER_USER);
        config.setClusterPassword(CLUSTER_USER);
        config.getAcceptorConfigurations().add(new TransportConfiguration(NettyAcceptorFactory.class.getName(), acceptor));
        config.getAcceptorConfigurations().add(new TransportConfiguration(InVMAcceptorFactory.class.getName(), STAT_IN_VM));
        // Each core queue has the same address and name, no filter, and durable set, so a message
        // sent to the address lands in the queue the test reads.
        config.setQueueConfigurations(Arrays.asList(new CoreQueueConfiguration("jms.queue.statVisitEventQueue", "jms.queue.statVisitEventQueue", null, true),
                new CoreQueueConfiguration("jms.queue.statDeviceEventQueue", "jms.queue.statDeviceEventQueue", null, true)));
        stat = HornetQServers.newHornetQServer(config, null, new HornetQSecurityManagerImpl(), false);
        stat.start();

        agent = AgentContext.reset();
        // the agent reads stat.upload.enabled once a run: the agent tests before this one read it as off
        statEnabledAsRead(null);
        // With the cached value cleared, these updates decide what the agent reads next: upload
        // on, to the given host.
        parameter("stat.upload.enabled", "true");
        parameter("stat.upload.address.host", "http://127.0.0.1:8080");
    }

    @After
    public void stop() throws Exception {
        // off for the tests after this one, with the agent's message server stopped
        statEnabledAsRead(false);
        parameter("stat.upload.enabled", "false");
        // Cleared again after the off update, so the next test's agent reads the now-false
        // parameter afresh.
        statEnabledAsRead(null);
        // The stat server stops last, after the agent has been turned off.
        stat.stop();
    }

    @Test
    public void endedVisitAndDeviceEventArriveOnTheStatServersQueues() throws Exception {
        // Takes a ticket for service 12; the loop below waits for the ended visit by its ticket
        // B100.
        EntryPointJiqlServiceBeanTest.ticket(agent.getBean("entryPointService", EntryPointService.class), 12);
        // Sign-in, user session, work profile 31 and the session on service point 1 come before
        // nextVisit, which calls the ticket just taken; endVisit then ends it by the returned id.
        AgentContext.login("anna", "secret");
        ServicePointService servicePoint = agent.getBean("servicePointService", ServicePointService.class);
        servicePoint.startUserSession(AgentContext.BRANCH, "anna");
        servicePoint.setWorkProfile(AgentContext.BRANCH, "anna", 31);
        servicePoint.startUserServicePointSession(AgentContext.BRANCH, 1, "anna");
        servicePoint.endVisit(AgentContext.BRANCH, servicePoint.nextVisit(AgentContext.BRANCH, 1).getVisit().getId());
        EventQueueService eventQueue = agent.getBean("eventQueueService", EventQueueService.class);
        // One message for the agent's device queue; it must come out on the stat device queue with
        // payload "testMessage".
        eventQueue.addMessage("agentDeviceEventQueue");

        ServerLocator locator = HornetQClient.createServerLocatorWithoutHA(new TransportConfiguration(InVMConnectorFactory.class.getName(), STAT_IN_VM));
        // The arguments are: not XA, auto-commit sends and acks, no pre-acknowledge, ack batch
        // size 1; the server is reached in-VM as the cluster user.
        ClientSession session = locator.createSessionFactory().createSession(CLUSTER_USER, CLUSTER_USER, false, true, true, false, 1);
        try {
            // Consumers receive nothing until the session is started.
            session.start();
            ClientConsumer visits = session.createConsumer("jms.queue.statVisitEventQueue");
            ClientMessage visit;
            // the agent sends a message for each change of its branch; the one of the ended visit holds its events
            do {
                // Waits up to 20 s; null means nothing arrived in time, and the test fails there.
                visit = visits.receive(20000);
                assertNotNull("the ended visit did not arrive", visit);
                assertEquals("journeyEvent", visit.getStringProperty("eventType"));
            } while (!visit.getStringProperty("payload").contains("\"ticket\":\"B100\""));
            ClientMessage device = session.createConsumer("jms.queue.statDeviceEventQueue").receive(20000);
            assertNotNull("the device event did not arrive", device);
            assertEquals("testMessage", device.getStringProperty("payload"));
        } finally {
            session.close();
            locator.close();
        }
        // The agent's own device queue counts exactly one message added, the one sent above.
        assertEquals("1", eventQueue.statusQueue("agentDeviceEventQueue").get("TotalMessagesAdded"));
    }

    /**
     * Sends a configuration update event for one parameter through the agent's
     * ConfigurationManager.
     */
    private void parameter(String id, String value) throws Exception {
        QPEvent parameter = new QPEvent("EVT_PARAMETER_UPDATE", EventType.SYS_CONFIG);
        parameter.setParameter("parameterId", id);
        parameter.setParameter("parameterValue", value);
        agent.getBean(ConfigurationManager.class).handleEvent(parameter);
    }

    /**
     * Sets the private static statIsEnabled of SystemManagerBean by reflection; the null target
     * works because the field is static, and null means not yet read.
     */
    private static void statEnabledAsRead(Boolean enabled) throws Exception {
        Field read = SystemManagerBean.class.getDeclaredField("statIsEnabled");
        read.setAccessible(true);
        read.set(null, enabled);
    }
}
