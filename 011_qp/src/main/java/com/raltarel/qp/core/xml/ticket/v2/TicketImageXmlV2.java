/*
 * Maps an image element. It has only the shared placement values plus a required scaling
 * attribute, with no font or alignment, and it reports IMAGE as its type.
 */
package com.raltarel.qp.core.xml.ticket.v2;

import com.raltarel.qp.core.xml.ticket.TicketElementType;
import com.raltarel.qp.core.xml.ticket.intf.TicketImage;

import javax.xml.bind.annotation.XmlAttribute;

public class TicketImageXmlV2 extends BaseTicketElementXmlV2 implements TicketImage {

    private static final long serialVersionUID = 1L;

    private String scaling;

    @SuppressWarnings("unused")
    private TicketImageXmlV2() {
    }

    /**
     * Note the parameter order: scaling comes before dataKey here, unlike the base constructor,
     * where dataKey follows rotation.
     */
    public TicketImageXmlV2(int x, int y, int width, int height, int rotation, String scaling, String dataKey, int zIndex) {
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
