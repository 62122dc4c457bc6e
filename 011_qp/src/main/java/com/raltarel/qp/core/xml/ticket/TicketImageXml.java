/*
 * Describes an image element placed on a ticket, adding a required scaling attribute to the shared
 * placement data.
 */
package com.raltarel.qp.core.xml.ticket;

import com.raltarel.qp.core.xml.ticket.intf.TicketImage;

import javax.xml.bind.annotation.XmlAttribute;

public class TicketImageXml extends BaseTicketElementXml implements TicketImage {
    private static final long serialVersionUID = 1L;

    private String scaling;

    /**
     * Private, yet JAXB can still call it through reflection when it creates instances during
     * unmarshalling.
     */
    private TicketImageXml() {
    }

    /**
     * Note that scaling comes before dataKey here, unlike the base-class order.
     */
    public TicketImageXml(int x, int y, int width, int height, int rotation, String scaling, String dataKey,
                          int zIndex) {
        super(x, y, width, height, rotation, dataKey, zIndex);
        this.scaling = scaling;
    }

    @Override
    public TicketElementType getTicketElementType() {
        return TicketElementType.IMAGE;
    }

    @XmlAttribute(name = "scaling", required = true)
    public String getScaling() {
        return scaling;
    }

    public void setScaling(String scaling) {
        this.scaling = scaling;
    }

}
