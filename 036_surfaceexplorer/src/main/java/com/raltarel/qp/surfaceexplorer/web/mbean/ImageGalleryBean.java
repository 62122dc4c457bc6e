/*
 * Backs a page that lists, uploads and deletes images in the folder named by the customer journey
 * content path system parameter; every file call re-reads that parameter, so the folder follows
 * the current setting. Deletion takes two steps: setImageToDelete stores the name and looks up the
 * vertical messages and playlists that use it, and deleteImage then removes the file only if both
 * lookups came back empty. Upload and listing go through FileService, and thumbnails are served
 * from the thumbnail root joined to the same folder path.
 */
package com.raltarel.qp.surfaceexplorer.web.mbean;

import com.raltarel.elk.cms.api.FileService;
import com.raltarel.qp.cms.api.FilenameUrlCoder;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.domain.mcm.MediaChannelManagerRemote;
import com.raltarel.qp.core.domain.mcm.Program;
import com.raltarel.qp.core.domain.vm.VerticalMessage;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.surfaceexplorer.manager.VerticalMessageService;
import com.raltarel.qp.surfaceexplorer.util.MessageUtil;

import java.io.File;
import java.util.List;

import javax.ejb.EJB;
import javax.faces.application.FacesMessage;
import javax.faces.event.ActionEvent;

import org.richfaces.event.UploadEvent;
import org.richfaces.model.UploadItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageGalleryBean {

  private static Logger logger = LoggerFactory.getLogger(ImageGalleryBean.class);

  private FileService fileService;
  private VerticalMessageService verticalMessageService;
  
  @EJB
  private MediaChannelManagerRemote mediaChannelManager;

  @EJB
  private CentralSystemManager centralSystemManager;
 
  /**
   * Current page of the image scroller, kept so the view can return to the same page.
   */
  private int scrollerPage;
  /**
   * Name of the image chosen for deletion; empty until setImageToDelete is called.
   */
  private String imageToDelete = "";

  /**
   * Results of the last usage lookup; both stay null until an image is chosen, and null is treated
   * the same as empty.
   */
  private List<VerticalMessage> verticalMessagesUsingSameImage;
  private List<Program> playlistsUsingSameImage;

  public List<String> getAllImages() throws QException {
    String customerJourneyContentPath = getCustomerJourneyContentPath();
    return fileService.getImageFilenames(customerJourneyContentPath);
  }

  /**
   * Passes the uploaded file and its original name to FileService, which places it under the
   * configured content path.
   */
  public void uploadListener(UploadEvent event) throws Exception {
    UploadItem item = event.getUploadItem();
    File file = item.getFile();
    String customerJourneyContentPath = getCustomerJourneyContentPath();
    fileService.saveTempFile(file, item.getFileName(), customerJourneyContentPath);
  }

  public String getAllowedImageTypes() throws QException {
    return fileService.getAllowedImageTypes();
  }

  /**
   * Adds a global error message (null client id) when the upload component rejects a file's type.
   */
  public void fileTypeRejected(ActionEvent event) {
    MessageUtil.addFacesMessage(FacesMessage.SEVERITY_ERROR, null, "fg.file.type.rejected");
  }

  /**
   * Stops without a message if either list holds any entry, so an image still used by a journey or
   * playlist is kept; this check depends on setImageToDelete having run first.
   */
  public void deleteImage() throws QException {
    if ((verticalMessagesUsingSameImage != null && !verticalMessagesUsingSameImage.isEmpty())
      || (playlistsUsingSameImage != null && !playlistsUsingSameImage.isEmpty())) {
      return;
    }
    String customerJourneyContentPath = getCustomerJourneyContentPath();
    fileService.deleteFile(imageToDelete, customerJourneyContentPath);
  }

  private void checkIfImageCanBeDeleted() throws QException {
    // Vertical messages store the image with a leading slash, so the name is prefixed here, while
    // playlists are searched with the bare name.
    verticalMessagesUsingSameImage = verticalMessageService.getVerticalMessagesWithImage(
      "/" + imageToDelete);
    playlistsUsingSameImage = mediaChannelManager.getPlaylistsWithFile(imageToDelete);
  }

  public int getScrollerPage() {
    return scrollerPage;
  }

  public void setScrollerPage(int scrollerPage) {
    this.scrollerPage = scrollerPage;
  }

  /**
   * Falls back to the stored name when decoding fails, logging only a warning, so the view always
   * gets some text.
   */
  public String getDisplayNameOfImageToDelete() {
    String decodedFilename = imageToDelete;
    try {
      decodedFilename = new FilenameUrlCoder().decodeFilename(imageToDelete);
    } catch (QException e) {
      logger.warn(e.getMessage());
    }
    return decodedFilename;
  }

  /**
   * The field is assigned before the lookup, so if the lookup throws, the new name stays set and
   * the usage lists keep their earlier values.
   */
  public void setImageToDelete(String imageToDelete) throws QException {
    this.imageToDelete = imageToDelete;
    // At the same time as we set the image to delete,
    // we find whether it is being used in any journeys or playlists
    checkIfImageCanBeDeleted();
  }

  public List<VerticalMessage> getVerticalMessagesUsingSameImage() {
    return verticalMessagesUsingSameImage;
  }

  @EJB
  public void setFileService(FileService fileService) {
    this.fileService = fileService;
  }

  @EJB
  public void setVerticalMessageService(VerticalMessageService verticalMessageService) {
    this.verticalMessageService = verticalMessageService;
  }

  /**
   * Replaces the lookup result; an empty or null list here makes deleteImage go ahead.
   */
  public void setPlaylistsUsingSameImage(List<Program> playlistsUsingSameImage) {
    this.playlistsUsingSameImage = playlistsUsingSameImage;
  }

  public List<Program> getPlaylistsUsingSameImage() {
    return playlistsUsingSameImage;
  }
  
  /**
   * Joins the two parameters with no separator, so any slash between them has to be part of the
   * configured values.
   */
  public String getThumbnailServletPath() throws QException {
    String customerJourneyContentPath = getCustomerJourneyContentPath();
    String thumbernailServletRoot = getThumbernailServletRoot();
    
    return thumbernailServletRoot + customerJourneyContentPath;
  }

  private String getCustomerJourneyContentPath() {
    return centralSystemManager.getSystemParameterValueForDefaultAgentProfile("media.content.customerJourneyContentPath");
  }
  
  private String getThumbernailServletRoot() {
    return centralSystemManager.getSystemParameterValueForDefaultAgentProfile("media.content.thumbnailServletRoot");
  }
}
