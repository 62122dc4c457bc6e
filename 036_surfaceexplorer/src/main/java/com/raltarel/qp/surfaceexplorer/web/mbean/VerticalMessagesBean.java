/*
 * Holds the selected vertical message and the state of its campaign icon upload, and serves as the
 * model that SurfaceExplorerBean reads and resets. currentVerticalMessageId selects the message:
 * null means none, -1 means a new unsaved one, and any other value is loaded through the DAO. An
 * uploaded icon is resized to 32x32 and written to the campaign icon folder at once, with its
 * stored name put on the in-memory message. uploadedCampaignIcon marks that such a file exists,
 * and deleteUploadedCampaignIcon removes it when the selection changes or is reset. The message
 * list is cached in vmList until resetVerticalMessageList clears it.
 */
package com.raltarel.qp.surfaceexplorer.web.mbean;

import com.raltarel.elk.cms.api.FileService;
import com.raltarel.qp.cms.util.image.ImageCalculator;
import com.raltarel.qp.cms.util.image.ImageTransformer;
import com.raltarel.qp.cms.util.image.ImageTransformerImpl;
import com.raltarel.qp.cms.util.image.RenderToolsImpl;
import com.raltarel.qp.core.domain.vm.VerticalMessage;
import com.raltarel.qp.core.domain.vm.VerticalMessageDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.surfaceexplorer.util.MessageUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.ejb.EJB;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.richfaces.event.UploadEvent;
import org.richfaces.model.UploadItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Backing bean for the campaign page
 */
public class VerticalMessagesBean {
    
    private final static Logger log = LoggerFactory.getLogger(VerticalMessagesBean.class);
    
    private static final String START_PAGE = "/pages/noCampaignSelected.xhtml";
    
    /**
     * null means no selection and -1 means a new, unsaved message.
     */
    private Integer currentVerticalMessageId = null;
    private VerticalMessage verticalMessage;
    private List<VerticalMessage> vmList;
    /**
     * Empty by default, which matches every name, since contains("") is true.
     */
    private String vmFilter = "";

    @EJB
    private VerticalMessageDao verticalMessageDao;

    @EJB
    private FileService fileService;

    /**
     * Non-null means an icon file was already written for the current message but not yet saved
     * with it.
     */
    private UploadItem uploadedCampaignIcon;
    
    private static final int ICON_WIDTH = 32;
    private static final int ICON_HEIGHT = 32;
   
    private final ImageTransformer imageTransformer = new ImageTransformerImpl(new RenderToolsImpl(), new ImageCalculator());

    /**
     * The pending icon is deleted first, while verticalMessage still names it, before the message
     * is replaced.
     */
    public void newVerticalMessage() {
        if (log.isDebugEnabled()) {
            log.debug("Starting creation of new vertical message");
        }
        this.deleteUploadedCampaignIcon();
        this.verticalMessage = new VerticalMessage();
        this.verticalMessage.setId(-1);
        this.verticalMessage.setServiceMappings(null);
        this.currentVerticalMessageId = -1;
        this.setUploadedCampaignIcon(null);
    }

    public List<VerticalMessage> getAllVerticalMessages() {
        if (vmList == null) {
            // Loaded once, then served from the cache until resetVerticalMessageList sets it back
            // to null.
            vmList = verticalMessageDao.getAllVerticalMessages();
        }
        return vmList;
    }

    public Integer getCurrentVerticalMessageId() {
        return currentVerticalMessageId;
    }

    public void setCurrentVerticalMessageId(Integer newVerticalMessageId) {
        // Must run before the message is swapped, because it deletes the file named by the current
        // message's icon.
        this.deleteUploadedCampaignIcon();

        if (newVerticalMessageId != null && !newVerticalMessageId.equals(-1)) {
            this.verticalMessage = verticalMessageDao.getVerticalMessage(newVerticalMessageId);
        } else {
            this.verticalMessage = null;
        }
        this.currentVerticalMessageId = newVerticalMessageId;
        this.setUploadedCampaignIcon(null);
    }

    public VerticalMessage getVerticalMessage() {
        // Loads lazily when only the id is known, for example after resetBean or after the message
        // field is cleared.
        if (verticalMessage == null && currentVerticalMessageId != null) {
            verticalMessage = verticalMessageDao.getVerticalMessage(currentVerticalMessageId);
        }
        return verticalMessage;
    }

    public void setVerticalMessage(VerticalMessage verticalMessage) {
        this.verticalMessage = verticalMessage;
    }

    /**
     * Reads straight from the DAO without touching the bean's state; deleteOldVerticalMessageIcon
     * uses it to see the stored icon.
     */
    public VerticalMessage getVerticalMessage(Integer verticalMessageId) {
        return verticalMessageDao.getVerticalMessage(verticalMessageId);
    }

    public List<SelectItem> getSelectItems() {
        // Queries the DAO on every call instead of using the vmList cache.
        List<VerticalMessage> allVerticalMessages = verticalMessageDao.getAllVerticalMessages();
        List<SelectItem> retList = new ArrayList<SelectItem>();
        for (VerticalMessage vm : allVerticalMessages) {

            retList.add(new SelectItem(vm.getId(), vm.getName()));
        }
        return retList;
    }
    
    public void setSelectItems(String vmName) {
    }
    
    public String getVmFilter() {
        return vmFilter;
    }

    public void setVmFilter(String vmFilter) {
        this.vmFilter = vmFilter;
    }
    
    public void resetVerticalMessageList() {
        this.vmList = null;
    }

