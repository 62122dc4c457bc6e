/*
 * Describes a vertical message element, which carries only the shared placement data and reports
 * VERTICAL_MESSAGE as its kind.
 */
package com.raltarel.qp.core.xml.ticket;

import com.raltarel.qp.core.xml.ticket.intf.TicketElement;

public class TicketVerticalMessageXml extends BaseTicketElementXml implements TicketElement {
    private static final long serialVersionUID = 1L;

    
    /**
     * Private no-arg constructor for JAXB, which reaches it through reflection.
     */
    private TicketVerticalMessageXml() {

    }

    public TicketVerticalMessageXml(int x, int y, int width, int height, int rotation,
            String dataKey, int zIndex) {
        super(x, y, width, height, rotation, dataKey, zIndex);
    }

    @Override
    public TicketElementType getTicketElementType() {
        return TicketElementType.VERTICAL_MESSAGE;
    }
}
