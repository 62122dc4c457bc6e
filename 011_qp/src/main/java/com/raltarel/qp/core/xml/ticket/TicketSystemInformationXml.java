/*
 * A text element with identical fields and binding, which differs only in the kind it reports.
 * Reporting SYSTEM_INFORMATION lets callers tell it apart from plain text.
 */
package com.raltarel.qp.core.xml.ticket;

import com.raltarel.qp.core.xml.ticket.intf.TicketTextElement;

public class TicketSystemInformationXml extends TicketTextXml implements TicketTextElement {
    private static final long serialVersionUID = 1L;

    public TicketSystemInformationXml() {
    }

    /**
     * Leaves zIndex at 0, because TicketTextXml passes 0 for this signature.
     */
    public TicketSystemInformationXml(int x, int y, int width, int height, char horizontalAlignment,
                                      int rotation, String dataKey, TicketFontXml font) {
        super(x, y, width, height, horizontalAlignment, rotation, dataKey, font);
    }

    public TicketSystemInformationXml(int x, int y, int width, int height, char horizontalAlignment,
                                      int rotation, String dataKey, TicketFontXml font, int zIndex) {
        super(x, y, width, height, horizontalAlignment, rotation, dataKey, font, zIndex);
    }

    @Override
    public TicketElementType getTicketElementType() {
        return TicketElementType.SYSTEM_INFORMATION;
    }

}