    public void imageUploadListener(UploadEvent event) throws Exception {
        // A repeated upload first deletes the file from the earlier upload, whose name is on the
        // message.
        if (null != uploadedCampaignIcon) {
            fileService.deleteFile(verticalMessage.getIcon(), "verticalmessaging/campaignicons/");
        }
        UploadItem item = event.getUploadItem();
        this.setUploadedCampaignIcon(item);
        // On failure the upload marker is cleared and an error is shown; the exception is not
        // rethrown.
        try {
            this.saveCampaignIcon();
        } catch (IOException e) {
            this.setUploadedCampaignIcon(null);
            MessageUtil.addFacesErrorMessage(null, "error.save.icon");
            return;
        } catch (QException e) {
            this.setUploadedCampaignIcon(null);
            MessageUtil.addFacesErrorMessage(null, "error.save.icon");
            return;
        }
    }

    public String getRandomValueForLayoutReRendering() {
        // Changes on every call, for example "reRender1700000000000", so the value differs on each
        // render.
        return "reRender" + System.currentTimeMillis();
    }

    public void saveCampaignIcon() throws QException, IOException {

        byte[] data = null;

        if (uploadedCampaignIcon != null) {
            //Strip any path, just in case...
            String strippedFilename = FilenameUtils.getName(uploadedCampaignIcon.getFileName());
            String fileExtension = FilenameUtils.getExtension(strippedFilename);
            FileInputStream fis = new FileInputStream(uploadedCampaignIcon.getFile());
            // The buffer is sized to the file length cast to int and filled with a single read
            // call.
            data = new byte[(int) uploadedCampaignIcon.getFile().length()];
            fis.read(data);
            byte[] resizedImage = imageTransformer.resize(data, fileExtension, ICON_WIDTH, ICON_HEIGHT, true);
            // The returned name is the one stored and may differ from the upload name, so that is
            // the name recorded as the icon.
            strippedFilename = fileService.saveFile(strippedFilename, "verticalmessaging/campaignicons/", resizedImage);
            verticalMessage.setIcon(strippedFilename);

            fis.close();
            // The temporary upload file is removed once the resized copy is stored.
            uploadedCampaignIcon.getFile().delete();
        }
    }

    public void deleteCampaignIconFile() throws QException {
        // Null, empty and whitespace-only icon names are skipped.
        if (verticalMessage.getIcon() != null && verticalMessage.getIcon().trim().length() > 0) {
            fileService.deleteFile(verticalMessage.getIcon(), "verticalmessaging/campaignicons/");
        }
    }

    public void deleteCampaignIconFile(String iconName) throws QException {
        // Null and empty names are skipped; unlike the no-argument overload, a whitespace-only
        // name is passed on.
        if (null != iconName && !iconName.equals("")) {
            fileService.deleteFile(iconName, "verticalmessaging/campaignicons/");
        }
    }

    /**
     * Leaves the verticalMessage field as it is; only the id, list cache and upload marker are
     * cleared.
     */
    public void resetBean() {
        this.deleteUploadedCampaignIcon();
        this.resetVerticalMessageList();
        this.currentVerticalMessageId = null;
        this.setUploadedCampaignIcon(null);
    }

    public boolean filterVerticalMessage(Object filterObject) {
        if (filterObject != null) {
            // Case-insensitive substring match using the view locale; for example, the filter
            // "Sale" matches "Summer sale". A blank name is compared as "" and so matches only an
            // empty filter.
            Locale currentLocale = FacesContext.getCurrentInstance().getViewRoot().getLocale();
            VerticalMessage vm = (VerticalMessage) filterObject;
            String namePart = StringUtils.isBlank(vm.getName()) ? "" : vm.getName().toLowerCase(currentLocale);
            String filterCompareStr = vmFilter.toLowerCase(currentLocale);
            return namePart.contains(filterCompareStr);
        }
        return false;
    }

    public void deleteOldVerticalMessageIcon() {
        /*
         Once a new icon has been uploaded, we should delete the old one
         * it would either be the one in the verticalMessage or for new messages, none stored
         * so we don't have to save the old one somewhere.
         */
        if (null != uploadedCampaignIcon) {
            try {
                // Only for a saved message. If the stored icon differs from the one on the
                // in-memory message, a new upload has replaced it, so the stored file is deleted;
                // for example, stored "a.png" against in-memory "b.png" deletes "a.png".
                if (null != currentVerticalMessageId && !currentVerticalMessageId.equals(-1)) {
                    VerticalMessage vm = getVerticalMessage(currentVerticalMessageId);
                    if (null != vm) {
                        String icon = vm.getIcon();
                        if (null != icon && !icon.equals(verticalMessage.getIcon())) {
                            deleteCampaignIconFile(icon);
                        }
                    }
                }
            } catch (QException e) {
                // Errors are shown and logged, not thrown, so the surrounding save goes on.
                MessageUtil.addFacesMessage(FacesMessage.SEVERITY_ERROR, null, e.getMessage());
                log.error("Error trying to delete campaign icon. Cause: " + e.getMessage(), QException.getQPStackTrace(e));
            }
        }
    }

    /**
     * Deletes the file named by the current message's icon, and only when an upload marker is set.
     */
    public void deleteUploadedCampaignIcon() {
        if (null != uploadedCampaignIcon) {
            try {
                deleteCampaignIconFile(verticalMessage.getIcon());
            } catch (QException e) {
                MessageUtil.addFacesMessage(FacesMessage.SEVERITY_ERROR, null, e.getMessage());
                log.error("Error trying to delete campaign icon. Cause: " + e.getMessage(), QException.getQPStackTrace(e));
            }
        }
    }

    public UploadItem getUploadedCampaignIcon() {
        return uploadedCampaignIcon;
    }

    public void setUploadedCampaignIcon(UploadItem uploadedCampaignIcon) {
        this.uploadedCampaignIcon = uploadedCampaignIcon;
    }
}
