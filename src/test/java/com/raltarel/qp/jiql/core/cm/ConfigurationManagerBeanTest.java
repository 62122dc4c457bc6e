/*
 * Publishes branch configurations into the shared agent of AgentContext and reads back what its
 * beans derive from them: the queues a branch gets and the mark types kept per branch. Both tests
 * use the same agent, and the second one ends by shutting down that agent's cache manager.
 */
package com.raltarel.qp.jiql.core.cm;

import static org.junit.Assert.assertEquals;

import com.raltarel.qp.api.connectors.dto.TinyQueue;
import com.raltarel.qp.api.connectors.rest.EntryPointService;
import com.raltarel.qp.jiql.core.cfm.MarkManager;
import com.raltarel.qp.jiql.core.connectors.QueueAgentService;
import com.raltarel.qp.jiql.core.domain.cfm.MarkTypeJpa;
import com.raltarel.qp.testsupport.AgentContext;

import java.util.Set;
import java.util.TreeSet;

import net.sf.ehcache.CacheManager;

import org.junit.Test;
import org.springframework.context.ApplicationContext;

public class ConfigurationManagerBeanTest {

    @Test
    public void publishedBranchConfigurationGivesTheBranchItsQueues() throws Exception {
        ApplicationContext ctx = AgentContext.get();
        assertEquals(1, ctx.getBean(QueueAgentService.class).getBranches().size());
        // The TreeSet sorts the entries, so the expected string does not depend on the order in
        // which the service returns queues.
        Set<String> queues = new TreeSet<>();
        for (TinyQueue queue : ctx.getBean("entryPointService", EntryPointService.class).getQueues(AgentContext.BRANCH)) {
            queues.add(queue.getId() + " " + queue.getName());
        }
        assertEquals("[21 Loans, 22 Cash]", queues.toString());
    }

    @Test
    public void publishingOneBranchKeepsTheMarkTypesOfAnother() throws Exception {
        ApplicationContext ctx = AgentContext.get();
        ConfigurationManager configurationManager = ctx.getBean(ConfigurationManager.class);
        try {
            // The XML is rewritten into branch 6, North, with one mark type, Mood, holding one
            // mark. Publishing the unchanged branch 5 afterwards must leave branch 6's mark types
            // alone.
            configurationManager.saveBranchConfiguration(AgentContext.BRANCH_XML.replace("id='5' name='Main' prefix='M'", "id='6' name='North' prefix='N'")
                    .replace("</serviceGroups>", "</serviceGroups><markTypesV2><markTypeV2 id='1' name='Mood' description=''><marks>"
                            + "<mark origId='1' name='Happy' code='1'/></marks></markTypeV2></markTypesV2>"), 1);
            configurationManager.saveBranchConfiguration(AgentContext.BRANCH_XML, 1);
            Set<String> markTypes = new TreeSet<>();
            for (MarkTypeJpa markType : ctx.getBean(MarkManager.class).getMarkTypes(6)) {
                markTypes.add(markType.getName());
            }
            assertEquals("[Mood]", markTypes.toString());
        } finally {
            // branch 6 stays published here, so the next test gets a fresh agent
            ctx.getBean(CacheManager.class).shutdown();
        }
    }
}
