/*
 * JAXB-bound root element queueAgentSettings with opening and closing hours as string attributes.
 * It implements XmlUtil.Xml, so it is written and read through XmlUtil.
 */
package com.raltarel.qp.core.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * FIELD access makes JAXB bind the annotated fields directly, so the getters and setters play no
 * part in marshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "queueAgentSettings")
public class QueueAgentSettingsXml implements XmlUtil.Xml {

    @XmlAttribute(name = "openingHour")
    private String openingHour;

    @XmlAttribute(name = "closingHour")
    private String closingHour;

    /**
     * JAXB needs this no-argument constructor to create instances while unmarshalling.
     */
    public QueueAgentSettingsXml() {
    }

    /**
     * Values are stored as given; the format of the hour strings is not checked.
     */
    public QueueAgentSettingsXml(String openingHour, String closingHour) {
        this.openingHour = openingHour;
        this.closingHour = closingHour;
    }

    public String getOpeningHour() {
        return openingHour;
    }

    public void setOpeningHour(String openingHour) {
        this.openingHour = openingHour;
    }

    public String getClosingHour() {
        return closingHour;
    }

    public void setClosingHour(String closingHour) {
        this.closingHour = closingHour;
    }
}
