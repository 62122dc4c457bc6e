/*
 * Holds a list of ticket layouts and maps it to XML through JAXB, as the second version of the
 * JiqlTicketLayoutList contract.
 */
package com.raltarel.qp.core.xml.qagent.v2;

import com.raltarel.qp.api.domain.TicketTemplate;
import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.qagent.intf.JiqlTicketLayoutList;
import com.raltarel.qp.core.xml.ticket.v2.TicketTemplateXmlV2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "",  propOrder={ "ticketLayouts" })
@XmlRootElement(name = "ticketLayouts")
public class JiqlTicketLayoutListXmlV2 implements JiqlTicketLayoutList, XmlUtil.Xml {
	
	@XmlElementWrapper(name="ticketLayouts", required = false)
    @XmlElement( name = "ticketLayout", required = false, type = TicketTemplateXmlV2.class )
    private List<TicketTemplate> ticketLayouts;

	@Override
	public List<TicketTemplate> getTicketLayouts() {
		return ticketLayouts;
	}

	@Override
	public void setTicketLayouts(List<TicketTemplate> ticketLayouts) {
		this.ticketLayouts = ticketLayouts;
	}
	
	// Creates the list lazily, so adding works even when no layouts were read.
	@Override
	public void addTicketLayout(TicketTemplate ticketTemplateXml){
        if (ticketLayouts == null) {
        	ticketLayouts = new ArrayList<TicketTemplate>();
        }
        
        ticketLayouts.add(ticketTemplateXml);
    }

}
