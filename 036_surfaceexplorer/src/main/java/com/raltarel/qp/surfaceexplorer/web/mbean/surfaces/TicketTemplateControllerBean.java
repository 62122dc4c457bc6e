package com.raltarel.qp.surfaceexplorer.web.mbean.surfaces;

import com.raltarel.qp.core.domain.vm.VerticalMessage;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.surfaceexplorer.manager.SurfaceExplorerManager;
import com.raltarel.qp.surfaceexplorer.manager.domain.TicketSurfaceDto;
import com.raltarel.qp.surfaceexplorer.web.mbean.VerticalMessagesBean;

import java.util.List;

import javax.ejb.EJB;

public class TicketTemplateControllerBean {
    @EJB
    private SurfaceExplorerManager surfaceExplorerManager;
    private TicketTemplateModelBean ticketTemplateModelBean;
    private TicketTextCreatorBean ticketTextCreatorBean;
    private VerticalMessagesBean verticalMessageModel;
    private List<TicketSurfaceDto> ticketSurfaces;

    /**
     * Also keeps the result in the ticketSurfaces field, which setSelectedTicketId searches, so
     * this must run before a selection is made.
     */
    public List<TicketSurfaceDto> getTicketSurfaces() throws QException {
        ticketSurfaces = ticketTemplateModelBean.getTicketSurfaces();

        // Unlike the display beans, an empty list counts as not loaded, so a message without
        // tickets is queried again on every call.
        if (ticketSurfaces == null || ticketSurfaces.isEmpty()) {
            VerticalMessage activeMessage = verticalMessageModel.getVerticalMessage();
            ticketSurfaces = surfaceExplorerManager.getTickets(activeMessage.getId());
            ticketTemplateModelBean.setTicketSurfaces(ticketSurfaces);
        }

        return ticketSurfaces;
    }

    /**
     * The first template with a matching id is handed to the text creator; no match leaves the
     * current selection untouched.
     */
    public void setSelectedTicketId(long ticketTemplateId) {

        for (TicketSurfaceDto ticketSurface : ticketSurfaces) {
            if (ticketTemplateId == ticketSurface.getTicketTemplateId()) {
                ticketTextCreatorBean.setSelectedTicketSurface(ticketSurface);
                break;
            }
        }
    }

    /**
     * sets ticketTemplateModelBean to the current bean. ticketTemplateModelBean holds the ticket templates of the
     * current vertical message
     * 
     * @param ticketTemplateModelBean
     */
    public void setTicketTemplateModelBean(TicketTemplateModelBean ticketTemplateModelBean) {
        this.ticketTemplateModelBean = ticketTemplateModelBean;
    }

    /**
     * sets ticketTextCreatorBean to the current bean. ticketTextCreatorBean receives the selected ticket template
     * 
     * @param ticketTextCreatorBean
     */
    public void setTicketTextCreatorBean(TicketTextCreatorBean ticketTextCreatorBean) {
        this.ticketTextCreatorBean = ticketTextCreatorBean;
    }

    /**
     * sets verticalMessageModel bean to the current bean. verticalMessageModel bean is bound to the active vertical
     * message in a user session
     * 
     * @param verticalMessageModel
     */
    public void setVerticalMessageModel(VerticalMessagesBean verticalMessageModel) {
        this.verticalMessageModel = verticalMessageModel;
    }

}
