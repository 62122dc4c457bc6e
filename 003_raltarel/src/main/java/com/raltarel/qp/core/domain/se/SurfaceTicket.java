/*
 * Ticket-type surface, stored under the SURFACE_TICKET discriminator of the Surface hierarchy,
 * adding a ticket_length column whose value defaults to TicketLength.SINGLE until it is set.
 */
package com.raltarel.qp.core.domain.se;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * Ticket Surface
 *
 *
 */
@Entity
@DiscriminatorValue("SURFACE_TICKET")
public class SurfaceTicket extends Surface {

    private TicketLength ticketLength = TicketLength.SINGLE;

    @Column(name = "ticket_length")
    public TicketLength getTicketLength() {
        return ticketLength;
    }

    public void setTicketLength(TicketLength ticketLength) {
        this.ticketLength = ticketLength;
    }
}
