package com.raltarel.qp.api.domain;

import com.raltarel.qp.core.xml.XmlUtil;

import java.util.Date;
import java.util.List;

/**
 * Ticket template that is also an XmlUtil.Xml. getTicketTemplatePages returns a raw List while the
 * setter takes List<? extends TicketTemplatePage>, so readers cast the elements.
 */
public interface TicketTemplate extends XmlUtil.Xml {

	/**
	 * 
	 * @return the id.
	 */
	public Integer getId();

	/**
	 * 
	 * @return the name.
	 */
	public String getName();

	/**
	 * 
	 * @return the width.
	 */
	public int getWidth();

	/**
	 * 
	 * @return the height.
	 */
	public int getHeight();

	/**
	 * 
	 * @return the last modify time.
	 */
	public Date getModifyTime();

	/**
	 * 
	 * @return the page list.
	 */
	@SuppressWarnings("rawtypes")
	public List getTicketTemplatePages();

	/**
	 * 
	 * @param id
	 *            the id.
	 */
	public void setId(Integer id);

	/**
	 * 
	 * @param name
	 *            the name.
	 */
	public void setName(String name);

	/**
	 * 
	 * @param modifyTime
	 *            the last modify time.
	 */
	public void setModifyTime(Date modifyTime);

	/**
	 * 
	 * @param height
	 *            the height.
	 */
	public void setHeight(int height);

	/**
	 * 
	 * @param width
	 *            the width.
	 */
	public void setWidth(int width);

	/**
	 * 
	 * @param ticketTemplatePages
	 *            the page list.
	 */
	public void setTicketTemplatePages(List<? extends TicketTemplatePage> ticketTemplatePages);
}
