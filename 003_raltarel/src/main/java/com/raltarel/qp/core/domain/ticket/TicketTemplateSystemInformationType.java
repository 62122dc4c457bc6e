/*
 * Each constant carries a parameter name returned by getName. name() still gives the constant's
 * own name, such as TICKET_ID rather than ticket.
 */
package com.raltarel.qp.core.domain.ticket;

/**
 * The system values a ticket template can print, by the name of the print parameter that holds
 * the value.
 */
public enum TicketTemplateSystemInformationType {
    TICKET_ID("ticket"),
    SERVICE_NAME("serviceExtName"),
    DATE("date"),
    TIME("time"),
    MOBILE_FULL_URL("mobileFullURL");

    private final String name;

    TicketTemplateSystemInformationType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
