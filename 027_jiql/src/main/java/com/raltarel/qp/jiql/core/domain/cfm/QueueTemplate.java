/*
 * Read-only view of a queue template: its IDs, name, number range, ticket prefix, queue type and
 * service level.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.api.cfm.QueueType;

public interface QueueTemplate {

    Integer getId();

    String getName();

    Integer getFirstNumber();

    Integer getLastNumber();

    String getTicketPrefix();

    QueueType getQueueType();

    Integer getOrigId();

    Integer getServiceLevel();
}
