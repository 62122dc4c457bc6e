/*
 * Text element that adds a required alignment character and a required nested font to the shared
 * element values, and reports itself as TEXT. The system information and barcode elements build on
 * it.
 */
package com.raltarel.qp.core.xml.ticket.v3;

import com.raltarel.qp.core.xml.ticket.TicketElementType;
import com.raltarel.qp.core.xml.ticket.intf.TicketTextElement;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class TicketTextXmlV3 extends BaseTicketElementXmlV3 implements TicketTextElement {
    private static final long serialVersionUID = 1L;
    private char horizontalAlignment;
    private TicketFontXmlV3 ticketFont;

    // Needed for JAXB
    public TicketTextXmlV3() {
    }

    /**
     * Copies the shared values, alignment and stacking order of another text element. The font
     * reference is shared, not duplicated. Subclass values such as maxRows are dropped, because
     * the result is always a plain TicketTextXmlV3. A null argument throws NullPointerException.
     */
    public TicketTextXmlV3(TicketTextXmlV3 ticketText) {
        this(ticketText.getX(), ticketText.getY(), ticketText.getWidth(), ticketText.getHeight(),
                ticketText.getHorizontalAlignment(), ticketText.getRotation(), ticketText.getDataKey(),
                ticketText.getTicketFont(), ticketText.getZIndex());
    }

    /**
     * Passes 0 as the stacking order, so elements built this way sit at zIndex 0.
     */
    public TicketTextXmlV3(int x, int y, int width, int height, char horizontalAlignment, int rotation, String dataKey, TicketFontXmlV3 font) {
        super(x, y, width, height, rotation, dataKey, 0);
        this.horizontalAlignment = horizontalAlignment;
        this.ticketFont = font;
    }

    public TicketTextXmlV3(int x, int y, int width, int height, char horizontalAlignment, int rotation, String dataKey, TicketFontXmlV3 font, int zIndex) {
        super(x, y, width, height, rotation, dataKey, zIndex);
        this.horizontalAlignment = horizontalAlignment;
        this.ticketFont = font;
    }

    @Override
    @XmlAttribute(name = "alignment", required = true)
    public char getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setHorizontalAlignment(char horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    @Override
    @XmlElement(name = "font", required = true)
    public TicketFontXmlV3 getTicketFont() {
        return ticketFont;
    }

    public void setTicketFont(TicketFontXmlV3 ticketFont) {
        this.ticketFont = ticketFont;
    }

    @Override
    public TicketElementType getTicketElementType() {
        return TicketElementType.TEXT;
    }
}
