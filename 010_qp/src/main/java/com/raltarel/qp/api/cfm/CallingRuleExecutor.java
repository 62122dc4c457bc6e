/*
 * Since execute takes no arguments, the queues, time zone and session must all be set before it is
 * called.
 */
package com.raltarel.qp.api.cfm;

import java.util.List;

/**
 * A calling rule: picks the queue to call the next visit from.
 */
public interface CallingRuleExecutor {

    void setQueues(List<Queue> queues);

    void setTimeZone(String timeZone);

    void setSession(CfmSession session);

    Queue execute();
}
