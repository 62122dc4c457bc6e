package com.raltarel.qp.api.domain;

import com.raltarel.qp.core.xml.ticket.intf.TicketElement;

import java.util.List;

/**
 * One page of a ticket template. getTemplateElements is raw while the setter takes TicketElement
 * items, so readers cast.
 */
public interface TicketTemplatePage {

	/**
	 * @return the name.
	 */
	public String getName();

	/**
	 * @return the type
	 */
	public String getType();

	/**
	 * @return the templateElements
	 */
	@SuppressWarnings("rawtypes")
	public List getTemplateElements();

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name);

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(String type);

	/**
	 * @param templateElements
	 *            the templateElements to set
	 */
	public void setTemplateElements(List<TicketElement> templateElements);
}
