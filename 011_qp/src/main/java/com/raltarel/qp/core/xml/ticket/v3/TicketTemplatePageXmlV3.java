/*
 * Maps one ticket template page, with its name and type attributes and its list of elements, to
 * and from XML via JAXB. The list is untyped. Its members are meant to be the element classes
 * named on the getter, and each child of the templateElements wrapper becomes one of those classes
 * according to its tag.
 */
package com.raltarel.qp.core.xml.ticket.v3;

import com.raltarel.qp.api.domain.TicketTemplatePage;
import com.raltarel.qp.core.xml.XmlUtil;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Class used for generating and transferring ticket template page.
 */
@XmlRootElement(name = "ticketTemplatePage")
@XmlSeeAlso({BaseTicketElementXmlV3.class})
public class TicketTemplatePageXmlV3 implements XmlUtil.Xml, TicketTemplatePage {
    private String name;
    private String type;
    // Starts as null and is never initialised in this class, so a page read without a
    // templateElements wrapper, or built without calling the setter, has no list.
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

    // Each tag maps to exactly one class; for example, systemInformationElement maps to
    // TicketSystemInformationXmlV3. The tag written for each item follows its runtime class.
    @Override
    @XmlElementWrapper(name = "templateElements", required = false)
    @XmlElements(value = {
            @XmlElement(name = "textElement", type = TicketTextXmlV3.class),
            @XmlElement(name = "imageElement", type = TicketImageXmlV3.class),
            @XmlElement(name = "systemInformationElement", type = TicketSystemInformationXmlV3.class),
            @XmlElement(name = "verticalMessageElement", type = TicketVerticalMessageXmlV3.class),
            @XmlElement(name = "barcodeElement", type = TicketBarcodeXmlV3.class)
    })
    public List getTemplateElements() {
        return templateElements;
    }

    @Override
    public void setTemplateElements(List templateElements) {
        this.templateElements = templateElements;
    }
}
