package com.raltarel.qp.jiql.core.ticket;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

/**
 * DAO for TicketTemplateJpa service entity.
 *
 */
public interface TicketTemplateDao extends Dao<TicketTemplateJpa> {

    /**
     * Fetched the ticket template at the given service id.
     * 
     * @param serviceId
     *            the unique id for the service.
     * @return the ticket template defined at the service.
     */
    TicketTemplateJpa findTicketTemplateForServiceId(Integer serviceId) throws QException;

}
