package com.raltarel.qp.surfaceexplorer.web.mbean.surfaces;

import com.raltarel.qp.surfaceexplorer.manager.domain.TicketSurfaceDto;

import java.util.List;

/**
 * Holds the ticket templates of the active vertical message; null means they are not loaded.
 */
public class TicketTemplateModelBean {

    private List<TicketSurfaceDto> ticketSurfaces;

    /**
     * gets the ticket templates that are currently assigned to the current vertical message
     * @return Ticket Templates associated to the vertical message
     */
    public List<TicketSurfaceDto> getTicketSurfaces() {
        return ticketSurfaces;
    }

    /**
     * sets the ticket templates
     * @param ticketSurfaces the tickets to set to this vertical message
     */
    public void setTicketSurfaces(List<TicketSurfaceDto> ticketSurfaces) {
        this.ticketSurfaces = ticketSurfaces;
    }
    
    /**
     * finds a ticket template of a vertical message to edit
     * @param id Id of the ticket template to find
     * @return the found ticket template dto
     */
    public TicketSurfaceDto findById(int id) {
        TicketSurfaceDto found = null;
        
        for(TicketSurfaceDto ticket : ticketSurfaces) {
            if(ticket.getTicketTemplateId() == id) {
                found = ticket;
                break;
            }
        }
        
        return found;
    }
    
    /**
     * resets this bean to its default values
     */
    public void reset() {
    	// Null makes TicketTemplateControllerBean fetch the templates again on its next read.
    	this.ticketSurfaces = null;
    }
}
