/*
 * Text element used for system information: it keeps the alignment and font of the text element,
 * adds a maximum row count, and reports itself as SYSTEM_INFORMATION. The barcode element extends
 * it in turn.
 */
package com.raltarel.qp.core.xml.ticket.v3;

import com.raltarel.qp.core.xml.ticket.TicketElementType;
import com.raltarel.qp.core.xml.ticket.intf.TicketTextElement;

/**
 * Text element for system information, with an optional maximum number of rows.
 */
public class TicketSystemInformationXmlV3 extends TicketTextXmlV3 implements TicketTextElement {
    private static final long serialVersionUID = 1L;
    /**
     * Stays 0 unless the ten-argument constructor or setMaxRows sets it; the first two
     * constructors never touch it.
     */
    private int maxRows;

    // Needed for JAXB
    public TicketSystemInformationXmlV3() {
    }

    public TicketSystemInformationXmlV3(int x, int y, int width, int height, char horizontalAlignment, int rotation, String dataKey, TicketFontXmlV3 font) {
        super(x, y, width, height, horizontalAlignment, rotation, dataKey, font);
    }

    public TicketSystemInformationXmlV3(int x, int y, int width, int height, char horizontalAlignment, int rotation, String dataKey, TicketFontXmlV3 font, int zIndex) {
        super(x, y, width, height, horizontalAlignment, rotation, dataKey, font, zIndex);
    }

    /**
     * The only constructor that sets maxRows, and it does so through the setter rather than by
     * writing the field directly.
     */
    public TicketSystemInformationXmlV3(int x, int y, int width, int height, char horizontalAlignment, int rotation, String dataKey, TicketFontXmlV3 font, int zIndex, int maxRows) {
        super(x, y, width, height, horizontalAlignment, rotation, dataKey, font, zIndex);
        setMaxRows(maxRows);
    }

    @Override
    public TicketElementType getTicketElementType() {
        return TicketElementType.SYSTEM_INFORMATION;
    }

    public int getMaxRows() {
        return maxRows;
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }
}
