/*
 * Contract for building a visit's ticket id string from its queue and queue template, with a
 * padding flag.
 */
package com.raltarel.qp.jiql.core.cfm.queue;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.cfm.QueueJpa;
import com.raltarel.qp.jiql.core.domain.cfm.QueueTemplate;

public interface TicketIdGenerator {
    public String getTicketId(QueueJpa queue, QueueTemplate queueTemplate, boolean padding) throws QException;

}
