/*
 * Builds a CentralCommandHandlerRegistryBean by hand and sends it QPCommands, checking that each
 * CommandType reaches its manager. setUp injects the licence chain (LimeSingletonBean into
 * LicenseManagerBean into BranchPublishManagerBean into JiqlManagerBean, then into the registry).
 * It also builds the global-variable chain, whose resolver registers its handler in this same
 * registry. Each test runs inside one EntityManager transaction that tearDown rolls back, so
 * stored variables do not carry over between tests.
 */
package com.raltarel.qp.core.websocket.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.raltarel.qp.agentmanager.JiqlManagerBean;
import com.raltarel.qp.api.command.CommandType;
import com.raltarel.qp.cfm.manager.publish.BranchPublishManagerBean;
import com.raltarel.qp.core.common.QPCommand;
import com.raltarel.qp.core.connectors.managers.VariableCentralCommandManagerBean;
import com.raltarel.qp.core.connectors.managers.VariableCentralManagerResolverSingleton;
import com.raltarel.qp.core.connectors.managers.VariableCentralServiceManagerBean;
import com.raltarel.qp.core.domain.CentralJpa;
import com.raltarel.qp.core.domain.connectors.GlobalVariableJpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.sysadm.lic.LicenseManagerBean;
import com.raltarel.qp.sysadm.lic.singleton.LimeSingletonBean;

import javax.persistence.EntityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Commands from agents are routed by type to the central managers, the licence check included. */
public class CentralCommandHandlerRegistryBeanTest {

    /**
     * The resolver in setUp registers into this same instance, and notifyHandler dispatches on
     * whatever is registered here.
     */
    private final CentralCommandHandlerRegistryBean registry = new CentralCommandHandlerRegistryBean();
    private EntityManager em;

    @Before
    public void setUp() throws Exception {
        // validationTime is static, so it is set on the class for the whole JVM before the licence
        // beans are built.
        LicenseManagerBean.validationTime = 0;
        LicenseManagerBean licenseManager = new LicenseManagerBean();
        CentralJpa.inject(licenseManager, "limeSingleton", new LimeSingletonBean());
        BranchPublishManagerBean publish = new BranchPublishManagerBean();
        CentralJpa.inject(publish, "licenseManager", licenseManager);
        JiqlManagerBean jiql = new JiqlManagerBean();
        CentralJpa.inject(jiql, "branchPublishManager", publish);
        CentralJpa.inject(registry, "jiqlManager", jiql);

        em = CentralJpa.newEntityManager();
        em.getTransaction().begin();
        // The DAO gets the transaction-bound EntityManager directly, so every variable written
        // goes into the rolled-back transaction.
        GlobalVariableJpaDao dao = new GlobalVariableJpaDao();
        dao.setEntityManager(em);
        VariableCentralServiceManagerBean service = new VariableCentralServiceManagerBean();
        CentralJpa.inject(service, "globalVariableDao", dao);
        VariableCentralCommandManagerBean variables = new VariableCentralCommandManagerBean();
        CentralJpa.inject(variables, "variableCentralServiceManager", service);
        VariableCentralManagerResolverSingleton resolver = new VariableCentralManagerResolverSingleton();
        CentralJpa.inject(resolver, "commandHandlerRegistry", registry);
        CentralJpa.inject(resolver, "variableCentralCommandManager", variables);
        // Clears the GLOBAL_VARIABLE type first, so registerResolvers starts with no handler for
        // it.
        registry.unregisterCommandHandler(CommandType.GLOBAL_VARIABLE.name());
        // Must run after both injections above, because it registers the injected variable command
        // manager in the injected registry.
        resolver.registerResolvers();
    }

    @After
    public void tearDown() {
        em.getTransaction().rollback();
        em.close();
    }

    @Test
    public void anAgentAskingForItsBranchWithoutALicenceGetsNoConfiguration() throws Exception {
        // GET_BRANCH of QAGENT_MANAGER is routed to the JiqlManagerBean; with no licence the
        // result is the string "No license", not an exception.
        QPCommand cmd = new QPCommand("GET_BRANCH", CommandType.QAGENT_MANAGER);
        cmd.setParameter("qAgentId", "agent-1");
        cmd.setParameter("branchId", 1);
        assertEquals("No license", registry.notifyHandler(cmd).getResult());
    }

    @Test
    public void globalVariablesAreSetReadAndDeletedThroughTheRegisteredHandler() throws Exception {
        QPCommand set = new QPCommand("SET", CommandType.GLOBAL_VARIABLE);
        // SET takes the variable as a JSON object with name and value, while GET and DELETE take
        // only the name.
        set.setParameter("globalVariable", "{\"name\":\"greeting\",\"value\":\"hello\"}");
        registry.notifyHandler(set);

        QPCommand get = new QPCommand("GET", CommandType.GLOBAL_VARIABLE);
        get.setParameter("globalVariable", "greeting");
        // The GET result is a JSON string whose value field holds the stored text.
        assertEquals("hello", new com.fasterxml.jackson.databind.ObjectMapper()
                .readTree((String) registry.notifyHandler(get).getResult()).get("value").asText());

        QPCommand delete = new QPCommand("DELETE", CommandType.GLOBAL_VARIABLE);
        delete.setParameter("globalVariable", "greeting");
        registry.notifyHandler(delete);
        // After DELETE the same GET command fails with E8002 instead of returning an empty result.
        assertFails(QExceptionCode.E8002, get);
    }

    @Test
    public void unknownCommandsAndUnregisteredTypesAreRejected() throws Exception {
        // An unknown command name fails with E1210 for both the variable handler and the agent
        // manager. A type with no registered handler fails with E3120.
        assertFails(QExceptionCode.E1210, new QPCommand("RENAME", CommandType.GLOBAL_VARIABLE));
        assertFails(QExceptionCode.E1210, new QPCommand("NO_SUCH_COMMAND", CommandType.QAGENT_MANAGER));
        registry.unregisterCommandHandler(CommandType.GLOBAL_VARIABLE.name());
        assertFails(QExceptionCode.E3120, new QPCommand("GET", CommandType.GLOBAL_VARIABLE));
    }

    /**
     * Passes only when notifyHandler throws a QException with exactly this code. A normal return
     * fails the test, and other exception types escape and fail it too.
     */
    private void assertFails(QExceptionCode code, QPCommand cmd) {
        try {
            registry.notifyHandler(cmd);
            fail(cmd.getCommand() + " must fail");
        } catch (QException e) {
            assertEquals(code, e.getQExceptionCode());
        }
    }
}
