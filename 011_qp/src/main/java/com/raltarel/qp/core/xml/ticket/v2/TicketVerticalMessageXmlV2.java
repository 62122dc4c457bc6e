/*
 * Maps a vertical-message element. It has only the shared placement values and data key, with no
 * font, alignment or extra attributes, and it reports VERTICAL_MESSAGE.
 */
package com.raltarel.qp.core.xml.ticket.v2;

import com.raltarel.qp.core.xml.ticket.TicketElementType;
import com.raltarel.qp.core.xml.ticket.intf.TicketElement;

public class TicketVerticalMessageXmlV2 extends BaseTicketElementXmlV2 implements TicketElement {

    private static final long serialVersionUID = 1L;

    @SuppressWarnings("unused")
    private TicketVerticalMessageXmlV2() {
    }

    public TicketVerticalMessageXmlV2(int x, int y, int width, int height, int rotation, String dataKey, int zIndex) {
        super(x, y, width, height, rotation, dataKey, zIndex);
    }

    @Override
    public TicketElementType getTicketElementType() {
        return TicketElementType.VERTICAL_MESSAGE;
    }
}
