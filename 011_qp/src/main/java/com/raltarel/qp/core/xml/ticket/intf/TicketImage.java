/*
 * Describes an image element, which adds a scaling value kept as a plain string.
 */
package com.raltarel.qp.core.xml.ticket.intf;

public interface TicketImage extends TicketElement {
    public String getScaling();
}
