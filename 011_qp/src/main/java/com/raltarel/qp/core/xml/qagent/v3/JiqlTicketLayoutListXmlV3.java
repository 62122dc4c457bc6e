/*
 * JAXB-bound list of ticket layouts for the v3 qagent format. The root element "ticketLayouts"
 * holds a wrapper also named "ticketLayouts", which holds repeated "ticketLayout" entries. Callers
 * either replace the whole list through the setter or append one layout at a time, and the list is
 * created on the first append.
 */
package com.raltarel.qp.core.xml.qagent.v3;

import com.raltarel.qp.api.domain.TicketTemplate;
import com.raltarel.qp.core.xml.XmlUtil.Xml;
import com.raltarel.qp.core.xml.qagent.intf.JiqlTicketLayoutList;
import com.raltarel.qp.core.xml.ticket.v3.TicketTemplateXmlV3;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticketLayouts"
})
@XmlRootElement(name = "ticketLayouts")
public class JiqlTicketLayoutListXmlV3 implements JiqlTicketLayoutList, Xml {

    // Field access lets JAXB read and write this field directly. Because the declared element type
    // is TicketTemplate, type= names TicketTemplateXmlV3 as the class JAXB builds for each
    // "ticketLayout".
    @XmlElementWrapper(name = "ticketLayouts", required = false)
    @XmlElement(name = "ticketLayout", required = false, type = TicketTemplateXmlV3.class)
    private List<TicketTemplate> ticketLayouts;

    @Override
    public List<TicketTemplate> getTicketLayouts() {
        return ticketLayouts;
    }

    @Override
    public void setTicketLayouts(List<TicketTemplate> ticketLayouts) {
        this.ticketLayouts = ticketLayouts;
    }

    @Override
    public void addTicketLayout(TicketTemplate ticketTemplateXml) {
        // The field starts as null, so the getter returns null until a list is set, unmarshalled
        // or created here.
        if (ticketLayouts == null) {
            ticketLayouts = new ArrayList<>();
        }
        ticketLayouts.add(ticketTemplateXml);
    }
}
