package com.raltarel.qp.jiql.core.ticket;

import com.raltarel.qp.api.domain.TicketTemplate;
import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.Set;

/**
 * Interface for the TicketTemplateManagerBean.
 *
 */
public interface TicketTemplateManager {

    /**
     * Persists one or several ticket templates.
     * <p>
     * The input can be one element in the List (single save) or several elements
     * (multiple saves).
     *
     * @param ticketTemplates
     *            the ticketTemplate data to store.
     * @throws com.raltarel.qp.exception.QException
     *             if something went wrong while storing the ticketTemplateXml.
     */
    void saveTicketTemplates(List<TicketTemplate> ticketTemplates) throws QException;

    /**
     * Fetches the ticketTemplateXml at a given service id.
     *
     * @param serviceId
     *            the serviceId for the ticketTemplateXml to be fetched.
     * @return the ticketTemplateXml object at the given service id.
     * @throws QException
     *             if the database could not be accessed.
     * @throws QExceptionCode.E5323
     *             if the given service id is null.
     */
    TicketTemplate findTicketTemplateXmlForServiceId(Integer serviceId) throws QException;

    /**
     * Find all the media resources from ticket template
     * 
     * @return the media resource names
     * @throws QException
     *             if the database could not be accessed.
     */
    Set<String> getMediaResourcesFromTickets() throws QException;

    /**
     * @return all the ticket template
     * @throws QException
     *             if the database could not be accessed.
     */
    List<TicketTemplateJpa> getAll() throws QException;

    /**
     * Fetches the ticketTemplateXml with a given ticket template id.
     *
     * @param ticketTemplateId
     *            the id of the ticketTemplateXml to be fetched.
     * @return the ticketTemplateXml object with the given id.
     * @throws QException
     *             if the database could not be accessed.
     * @throws QExceptionCode.E5052
     *             if the stored ticket template data could not be decoded.
     */
    TicketTemplate findTicketTemplateXml(Integer ticketTemplateId) throws QException;
}
