package com.raltarel.qp.api.domain;

import com.raltarel.qp.exception.QException;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Generates a ticket model.
 *
 */
public interface TicketRenderer {

	/**
	 * Generates a model for the ticket
	 * @param template Template.
	 * @param templateParams Template params.
	 * @return Ticket model. List of ticket pages.
	 * @throws QException Thrown if the ticket cannot be rendered.
	 */
	List<byte[]> renderTicket(TicketTemplate template,
      Map<String, Serializable> templateParams) throws QException;

}
