/*
 * Backs the surface explorer page for one vertical message, taking the active message from
 * VerticalMessagesBean, per-application content from SurfaceApplicationModelBean and ticket text
 * from TicketTemplateModelBean. Edits are only staged on those model beans;
 * useNewVerticalMessageContent puts content on the selected application and flags it changed.
 * saveSurfaceList then gathers the flagged holders plus every ticket surface and persists them
 * with the message in one service call. After a save, delete, discard or new message, the model
 * beans are reset, so their next reads reload from the data source. The three model beans are
 * supplied through setters and are used without null checks, so they must be set before any action
 * runs.
 */
package com.raltarel.qp.surfaceexplorer.web.mbean;

import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.core.domain.se.Surface;
import com.raltarel.qp.core.domain.se.SurfaceApplication;
import com.raltarel.qp.core.domain.se.SurfaceTicket;
import com.raltarel.qp.core.domain.vm.VerticalMessage;
import com.raltarel.qp.core.domain.vm.VerticalMessageComponentType;
import com.raltarel.qp.core.domain.vm.VerticalMessageDataHolder;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.surfaceexplorer.manager.SurfaceExplorerManager;
import com.raltarel.qp.surfaceexplorer.manager.VerticalMessageService;
import com.raltarel.qp.surfaceexplorer.manager.domain.SurfaceApplicationDto;
import com.raltarel.qp.surfaceexplorer.manager.domain.SurfaceDeviceTypeDto;
import com.raltarel.qp.surfaceexplorer.manager.domain.TicketSurfaceDto;
import com.raltarel.qp.surfaceexplorer.util.DeviceScreenSizeComparator;
import com.raltarel.qp.surfaceexplorer.util.MessageUtil;
import com.raltarel.qp.surfaceexplorer.web.mbean.surfaces.TicketTemplateModelBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ejb.EJB;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SurfaceExplorerBean {
    
    private static final Logger log = LoggerFactory.getLogger(SurfaceExplorerBean.class);
    
    @EJB
    private SurfaceExplorerManager surfaceExplorerManager;
    @EJB
    private VerticalMessageService verticalMessageService;
    
    /**
     * Supplied through setters; this bean keeps no copy of their data, so each call reads their
     * current state.
     */
    private SurfaceApplicationModelBean surfaceApplicationModelBean;
    private VerticalMessagesBean verticalMessageModel;
    private TicketTemplateModelBean ticketTemplateModelBean;
    
    /**
     * Content string bound from the page, which useNewVerticalMessageContent applies to the
     * selected application.
     */
    private String newContent;
    
    /**
     * Limit checked with String.length(), so 255 characters pass and 256 make
     * checkWorkstationMessage throw.
     */
    private static final int WORKSTATION_MESSAGE_MAX_LENGTH = 255;
    private static final double touchScaleFactor = 0.15;

    /**
     * Returns a full list of touch device types. These are either already set
     * in the model bean or gathered from the data source.
     * @return
     * @throws QException 
     */
    public List<SurfaceDeviceTypeDto> getTouchDeviceTypes() throws QException {
        // The list is cached on the model bean, and null means not loaded yet. The first call asks
        // the manager for the active message's types and stores them, and later calls reuse that
        // list until the model bean is reset.
        List<SurfaceDeviceTypeDto> retDeviceTypes = surfaceApplicationModelBean.getTouchDeviceTypes();
        if (retDeviceTypes == null) {
            VerticalMessage activeMessage = verticalMessageModel.getVerticalMessage();
            retDeviceTypes = surfaceExplorerManager.getTouchDeviceTypes(activeMessage);
            surfaceApplicationModelBean.setTouchDeviceTypes(retDeviceTypes);
        }
        // Runs on every call and reorders the cached list in place, because Collections.sort
        // changes the list it is given.
        Collections.sort(retDeviceTypes, new DeviceScreenSizeComparator());
        return retDeviceTypes;
    }

    public void setVerticalMessageModel(VerticalMessagesBean verticalMessageModel) {
        this.verticalMessageModel = verticalMessageModel;
    }

    public VerticalMessagesBean getVerticalMessageModel() {
        return verticalMessageModel;
    }
    
    public void setTicketTemplateModelBean(TicketTemplateModelBean ticketTemplateModelBean) {
        this.ticketTemplateModelBean = ticketTemplateModelBean;
    }
    
    public double getTouchScaleFactor() {
        return touchScaleFactor;
    }

    public SurfaceApplicationModelBean getSurfaceApplicationModelBean() {
        return surfaceApplicationModelBean;
    }

    public void setSurfaceApplicationModelBean(SurfaceApplicationModelBean surfaceApplicationModelBean) {
        this.surfaceApplicationModelBean = surfaceApplicationModelBean;
    }

    public void setNewContent(String newContent) {
        this.newContent = newContent;
    }
    
    /**
     * Replaces old content with new content for the application.
     */
    public void useNewVerticalMessageContent() {
        // Does nothing when no application is selected.
        SurfaceApplicationDto currentApp = surfaceApplicationModelBean.getSelectedSurfaceApplication();
        if (currentApp != null) {
            VerticalMessageDataHolder contentHolder = getCurrentApplicationContentHolder(currentApp);
            // Attaches a newly built holder to the application; for an existing holder this
            // reassigns the same object.
            currentApp.setVerticalMessageContent(contentHolder);
            // The type becomes IMAGE whatever it was before.
            contentHolder.setType(VerticalMessageComponentType.IMAGE);

            // Set the content even if the content string stays the same, 
            // because the same content can be set twice.
            contentHolder.setContent(newContent);
            // Without this flag, saveSurfaceList skips the holder and the new content is not
            // persisted.
            currentApp.flagContentChanged();
        }
    }

    /**
     * An existing holder is returned untouched; only a newly built one gets its application and
     * message references filled in.
     */
    private VerticalMessageDataHolder getCurrentApplicationContentHolder(SurfaceApplicationDto application) {
        VerticalMessageDataHolder contentHolder = application.getVerticalMessageContent();
        if (contentHolder == null) {
            contentHolder = new VerticalMessageDataHolder();
            setValuesForNewContentHolder(contentHolder);
        }
        return contentHolder;
    }

    private void setValuesForNewContentHolder(VerticalMessageDataHolder contentHolder) {
        if (contentHolder != null) {
            Integer touchApplicationId = surfaceApplicationModelBean.getSelectedSurfaceApplicationId();
            // A SurfaceApplication carrying only the selected id, used purely as a reference for
            // the holder.
            SurfaceApplication currentApp = new SurfaceApplication();
            currentApp.setId(touchApplicationId);
            contentHolder.setSurfaceApplication(currentApp);
            // Links the holder to the active message so the save associates the content with it.
            contentHolder.setVerticalMessage(verticalMessageModel.getVerticalMessage());
        }
    }

    /**
     * Returns an empty string when the selected application has no holder yet.
     */
    public String getSelectedApplicationContent() {
        VerticalMessageDataHolder selectedAppContentHolder = surfaceApplicationModelBean.getSelectedSurfaceApplication().getVerticalMessageContent();
        if (selectedAppContentHolder != null) {
            return selectedAppContentHolder.getContent();
        }
        return "";
    }
    
    public void saveSurfaceList() {   
        try {
            List<VerticalMessageDataHolder> contentHolders = new ArrayList<VerticalMessageDataHolder>();
            List<SurfaceApplicationDto> applications = surfaceApplicationModelBean.getSurfaceApplications();
            
            // Only applications that are both flagged changed and have a holder are saved;
            // untouched ones are left out.
            for (SurfaceApplicationDto app : applications) {
                VerticalMessageDataHolder contentHolder = app.getVerticalMessageContent();
                if (app.isContentChanged() && contentHolder != null) {
                    contentHolders.add(contentHolder);
                }
            }
            
            // Every ticket surface is saved whether edited or not. Its text content is serialised
            // to JSON, the holder reuses the existing text content id, and the surface is a
            // SurfaceTicket that carries the template id.
            for (TicketSurfaceDto ticket : ticketTemplateModelBean.getTicketSurfaces()) {
                String content = JsonUtil.convert(ticket.getTextContent());
                VerticalMessageDataHolder holder = new VerticalMessageDataHolder();
                Surface surface = new SurfaceTicket();
                surface.setId(ticket.getTicketTemplateId());
                holder.setId(ticket.getTextContentId());
                holder.setSurfaceApplication(surface);
                holder.setType(VerticalMessageComponentType.TICKET_TEXT);
                holder.setContent(content);
                contentHolders.add(holder);
            }

            // Removes the previously stored icon before saving, in case a new one was uploaded.
            verticalMessageModel.deleteOldVerticalMessageIcon();
            VerticalMessage currentVerticalMessage = verticalMessageModel.getVerticalMessage();
            // The workstation message comes from the raw request parameter "workstationMessage";
            // if the parameter is absent it is null, which passes the length check.
            currentVerticalMessage.setWorkstationMessage(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap().get("workstationMessage"));
            // Runs after the value is put on the message but before the service call. An over-long
            // text throws before anything is persisted, but it stays on the in-memory message.
            this.checkWorkstationMessage(currentVerticalMessage.getWorkstationMessage());
            // The id of the returned message becomes the current selection below.
            VerticalMessage updatedVerticalMessage = verticalMessageService.saveVerticalMessageApplicationContent(currentVerticalMessage, contentHolders);
            // Reset ticket templates
            ticketTemplateModelBean.reset();
            // Clears the cached list and reloads it right away.
            verticalMessageModel.resetVerticalMessageList();
            verticalMessageModel.getAllVerticalMessages();
            verticalMessageModel.setUploadedCampaignIcon(null);
            // setCurrentVerticalMessageId reloads the message from the DAO and clears the
            // uploaded-icon marker.
            verticalMessageModel.setCurrentVerticalMessageId(updatedVerticalMessage.getId());
            surfaceApplicationModelBean.reset();

            MessageUtil.addFacesInfoMessage(null, "explorer.content.save.success");
        } catch (QException error) {
            // The exception parameters are scanned for known keys, and each match adds that error
            // message; other keys show nothing. For example, checkWorkstationMessage passes
            // {message, key}, so only the second entry matches.
            for (String param : error.getParameters()) {
                if (param.equalsIgnoreCase("error.vm.name.exists")) {
                    MessageUtil.addFacesErrorMessage(null, "error.vm.name.exists");
                }
                if(param.equalsIgnoreCase("error.vm.workstation.message.length")) {
                    MessageUtil.addFacesErrorMessage(null, "error.vm.workstation.message.length");
                }
                if (param.equalsIgnoreCase("error.content.save.failed")) {
                    MessageUtil.addFacesErrorMessage(null, "error.content.save.failed");
                }
            }
        }
    }
    
    /**
     * A null message passes, and a longer one throws E5001 with the text and the length key as
     * parameters.
     */
    private void checkWorkstationMessage(String message) throws QException {
        if (message != null && message.length() > WORKSTATION_MESSAGE_MAX_LENGTH) {
            throw new QException(QExceptionCode.E5001, new String[]{message, "error.vm.workstation.message.length"});
        }
    }
    
    /**
     * Replaces the model in the session map under "surfaceApplicationModelBean" and in this field,
     * so the page and this bean share the new empty instance.
     */
    private void reInitializeSurfaceExplorerModels() {
        
        SurfaceApplicationModelBean newModel = new SurfaceApplicationModelBean();
        FacesContext.getCurrentInstance().getExternalContext().getSessionMap().put("surfaceApplicationModelBean", newModel);
        surfaceApplicationModelBean = newModel;
    }

    /**
     * Resets both models so they reload for the current message; returning null keeps JSF on the
     * same view.
     */
    public String viewInSurfaceExplorer() {
        surfaceApplicationModelBean.reset();
        ticketTemplateModelBean.reset();
        // Stay on the current page
        return null;
    }

    /**
     * The new message is created first, so the fresh models and tickets start empty for it.
     */
    public void startNewVerticalMessage() {
        verticalMessageModel.newVerticalMessage();
        reInitializeSurfaceExplorerModels();
        ticketTemplateModelBean.reset();
    }

    /**
     * An id of -1 marks an unsaved new message, so only ids of zero or more reach the service
     * delete.
     */
    public void deleteVerticalMessage() {
        Integer currentVerticalMessageId = verticalMessageModel.getCurrentVerticalMessageId();
        if (currentVerticalMessageId != null && currentVerticalMessageId > -1) {
            FacesContext currentInstance = FacesContext.getCurrentInstance();
            try {
                verticalMessageService.deleteVerticalMessage(currentVerticalMessageId);
                // The icon file is removed only after the service delete succeeds; if the service
                // throws, the file and the models are left as they were.
                verticalMessageModel.deleteCampaignIconFile();
                surfaceApplicationModelBean.reset();
                ticketTemplateModelBean.reset();
                verticalMessageModel.resetVerticalMessageList();
                // Also clears the loaded message, because setCurrentVerticalMessageId(null) sets
                // it to null.
                verticalMessageModel.setCurrentVerticalMessageId(null);
                currentInstance.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_INFO, MessageUtil.getLabel("verticalmessage.deleted"), null));
            } catch (QException e) {
                MessageUtil.addDeleteFailureMessage("journey", e);
                // Logged at debug level only; the user sees the failure through
                // addDeleteFailureMessage.
                log.debug("Error trying to delete journey. Cause: " + e.getMessage(), QException.getQPStackTrace(e));
            }
            
        } else {
            if (log.isDebugEnabled()) {
                log.debug("currentVerticalMessageId was null, could not delete");
            }
        }
    }

    public void discardChanges() {
        // A saved message is reloaded into the views; with no message or a new one, the bean is
        // reset and a fresh message is started.
        if ((verticalMessageModel.getCurrentVerticalMessageId() != null && !verticalMessageModel.getCurrentVerticalMessageId().equals(-1))) {
            viewInSurfaceExplorer();
        } else {
            verticalMessageModel.resetBean();
            startNewVerticalMessage();
        }
    }
}
