/*
 * Provides an in-memory text element that can be changed after it is built and is not mapped to
 * XML. It is usually made by copying any TicketTextElement, including a barcode or
 * system-information element, through the copy constructor. It adds a maximum row count, which is
 * 1 unless set otherwise. Unlike the interface, it has a setter for every value it stores.
 */
package com.raltarel.qp.core.xml.ticket.tmp;

import com.raltarel.qp.core.xml.ticket.TicketElementType;
import com.raltarel.qp.core.xml.ticket.intf.TicketFont;
import com.raltarel.qp.core.xml.ticket.intf.TicketTextElement;

public class InternalTicketTextElement implements TicketTextElement {

    private int x;
    private int y;
    private int width;
    private int height;
    private int rotation;
    private String dataKey;
    private int zIndex;
    private char horizontalAlignment;
    private TicketFont ticketFont;
    /**
     * Only the two-argument constructor or setMaxRenderedRows changes this from 1.
     */
    private int maxRenderedRows = 1;

    /**
     * Every constructor ends in the full constructor, which replaces this with its argument. A
     * copied barcode therefore keeps BARCODE, not TEXT.
     */
    private TicketElementType ticketElementType = TicketElementType.TEXT;

    /**
     * The getters are passed in the full constructor's order, with alignment before rotation and
     * font before zIndex. The source's font object is stored as is, not duplicated, so both
     * elements share it.
     */
    public InternalTicketTextElement(TicketTextElement ticketText) {
        this(ticketText.getX(), ticketText.getY(), ticketText.getWidth(), ticketText.getHeight(), ticketText.getHorizontalAlignment(),
                ticketText.getRotation(), ticketText.getDataKey(), ticketText.getTicketFont(), ticketText.getZIndex(), ticketText.getTicketElementType());
    }

    /**
     * Assigns each argument without checking it, so a null dataKey or font is stored as given.
     */
    public InternalTicketTextElement(int x, int y, int width, int height, char horizontalAlignment, int rotation, String dataKey, TicketFont font,
                                     int zIndex, TicketElementType ticketElementType) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.horizontalAlignment = horizontalAlignment;
        this.rotation = rotation;
        this.dataKey = dataKey;
        this.ticketFont = font;
        this.zIndex = zIndex;
        this.ticketElementType = ticketElementType;
    }

    /**
     * Copies elem and then replaces the row limit. For example, (elem, 3) gives a copy whose
     * getMaxRenderedRows() returns 3 while every other value matches elem.
     */
    public InternalTicketTextElement(TicketTextElement elem, int maxRenderedRows) {
        this(elem);
        this.maxRenderedRows = maxRenderedRows;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public void setX(int x) {
        this.x = x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public void setY(int y) {
        this.y = y;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public int getRotation() {
        return rotation;
    }

    /**
     * This setter is not on TicketElement, so callers need this concrete type to change rotation.
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    @Override
    public String getDataKey() {
        return dataKey;
    }

    @Override
    public int getZIndex() {
        return zIndex;
    }

    /**
     * Changes the type reported by getTicketElementType. Nothing else in the element depends on
     * it.
     */
    public void setTicketElementType(TicketElementType ticketElementType) {
        this.ticketElementType = ticketElementType;
    }

    @Override
    public TicketElementType getTicketElementType() {
        return ticketElementType;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    /**
     * Reads the same field as getZIndex. setzIndex is the only way to change the stacking order
     * after construction.
     */
    public int getzIndex() {
        return zIndex;
    }

    public void setzIndex(int zIndex) {
        this.zIndex = zIndex;
    }

    @Override
    public char getHorizontalAlignment() {
        return horizontalAlignment;
    }

    /**
     * Alignment is a single char, and no set of allowed values is checked here.
     */
    public void setHorizontalAlignment(char horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    @Override
    public TicketFont getTicketFont() {
        return ticketFont;
    }

    /**
     * Accepts any TicketFont, whereas the XML classes only take TicketFontXmlV2.
     */
    public void setTicketFont(TicketFont ticketFont) {
        this.ticketFont = ticketFont;
    }

    public int getMaxRenderedRows() {
        return maxRenderedRows;
    }

    public void setMaxRenderedRows(int maxRenderedRows) {
        this.maxRenderedRows = maxRenderedRows;
    }
}
