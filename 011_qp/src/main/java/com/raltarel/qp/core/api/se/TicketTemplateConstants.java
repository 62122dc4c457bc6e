/*
 * Holds two int constants for ticket width and height. The private constructor keeps the class
 * from being instantiated.
 */
package com.raltarel.qp.core.api.se;

/**
 * Ticket size used when a template gives none.
 */
public final class TicketTemplateConstants {

    public static final int DEFAULT_TICKET_WIDTH = 576;
    public static final int DEFAULT_TICKET_HEIGHT = 800;

    private TicketTemplateConstants() {
    }
}
