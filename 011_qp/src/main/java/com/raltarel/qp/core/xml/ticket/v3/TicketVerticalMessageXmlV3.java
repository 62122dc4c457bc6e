/*
 * Vertical message element that adds nothing to the shared position, size, rotation, data key and
 * stacking order, and only reports itself as VERTICAL_MESSAGE; JAXB uses its private no-argument
 * constructor.
 */
package com.raltarel.qp.core.xml.ticket.v3;

import com.raltarel.qp.core.xml.ticket.TicketElementType;
import com.raltarel.qp.core.xml.ticket.intf.TicketElement;

/**
 * Class used to transfer ticket vertical marketing message.
 *
 */
public class TicketVerticalMessageXmlV3 extends BaseTicketElementXmlV3 implements TicketElement {
    private static final long serialVersionUID = 1L;

    // Needed for JAXB
    private TicketVerticalMessageXmlV3() {
    }

    public TicketVerticalMessageXmlV3(int x, int y, int width, int height, int rotation, String dataKey, int zIndex) {
        super(x, y, width, height, rotation, dataKey, zIndex);
    }

    @Override
    public TicketElementType getTicketElementType() {
        return TicketElementType.VERTICAL_MESSAGE;
    }
}
