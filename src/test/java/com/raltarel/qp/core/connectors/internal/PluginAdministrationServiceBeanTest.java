/*
 * Tests that creating and updating a plugin keeps its rule condition template in step with the
 * plugin's description and type. The ConfigurationTimestampManager is a dynamic proxy that returns
 * null from every method. Everything else is wired to one entity manager whose transaction is
 * rolled back after each test. Each test creates a plugin, flushes and clears, then updates it by
 * name and flushes and clears again. Last, it looks the template up by implementation text and
 * description.
 */
package com.raltarel.qp.core.connectors.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.raltarel.qp.api.domain.RuleType;
import com.raltarel.qp.api.plugin.PluginDTO;
import com.raltarel.qp.api.plugin.PluginImplementationType;
import com.raltarel.qp.api.plugin.PluginType;
import com.raltarel.qp.core.agent.ConfigurationTimestampManager;
import com.raltarel.qp.core.domain.CentralJpa;
import com.raltarel.qp.core.domain.cfm.CallingRuleJpaDao;
import com.raltarel.qp.core.domain.cfm.RuleActionTemplateJpaDao;
import com.raltarel.qp.core.domain.cfm.RuleConditionTemplateJpa;
import com.raltarel.qp.core.domain.cfm.RuleConditionTemplateJpaDao;
import com.raltarel.qp.core.domain.cfm.SegmentationRuleJpaDao;
import com.raltarel.qp.core.plugins.PluginManagerBean;
import com.raltarel.qp.core.plugins.domain.PluginJpaDao;
import com.raltarel.qp.testsupport.CentralBeans;
import com.raltarel.qp.testsupport.JaxRsResponses;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Plugins (/plugins) with the rule templates made for them. */
public class PluginAdministrationServiceBeanTest {

    private final PluginAdministrationServiceBean plugins = new PluginAdministrationServiceBean();
    /**
     * Kept as a field so tests can query templates directly; it is also wired, so the plugin bean
     * writes through this same DAO.
     */
    private final RuleConditionTemplateJpaDao conditionTemplates = new RuleConditionTemplateJpaDao();
    private EntityManager em;

    @Before
    public void setUp() throws Exception {
        JaxRsResponses.install();
        em = CentralJpa.newEntityManager();
        em.getTransaction().begin();
        // Every call on this proxy returns null; a method with a primitive return type would throw
        // NullPointerException instead.
        ConfigurationTimestampManager timestamps = (ConfigurationTimestampManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ConfigurationTimestampManager.class }, (p, m, a) -> null);
        CentralBeans.wire(em, plugins, new PluginManagerBean(), new PluginJpaDao(), conditionTemplates, new RuleActionTemplateJpaDao(),
                new CallingRuleJpaDao(), new SegmentationRuleJpaDao(), timestamps);
    }

    @After
    public void tearDown() {
        em.getTransaction().rollback();
        em.close();
        JaxRsResponses.uninstall();
    }

    @Test
    public void aSegmentationRulePluginWithANewDescriptionMovesItsTemplate() throws Exception {
        // The template made here is found by implementation "return true;" and description "Old
        // description".
        plugins.createPlugin(plugin(PluginType.SEGMENTATION_RULE, "Old description"));
        // Flush and clear so the update loads the stored plugin rather than the cached instance.
        em.flush();
        em.clear();

        // The plugin is addressed by the name from the path; the response entity is the updated
        // PluginDTO.
        PluginDTO updated = (PluginDTO) plugins.updatePlugin("vipCustomer", plugin(PluginType.SEGMENTATION_RULE, "New description")).getEntity();
        assertEquals("New description", updated.getParameters().get("description"));
        em.flush();
        em.clear();

        // The old description no longer finds a template and the new one finds a segmentation rule
        // template, so the template was moved, not copied.
        assertNull(conditionTemplates.findByConditionClassAndDescription("return true;", "Old description"));
        RuleConditionTemplateJpa template = conditionTemplates.findByConditionClassAndDescription("return true;", "New description");
        assertEquals(RuleType.SEGMENTATION_RULE, template.getRuleType());
    }

    @Test
    public void aRuleConditionPluginKeepsItsTemplateForCallingRules() throws Exception {
        plugins.createPlugin(plugin(PluginType.RULE_CONDITION, "VIP first"));
        em.flush();
        em.clear();

        // The description is unchanged, so the template must stay where it is.
        plugins.updatePlugin("vipCustomer", plugin(PluginType.RULE_CONDITION, "VIP first"));
        em.flush();
        em.clear();

        RuleConditionTemplateJpa template = conditionTemplates.findByConditionClassAndDescription("return true;", "VIP first");
        // A RULE_CONDITION plugin's template is of calling rule type.
        assertEquals(RuleType.CALLING_RULE, template.getRuleType());
    }

    /**
     * Only type and description vary; name and implementation are fixed, so both tests query
     * templates by "return true;".
     */
    private PluginDTO plugin(PluginType type, String description) {
        PluginDTO plugin = new PluginDTO();
        plugin.setName("vipCustomer");
        plugin.setPluginType(type);
        plugin.setImplementationType(PluginImplementationType.CLASS);
        plugin.setImplementation("return true;");
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("description", description);
        plugin.setParameters(parameters);
        return plugin;
    }
}
