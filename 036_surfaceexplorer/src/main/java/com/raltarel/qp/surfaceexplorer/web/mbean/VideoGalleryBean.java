package com.raltarel.qp.surfaceexplorer.web.mbean;

import com.raltarel.elk.cms.api.FileService;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.domain.mcm.MediaChannelManagerRemote;
import com.raltarel.qp.core.domain.mcm.Program;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.surfaceexplorer.util.MessageUtil;

import java.io.File;
import java.util.List;

import javax.ejb.EJB;
import javax.faces.application.FacesMessage;
import javax.faces.event.ActionEvent;

import org.apache.commons.io.FilenameUtils;
import org.richfaces.event.UploadEvent;
import org.richfaces.model.UploadItem;

/**
 * Lists, uploads and deletes video files in the folder named by the system parameter
 * "media.content.customerJourneyContentPath".
 */
public class VideoGalleryBean {
    
    private FileService fileService;
    
    @EJB
    private MediaChannelManagerRemote mediaChannelManager;
    
    @EJB
    private CentralSystemManager centralSystemManager;
    
    private int scrollerPage;
    
    private String videoToDelete;
    
    private List<Program> playlistsUsingSameVideo;
  
    /**
     * Gets the list of available video filenames.
     * @return
     * @throws QException 
     */
    public List<String> getAllVideos() throws QException {
        String customerJourneyContentPath = getCustomerJourneyContentPath();
        return fileService.getVideoFilenamesForUseInUrls(customerJourneyContentPath);
    }
    
    /**
     * Upload listener method for uploading videos from a file chooser.
     * @param event
     * @return
     * @throws Exception 
     */
    public String uploadListener(UploadEvent event) throws Exception {
        UploadItem item = event.getUploadItem();
        File file = item.getFile();
        String customerJourneyContentPath = getCustomerJourneyContentPath();

        // An empty returned name counts as a failed upload. Returning null keeps the current page.
        if (fileService.saveTempFile(file, item.getFileName(), customerJourneyContentPath).equals("")) {
            MessageUtil.addFacesMessage(FacesMessage.SEVERITY_ERROR, null, "fg.upload.failed");
        }
        return null;
    }
    
    /**
     * Gets the allowed video file types.
     * @return
     * @throws QException 
     */
    public String getAllowedVideoTypes() throws QException {
        return fileService.getAllowedVideoTypes();
    }

    /**
     * Deletes a video file from the content folder, if it isn't used by any playlist.
     * @throws QException 
     */
    public void deleteVideo() throws QException {
        // Relies on setVideoToDelete having filled playlistsUsingSameVideo. A video used by any
        // playlist, or a name with a path part, is left in place without a message.
        if ((playlistsUsingSameVideo == null || playlistsUsingSameVideo.isEmpty()) && isFileNameWithoutPath(videoToDelete)) {
            String customerJourneyContentPath = getCustomerJourneyContentPath();
            fileService.deleteFile(videoToDelete, customerJourneyContentPath);
        }
    }

    /**
     * True only for a bare file name. null, ".", "..", and anything FilenameUtils.getName would
     * shorten (for example "a/b.mp4" to "b.mp4") are rejected.
     */
    private static boolean isFileNameWithoutPath(String name) {
        return name != null && name.equals(FilenameUtils.getName(name))
                && !name.equals(".") && !name.equals("..");
    }
    
    /**
     * Action listener called when a file is rejected because of wrong type.
     * @param event 
     */
    public void fileTypeRejected(ActionEvent event) {
        MessageUtil.addFacesMessage(FacesMessage.SEVERITY_ERROR, null, "fg.file.type.rejected");
    }
    
    public int getScrollerPage() {
        return scrollerPage;
    }

    public void setScrollerPage(int scrollerPage) {
        this.scrollerPage = scrollerPage;
    }

    public String getVideoToDelete() {
        return videoToDelete;
    }

    /**
     * Setting the name also looks up the playlists using that file, so deleteVideo sees current
     * usage.
     */
    public void setVideoToDelete(String videoToDelete) throws QException {
        this.videoToDelete = videoToDelete;
        checkIfVideoCanBeDeleted();
    }
 
    @EJB
    public void setFileService(FileService fileService) {
        this.fileService = fileService;
    }


    public void setPlaylistsUsingSameVideo(List<Program> playlistsUsingSameVideo) {
        this.playlistsUsingSameVideo = playlistsUsingSameVideo;
    }

    public List<Program> getPlaylistsUsingSameVideo() {
        return playlistsUsingSameVideo;
    }

    /**
     * Checks if the selected file is deletable, i.e. not used by any playlist.
     * @throws QException 
     */
    private void checkIfVideoCanBeDeleted() throws QException {
        playlistsUsingSameVideo = mediaChannelManager.getPlaylistsWithFile(videoToDelete);
    }
    
    /**
     * The parameter is read on every call, so a changed path applies at once.
     */
    private String getCustomerJourneyContentPath() {
        return centralSystemManager.getSystemParameterValueForDefaultAgentProfile("media.content.customerJourneyContentPath");
    }
}
