/*
 * Describes a text element, which adds a one-character horizontal alignment and a font.
 */
package com.raltarel.qp.core.xml.ticket.intf;

public interface TicketTextElement extends TicketElement {
    char getHorizontalAlignment();

    TicketFont getTicketFont();
}
