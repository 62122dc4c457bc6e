/*
 * Builds the agent's Spring context straight from jiql-context.xml, once for the whole class, with
 * its own in-memory H2 database and no branch published, and checks that it starts empty. The
 * system properties, the thread's context class loader and the data source are all set before load
 * and refresh, so they are in place when the beans are created.
 */
package com.raltarel.qp.jiql.core.connectors;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raltarel.qp.exception.QException;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The agent's beans as jiql-context.xml wires them, on an in-memory agent database that Hibernate builds from the entities.
 */
public class QueueAgentServiceBeanTest {

    private static GenericXmlApplicationContext ctx;

    @BeforeClass
    public static void startAgent() throws Exception {
        System.setProperty("QP_HOME", new File("qp_home").getAbsolutePath() + File.separator);
        System.setProperty("agent.id", "central");
        System.setProperty("AGENT_HOME", new File("target/agent").getAbsolutePath());
        ClassLoader loader = QueueAgentServiceBeanTest.class.getClassLoader();
        // hornetq-configuration.xml is read from the agent's conf folder as a file on the class path
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[]{new File("qp_home/conf/agent/").toURI().toURL()}, loader));
        ctx = new GenericXmlApplicationContext();
        // Bean classes are loaded from the test's own class loader, not from the wrapper set on
        // the thread.
        ctx.setClassLoader(loader);
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open; the
        // alias lets beans refer to it by either name.
        ctx.getBeanFactory().registerSingleton("dataSource", new DriverManagerDataSource("jdbc:h2:mem:qp_agent;DB_CLOSE_DELAY=-1", "sa", "sa"));
        ctx.getBeanFactory().registerAlias("dataSource", "agentDataSource");
        ctx.load("classpath:jiql-context.xml");
        ctx.refresh();
    }

    @AfterClass
    public static void stopAgent() {
        ctx.close();
    }

    @Test
    public void anEmptyAgentListsNoBranches() throws QException {
        assertTrue(ctx.getBean(QueueAgentService.class).getBranches().isEmpty());
    }

    @Test
    public void aBranchWithoutConfigurationHasNone() throws QException {
        // Branch 9 was never configured.
        assertNull(ctx.getBean(QueueAgentService.class).getConfig(9));
    }
}
