/*
 * Represents one page of a ticket template: a name, a type and a mixed list of elements. The
 * XmlElements mapping links each child element name to one concrete class. Unmarshalling therefore
 * fills the raw list with instances of those classes in document order, and marshalling picks the
 * element name from each object's class. XmlSeeAlso adds the base element class to the JAXB
 * context.
 */
package com.raltarel.qp.core.xml.ticket;

import com.raltarel.qp.api.domain.TicketTemplatePage;
import com.raltarel.qp.core.xml.XmlUtil;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

@XmlRootElement(name = "ticketTemplatePage")
@XmlSeeAlso({BaseTicketElementXml.class})
public class TicketTemplatePageXml implements XmlUtil.Xml, TicketTemplatePage {
    
    private String name;
    private String type;
    // A raw List, because it holds several element classes. It is null when the templateElements
    // wrapper is absent, and its order is document order, not zIndex order.
    private List templateElements;

    public TicketTemplatePageXml() {
    }

    @Override
    @XmlAttribute(name = "name", required = true)
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    @XmlAttribute(name = "type", required = true)
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    @Override
    @XmlElementWrapper(name = "templateElements", required = false)
    @XmlElements( {
        @XmlElement(name = "textElement", type = TicketTextXml.class),
        @XmlElement(name = "imageElement", type = TicketImageXml.class),
        @XmlElement(name = "systemInformationElement", type = TicketSystemInformationXml.class),
        @XmlElement(name = "verticalMessageElement", type = TicketVerticalMessageXml.class),
        @XmlElement(name = "barcodeElement", type = TicketBarcodeXml.class)
    })
    public List getTemplateElements() {
        return templateElements;
    }

    @Override
    public void setTemplateElements(List templateElements) {
        this.templateElements = templateElements;
    }
}
