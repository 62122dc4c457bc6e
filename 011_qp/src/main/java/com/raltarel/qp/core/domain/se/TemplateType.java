/*
 * Lists the kinds of template a surface component can have; SurfaceComponent.getType returns one
 * of these.
 */
package com.raltarel.qp.core.domain.se;

public enum TemplateType {

    VERTICAL_MESSAGE,
    BUTTON,
    BUTTON_LIST,
    IMAGE,
    TEXT,
    LINK,
    URL,
    CHANNEL_PLAYER,
    CALLED_CUSTOMER,
    WIDGET,

    CALLED_CUSTOMER_DIRECTION,

    // System info
    SYSTEM_INFORMATION,

    //Barcode
    BARCODE,

    // Ticket
    TICKET_IMAGE,
    TICKET_TEXT,

    // Button extension
    BUTTON_EXTENDED,

}
