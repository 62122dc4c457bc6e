/*
 * Defines the contract for objects that hold a list of ticket layouts and expose and extend it.
 */
package com.raltarel.qp.core.xml.qagent.intf;

import com.raltarel.qp.api.domain.TicketTemplate;

import java.util.List;

public interface JiqlTicketLayoutList {

    List<TicketTemplate> getTicketLayouts();

    void setTicketLayouts(List<TicketTemplate> ticketLayouts);

    void addTicketLayout(TicketTemplate ticketLayout);
}
