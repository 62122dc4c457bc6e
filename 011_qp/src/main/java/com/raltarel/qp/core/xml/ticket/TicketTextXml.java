/*
 * Describes a text element: the shared placement plus a horizontal alignment character and a font,
 * written as an alignment attribute and a font child element. The system information and barcode
 * classes extend it and reuse its constructors.
 */
package com.raltarel.qp.core.xml.ticket;

import com.raltarel.qp.core.xml.ticket.intf.TicketTextElement;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class TicketTextXml extends BaseTicketElementXml implements TicketTextElement {
    private static final long serialVersionUID = 1L;

    private char horizontalAlignment;
    private TicketFontXml ticketFont;

    public TicketTextXml() {
    }

    /**
     * Copies only the fields declared up to this class, so copying a barcode yields a plain text
     * element without its flag. The font object is shared, not duplicated, and a null argument
     * throws NullPointerException.
     */
    public TicketTextXml(TicketTextXml ticketText) {
        this(ticketText.getX(), ticketText.getY(), ticketText.getWidth(), ticketText.getHeight(),
                ticketText.getHorizontalAlignment(), ticketText.getRotation(), ticketText.getDataKey(),
                ticketText.getTicketFont(), ticketText.getZIndex());
    }

    /**
     * Without a zIndex the element gets 0. For example, a text element built here with x 10 and y
     * 20 reports getZIndex() as 0, so it sorts before any element with a positive zIndex.
     */
    public TicketTextXml(int x, int y, int width, int height, char horizontalAlignment, int rotation,
                         String dataKey, TicketFontXml font) {
        super(x, y, width, height, rotation, dataKey, 0);
        this.horizontalAlignment = horizontalAlignment;
        this.ticketFont = font;
    }

    public TicketTextXml(int x, int y, int width, int height, char horizontalAlignment, int rotation,
                         String dataKey, TicketFontXml font, int zIndex) {
        super(x, y, width, height, rotation, dataKey, zIndex);
        this.horizontalAlignment = horizontalAlignment;
        this.ticketFont = font;
    }

    @XmlAttribute(name = "alignment", required = true)
    public char getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setHorizontalAlignment(char horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    @XmlElement(name = "font", required = true)
    public TicketFontXml getTicketFont() {
        return ticketFont;
    }

    public void setTicketFont(TicketFontXml ticketFont) {
        this.ticketFont = ticketFont;
    }

    @Override
    public TicketElementType getTicketElementType() {
        return TicketElementType.TEXT;
    }

}
