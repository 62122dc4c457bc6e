/*
 * Wraps the agent and branch event managers in Spring transactions, so the listener's storage step
 * commits or rolls back as one unit. Setting rollbackFor to Throwable makes checked exceptions
 * roll back as well, whereas Spring's default covers only unchecked ones. The transaction applies
 * only when these methods are called through the Spring proxy, which is how the listener calls
 * them through injection.
 */
package com.raltarel.qp.stat.messages;

import com.raltarel.qp.stat.BranchEventManagerBean;
import com.raltarel.qp.stat.event.BranchEvent;
import com.raltarel.qp.stat.event.agent.AgentEvent;
import com.raltarel.qp.stat.monitoring.agent.StatAgentEventManagerBean;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class StatAgentEventMessageListenerTransaction {

    @Autowired
    private StatAgentEventManagerBean agentEventManagerBean;
    @Autowired
    private BranchEventManagerBean branchEventManagerBean;

    @Transactional(rollbackFor = Throwable.class)
    public void handleAgentEvent(AgentEvent event, String queueDestination) throws Throwable {
        agentEventManagerBean.handleAgentEvent(event, queueDestination);
    }

    @Transactional(rollbackFor = Throwable.class)
    public void handleBranchEvent(BranchEvent branchEvent) throws Throwable {
        branchEventManagerBean.handleBranchEvent(branchEvent);
    }

    public void setAgentEventManagerBean(StatAgentEventManagerBean agentEventManagerBean) {
        this.agentEventManagerBean = agentEventManagerBean;
    }

    public void setBranchEventManagerBean(BranchEventManagerBean branchEventManagerBean) {
        this.branchEventManagerBean = branchEventManagerBean;
    }
}
