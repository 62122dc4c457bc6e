/*
 * Checks the DAO's exists query with SystemParameterDefinitionJpaDao on the shared central
 * database, inside a transaction rolled back after the test. One definition is persisted. Then
 * exists is asked with a map of property name to value, first with the stored id and then with
 * another.
 */
package com.raltarel.qp.core.domain;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa;
import com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpaDao;

import java.util.TreeMap;

import javax.persistence.EntityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The central DAOs' shared queries, on the in-memory central database. */
public class JpaDaoTest {

    private final SystemParameterDefinitionJpaDao dao = new SystemParameterDefinitionJpaDao();
    private EntityManager em;

    @Before
    public void setUp() throws Exception {
        em = CentralJpa.newEntityManager();
        em.getTransaction().begin();
        // The DAO shares the test's entity manager, so its query runs in the same transaction as
        // the persist below.
        dao.setEntityManager(em);
    }

    @After
    public void tearDown() {
        em.getTransaction().rollback();
        em.close();
    }

    @Test
    public void existsTellsWhetherARowMatchesTheParameters() throws Exception {
        SystemParameterDefinitionJpa definition = new SystemParameterDefinitionJpa();
        definition.setId("media.agent.maxDownloadSizeBytes");
        definition.setDefaultValue("0");
        definition.setType(SystemParameterDefinitionJpa.ValueType.INTEGER);
        em.persist(definition);

        // The key "id" names the property; the second put replaces its value, so the second call
        // asks for an id that was never stored.
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put("id", "media.agent.maxDownloadSizeBytes");
        assertTrue(dao.exists(parameters));
        parameters.put("id", "media.agent.other");
        assertFalse(dao.exists(parameters));
    }
}
