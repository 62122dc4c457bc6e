/*
 * Names the kinds of ticket element that each element class reports.
 */
package com.raltarel.qp.core.xml.ticket;

public enum TicketElementType {
    TEXT,
    SYSTEM_INFORMATION,
    IMAGE,
    VERTICAL_MESSAGE,
    BARCODE
}
