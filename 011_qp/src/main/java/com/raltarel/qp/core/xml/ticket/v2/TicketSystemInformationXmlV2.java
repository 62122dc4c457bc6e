/*
 * Maps a system-information element. It is the same as a text element, with alignment and font
 * mapped by TicketTextXmlV2, but it reports SYSTEM_INFORMATION. TicketBarcodeXmlV2 builds on it
 * and overrides the type again.
 */
package com.raltarel.qp.core.xml.ticket.v2;

import com.raltarel.qp.core.xml.ticket.TicketElementType;
import com.raltarel.qp.core.xml.ticket.intf.TicketTextElement;

public class TicketSystemInformationXmlV2 extends TicketTextXmlV2 implements TicketTextElement {

    private static final long serialVersionUID = 1L;

    public TicketSystemInformationXmlV2() {
    }

    /**
     * Passes no zIndex, so the inherited eight-argument constructor sets it to 0.
     */
    public TicketSystemInformationXmlV2(int x, int y, int width, int height, char horizontalAlignment, int rotation, String dataKey, TicketFontXmlV2 font) {
        super(x, y, width, height, horizontalAlignment, rotation, dataKey, font);
    }

    public TicketSystemInformationXmlV2(int x, int y, int width, int height, char horizontalAlignment, int rotation, String dataKey, TicketFontXmlV2 font, int zIndex) {
        super(x, y, width, height, horizontalAlignment, rotation, dataKey, font, zIndex);
    }

    @Override
    public TicketElementType getTicketElementType() {
        return TicketElementType.SYSTEM_INFORMATION;
    }
}
