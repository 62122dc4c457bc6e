/*
 * Describes a barcode element: a text element that also reports whether a checksum must be
 * calculated.
 */
package com.raltarel.qp.core.xml.ticket.intf;

public interface TicketBarcode extends TicketTextElement {
    Boolean getChecksumCalculationNeeded();
}
