/*
 * Describes a font for text elements by name, size, bold and italic, and every value can be
 * changed.
 */
package com.raltarel.qp.core.xml.ticket.intf;

public interface TicketFont {
    String getName();
    void setName(String name);

    int getSize();
    void setSize(int size);

    boolean isBold();
    void setBold(boolean bold);

    boolean isItalic();
    void setItalic(boolean italic);
}
