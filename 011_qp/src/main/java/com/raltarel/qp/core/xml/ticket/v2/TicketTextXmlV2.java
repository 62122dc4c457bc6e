/*
 * Maps a text element, with alignment as a required attribute and the font as a required child
 * element, and reports TEXT. TicketSystemInformationXmlV2, and through it TicketBarcodeXmlV2,
 * extend this class and replace only the reported type.
 */
package com.raltarel.qp.core.xml.ticket.v2;

import com.raltarel.qp.core.xml.ticket.TicketElementType;
import com.raltarel.qp.core.xml.ticket.intf.TicketTextElement;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class TicketTextXmlV2 extends BaseTicketElementXmlV2 implements TicketTextElement {

    private static final long serialVersionUID = 1L;

    private char horizontalAlignment;
    private TicketFontXmlV2 ticketFont;


    /**
     * Used by JAXB and by subclass no-argument constructors. Alignment starts as char 0 and the
     * font as null.
     */
    public TicketTextXmlV2() {
    }

    /**
     * Always builds a plain TicketTextXmlV2. Copying a barcode therefore gives a TEXT element
     * without the checksum flag. The font object is shared with the source, not duplicated.
     */
    public TicketTextXmlV2(TicketTextXmlV2 ticketText) {
        this(ticketText.getX(), ticketText.getY(), ticketText.getWidth(), ticketText.getHeight(), ticketText.getHorizontalAlignment(),
                ticketText.getRotation(), ticketText.getDataKey(), ticketText.getTicketFont(), ticketText.getZIndex());
    }

    /**
     * Passes 0 as zIndex to the base constructor.
     */
    public TicketTextXmlV2(int x, int y, int width, int height, char horizontalAlignment, int rotation, String dataKey, TicketFontXmlV2 font) {
        super(x, y, width, height, rotation, dataKey, 0);
        this.horizontalAlignment = horizontalAlignment;
        this.ticketFont = font;
    }

    public TicketTextXmlV2(int x, int y, int width, int height, char horizontalAlignment, int rotation, String dataKey, TicketFontXmlV2 font,
                           int zIndex) {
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
    public TicketFontXmlV2 getTicketFont() {
        return ticketFont;
    }

    public void setTicketFont(TicketFontXmlV2 ticketFont) {
        this.ticketFont = ticketFont;
    }

    @Override
    public TicketElementType getTicketElementType() {
        return TicketElementType.TEXT;
    }
}
