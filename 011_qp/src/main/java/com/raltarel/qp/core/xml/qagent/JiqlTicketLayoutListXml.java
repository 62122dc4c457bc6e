/*
 * Holds an ordered list of ticket templates for XML exchange. Layouts are added one at a time
 * through addTicketLayout or replaced wholesale through the setter.
 */
package com.raltarel.qp.core.xml.qagent;

import com.raltarel.qp.api.domain.TicketTemplate;
import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.qagent.intf.JiqlTicketLayoutList;
import com.raltarel.qp.core.xml.ticket.TicketTemplateXml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"ticketLayouts"})
@XmlRootElement(name = "ticketLayouts")
public class JiqlTicketLayoutListXml implements JiqlTicketLayoutList, XmlUtil.Xml {
	// The root and the wrapper are both named ticketLayouts, so the XML nests as ticketLayouts,
	// then ticketLayouts, then ticketLayout. The type attribute makes JAXB build each entry as
	// TicketTemplateXml, even though the list is typed by the interface.
	@XmlElementWrapper(name="ticketLayouts", required=false)
	@XmlElement(name="ticketLayout", required = false, type = TicketTemplateXml.class)
	private List<TicketTemplate> ticketLayouts;

	@Override
	public List<TicketTemplate> getTicketLayouts() {
		return ticketLayouts;
	}

	@Override
	public void setTicketLayouts(final List<TicketTemplate> ticketLayouts) {
		this.ticketLayouts = ticketLayouts;
	}

	@Override
	public void addTicketLayout(TicketTemplate ticketTemplateXml) {
		// Creates the list on the first add, so callers need not call the setter first; a null
		// argument is still appended.
		if (this.ticketLayouts == null) {
			this.ticketLayouts = new  ArrayList<TicketTemplate>();
		}
		this.ticketLayouts.add(ticketTemplateXml);
	}

}
