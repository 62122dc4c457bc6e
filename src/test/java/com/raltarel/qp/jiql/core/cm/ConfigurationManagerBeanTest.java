package com.raltarel.qp.jiql.core.cm;

import static org.junit.Assert.assertEquals;

import com.raltarel.qp.api.connectors.dto.TinyQueue;
import com.raltarel.qp.api.connectors.rest.EntryPointService;
import com.raltarel.qp.jiql.core.connectors.QueueAgentService;
import com.raltarel.qp.testsupport.AgentContext;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.springframework.context.ApplicationContext;

public class ConfigurationManagerBeanTest {

    @Test
    public void publishedBranchConfigurationGivesTheBranchItsQueues() throws Exception {
        ApplicationContext ctx = AgentContext.get();
        assertEquals(1, ctx.getBean(QueueAgentService.class).getBranches().size());
        Set<String> queues = new TreeSet<>();
        for (TinyQueue queue : ctx.getBean("entryPointService", EntryPointService.class).getQueues(AgentContext.BRANCH)) {
            queues.add(queue.getId() + " " + queue.getName());
        }
        assertEquals("[21 Loans, 22 Cash]", queues.toString());
    }
}
