/*
 * Maps a template page as a JAXB root element: required name and type attributes plus a list of
 * elements inside a templateElements wrapper. Each child tag decides which element class is
 * created when reading XML. When writing XML, each list item's class decides the tag.
 */
package com.raltarel.qp.core.xml.ticket.v2;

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
@XmlSeeAlso({BaseTicketElementXmlV2.class})
public class TicketTemplatePageXmlV2 implements XmlUtil.Xml, TicketTemplatePage {

    private String name;
    private String type;
    // A raw List that may hold any of the five element classes listed on its getter.
    private List templateElements;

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
    @XmlElements({
            @XmlElement(name = "textElement", type = TicketTextXmlV2.class),
            @XmlElement(name = "imageElement", type = TicketImageXmlV2.class),
            @XmlElement(name = "systemInformationElement", type = TicketSystemInformationXmlV2.class),
            @XmlElement(name = "verticalMessageElement", type = TicketVerticalMessageXmlV2.class),
            @XmlElement(name = "barcodeElement", type = TicketBarcodeXmlV2.class)
    })
    public List getTemplateElements() {
        return templateElements;
    }

    @Override
    public void setTemplateElements(List templateElements) {
        this.templateElements = templateElements;
    }
}
