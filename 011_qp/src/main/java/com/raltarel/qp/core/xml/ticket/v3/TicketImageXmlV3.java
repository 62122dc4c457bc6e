/*
 * Image element that adds a required scaling attribute to the shared position, size, rotation and
 * data key, and reports itself as IMAGE.
 */
package com.raltarel.qp.core.xml.ticket.v3;

import com.raltarel.qp.core.xml.ticket.TicketElementType;
import com.raltarel.qp.core.xml.ticket.intf.TicketImage;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Ticket image transfer and creation.
 *
 */
public class TicketImageXmlV3 extends BaseTicketElementXmlV3 implements TicketImage {
    private static final long serialVersionUID = 1L;
    private String scaling;

    // Needed for JAXB
    private TicketImageXmlV3() {
    }

    /**
     * The stacking order is always passed explicitly here. Scaling comes before dataKey in this
     * argument list, which is not the order the base constructor uses.
     */
    public TicketImageXmlV3(int x, int y, int width, int height, int rotation, String scaling, String dataKey, int zIndex) {
        super(x, y, width, height, rotation, dataKey, zIndex);
        this.scaling = scaling;
    }

    @Override
    public TicketElementType getTicketElementType() {
        return TicketElementType.IMAGE;
    }

    @Override
    @XmlAttribute(name = "scaling", required = true)
    public String getScaling() {
        return scaling;
    }

    public void setScaling(String scaling) {
        this.scaling = scaling;
    }
}
