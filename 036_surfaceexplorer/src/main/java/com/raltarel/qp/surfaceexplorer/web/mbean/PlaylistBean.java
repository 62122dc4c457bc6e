/*
 * Backs a playlist editor page: it holds the playlist being edited, its slide list, the selected
 * slide and an uploaded icon. Slides are kept as real slides followed by placeholder dummy slides
 * with play order -1, padded to nine entries, and numberOfDummies must match the trailing dummies.
 * newSlide, deleteSlide and reorderSlide change the list and then call changePlayOrder to renumber
 * real slides from 1. newSlide classes a URL as video, image, link or unknown using file-type
 * lists and paths read from system parameters. Icon uploads are scaled to 32x32 and stored through
 * the file service, and resetBean or deleteOldPlaylistIcon remove icon files no longer wanted.
 */
package com.raltarel.qp.surfaceexplorer.web.mbean;

import com.raltarel.elk.cms.api.FileService;
import com.raltarel.qp.cms.util.image.ImageCalculator;
import com.raltarel.qp.cms.util.image.ImageTransformer;
import com.raltarel.qp.cms.util.image.ImageTransformerImpl;
import com.raltarel.qp.cms.util.image.RenderToolsImpl;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.domain.mcm.Program;
import com.raltarel.qp.core.domain.mcm.Slide;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.surfaceexplorer.util.MessageUtil;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;
import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.validator.routines.UrlValidator;
import org.richfaces.event.UploadEvent;
import org.richfaces.model.UploadItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaylistBean {

    /** The log. */
    private static final Logger log = LoggerFactory.getLogger(PlaylistBean.class);

    protected static final String START_PAGE = "/pages/noPlaylistSelected.xhtml";

    protected static final String DRAG_MEDIA_TYPE = "mediaType";
    protected static final String DRAG_SLIDE_TYPE = "slideType";

    // Maximum number of dummy slides in the list
    protected static final int MAX_NO_OF_DUMMIES = 8;

    /**
     * Play order marking a dummy slide; newSlide also takes this value as droppedAt to mean "place
     * at the first dummy".
     */
    protected static final int PLAY_ORDER_DUMMY = -1;
    protected static final int PLAY_ORDER_FIRST = 1;

    protected static final int SLIDE_MIN_DURATION = 1;
    protected static final int SLIDE_MAX_DURATION = 3600;
    protected static final String URL_DUMMY = "";

    protected static final String FILETYPE_IMAGES_PATH = "/images/filetypes/";

    /**
     * Null when no playlist is open, as after resetBean, and -1 for a new playlist not yet stored.
     */
    private Integer currentPlaylistId = null;
    private Program playlist;
    private String playlistFilter = "";

    private Slide currentSlide;
    private Slide modifiedSlide;

    private List<Slide> slides;
    /**
     * Count of dummy slides at the tail of slides; each method here that adds or removes a dummy
     * updates it, and index arithmetic such as slides.size() - numberOfDummies depends on it
     * matching the list.
     */
    private int numberOfDummies;
    
    private String fileGalleryCaller;

    private List<SelectItem> selectImagePositionItems;
    private List<SelectItem> selectVideoPositionItems;

    /**
     * Set once an icon upload has been saved in this edit and cleared if saving fails; resetBean
     * and deleteOldPlaylistIcon check it to decide whether an icon file should be removed.
     */
    private UploadItem uploadedPlaylistIcon;

    private static final int ICON_WIDTH = 32;
    private static final int ICON_HEIGHT = 32;

    private final ImageTransformer imageTransformer = new ImageTransformerImpl(new RenderToolsImpl(),
            new ImageCalculator());

    /**
     * URL of the file-browser item clicked, set from the page before fileClicked runs.
     */
    private String clickedUrl;
    
    @EJB
    private CentralSystemManager centralSystemManager;

    @EJB
    private FileService fileService;

    /**
     * Position choices are built once here, so the resource bundle from MessageUtil must be
     * reachable when the bean is created.
     */
    public PlaylistBean() {
        fillImagePositionSelectItems();
        fillVideoPositionSelectItems();
    }

    public void newPlaylist() {
        if (log.isDebugEnabled()) {
            log.debug("Starting creation of new playlist");
        }
        playlist = new Program();
        // Id -1 marks a playlist that is not yet stored.
        playlist.setId(-1);
        playlist.setSlides(new ArrayList<Slide>());
        // The editor's slide list is separate from the playlist's own list and starts without
        // dummies; the first newSlide pads it.
        slides = new ArrayList<Slide>();
        currentPlaylistId = -1;
        numberOfDummies = 0;
        uploadedPlaylistIcon = null;
    }

    /**
     * The parameter droppedAt is the play order at which the new slide is inserted,
     * or -1 which means that an item from the file browser is clicked and that it should
     * be placed at the first dummy.
     * @param droppedAt
     */
    public void newSlide(String url, int droppedAt) {
        // Defaults for each new slide: id 0, ten seconds on screen and position "fit".
        Slide slide = new Slide();
        slide.setId(0);
        slide.setTimeToDisplay(10);
        slide.setPosition("fit");
        slide.setProgram(getPlaylist());
        slide.setUrl(url);
        try {
            // Check if the slide is a video slide.
            if (url.contains(".")) {
                String thumbernailServletRoot = getThumbnailServletRoot();
                // Text after the last dot, e.g. "clips/intro.MP4" gives "MP4", compared
                // case-insensitively with each comma-separated configured type after trimming.
                String fileEnding = url.substring(url.lastIndexOf(".") + ".".length(), url.length());
                String contentVideoTypesValue = centralSystemManager
                        .getSystemParameterValueForDefaultAgentProfile("com.raltarel.qp.content.videotypes");
                String[] videoTypes = contentVideoTypesValue.split(",");
                boolean foundEnding = false;
                for (int i = 0; i < videoTypes.length; i++) {
                    if (fileEnding.equalsIgnoreCase(videoTypes[i].trim())) {
                        slide.setFileType("video");
                        // The icon name comes from the configured entry, so "mp4" in the list
                        // gives /images/filetypes/mp4.png whatever the case in the URL.
                        slide.setIconPath(FILETYPE_IMAGES_PATH + videoTypes[i].trim() + ".png");
                        foundEnding = true;
                        break;
                    }
                }

                // Check if the slide is an image slide.
                if (!foundEnding) {
                    String contentImageTypesValue = centralSystemManager
                            .getSystemParameterValueForDefaultAgentProfile("com.raltarel.qp.content.imagetypes");
                    String customerJourneyContentPath = centralSystemManager.getSystemParameterValueForDefaultAgentProfile("media.content.customerJourneyContentPath");
                    String[] imageTypes = contentImageTypesValue.split(",");
                    for (int j = 0; j < imageTypes.length; j++) {
                        if (fileEnding.equalsIgnoreCase(imageTypes[j].trim())) {
                            slide.setFileType("image");
                            // Image slides use a 48-pixel thumbnail requested from the thumbnail
                            // root, followed by the content path and the slide URL.
                            slide.setIconPath(thumbernailServletRoot + customerJourneyContentPath + url + "?width=48&amp;height=48");
                            foundEnding = true;
                            break;
                        }
                    }
                }

                // Check if the slide is a web link.
                if (!foundEnding) {
                    // Reached only when the extension matches neither list, so a link ending in a
                    // video or image type is classed by that type instead.
                    UrlValidator urlValidator = new UrlValidator();
                    if (urlValidator.isValid(url)) {
                        slide.setFileType("link");
                        slide.setIconPath(FILETYPE_IMAGES_PATH + "link-icon.png");
                        foundEnding = true;
                    }
                }
                
                if (!foundEnding) {
                    slide.setFileType("");
                    slide.setIconPath(FILETYPE_IMAGES_PATH + "unknown.gif");        
                }
            } else {
                slide.setFileType("");
                slide.setIconPath(FILETYPE_IMAGES_PATH + "unknown.gif");
            }
        } catch (Exception e) {
            slide.setFileType("");
            slide.setIconPath(FILETYPE_IMAGES_PATH + "unknown.gif");
        }
        
        // First slide: it gets play order 1 and the list is padded to nine entries, leaving eight
        // dummies.
        if (slides.size() == 0) {
            slide.setPlayOrder(PLAY_ORDER_FIRST);
            slides.add(slide);
            fillUpWithDummies();
        } else {
            // The value -1 comes from fileClicked; the slide replaces the first dummy.
            if (droppedAt == PLAY_ORDER_DUMMY) {
                dropAtDummy(slide);
            } else {
                // droppedAt is a 1-based play order. Example: 3 real slides and 6 dummies, drop at
                // 2: inserting at index 1 gives 10 entries, the last dummy is removed, leaving 9
                // entries with 5 dummies, and renumbering yields orders 1 to 4.
                slides.add(droppedAt - 1, slide);
                // If there are many dummies, only remove last.
                if (numberOfDummies > 1) {
                    slides.remove(slides.size() - 1);
                    numberOfDummies--;
                }
            }
            changePlayOrder();
        }
    }

    public void fileClicked() {
        newSlide(clickedUrl, PLAY_ORDER_DUMMY);
    }

    /**
     * Numbers entries 1, 2, 3 and so on by index and stops at the first dummy, which relies on all
     * dummies sitting at the tail; dummies keep -1.
     */
    public void changePlayOrder() {
        for (int i = 0; i < slides.size(); i++) {
            if (slides.get(i).getPlayOrder() != PLAY_ORDER_DUMMY) {
                slides.get(i).setPlayOrder(i + 1);
            } else {
                break;
            }
        }
    }

    public void deleteSlide() {
        // Relies on Slide equality to find the selected slide; nothing happens if none matches.
        if (slides.contains(currentSlide)) {
            slides.remove(currentSlide);
            setCurrentSlide(null);
            // Lists built by these methods hold eight dummies only when they have one real slide,
            // so removing it leaves only dummies and the list is emptied instead of padded.
            if (numberOfDummies == MAX_NO_OF_DUMMIES) {
                slides = new ArrayList<Slide>();
                numberOfDummies = 0;
            } else {
                // Tops back up to nine entries, e.g. 2 real and 7 dummies minus one real slide
                // gives 8 entries, then one dummy is added.
                fillUpWithDummies();
            }
            changePlayOrder();
            MessageUtil.addFacesMessage(FacesMessage.SEVERITY_INFO, null, "pe.slide.removed");
        }
    }

    public void fillUpWithDummies() {
        // An empty list stays empty, so a cleared list shows no dummies until the first slide
        // arrives.
        if (slides.size() == 0) {
            return;
        }
        int dummiesToAdd = 0;

        // Example: 4 entries receive 5 dummies; at nine or more entries with a dummy already
        // present nothing is added.
        if (slides.size() < 9) {
            // Fill the list up to 9 entries.
            dummiesToAdd = 9 - slides.size();
        } else if (numberOfDummies == 0) {
            // If no dummies exist a dummy is always added.
            dummiesToAdd = 1;
        }
        for (; dummiesToAdd > 0; dummiesToAdd--) {
            addDummySlideToSlides();
        }
    }

    /**
     * Dummy slides get no id, duration or type; only play order -1 and the dummy URL are set.
     */
    public void addDummySlideToSlides() {
        Slide dummySlide = new Slide();
        dummySlide.setPlayOrder(PLAY_ORDER_DUMMY);
        dummySlide.setUrl(URL_DUMMY);
        slides.add(dummySlide);
        numberOfDummies++;
    }

    /**
     * Both arguments are list elements, and the dragged slide takes the target's former play
     * order. Example: with A, B, C, dragging A onto C removes A and inserts at index 2, giving B,
     * C, A; dragging C onto A gives C, A, B.
     */
    public void reorderSlide(Slide draggedSlide, Slide droppedAt) {
        if (draggedSlide.equals(droppedAt)) {
            return;
        }
        // Eight dummies means a single real slide here, so there is nothing to reorder.
        if (numberOfDummies == MAX_NO_OF_DUMMIES) {
            return;
        }
        if (droppedAt.getPlayOrder() == PLAY_ORDER_DUMMY) {
            slides.remove(draggedSlide);
            // After the removal, index size - numberOfDummies is just before the first dummy,
            // making the dragged slide the last real slide.
            slides.add(slides.size() - numberOfDummies, draggedSlide);
        } else {
            slides.remove(draggedSlide);
            slides.add(droppedAt.getPlayOrder() - 1, draggedSlide);
        }
        changePlayOrder();
    }

    /**
     * Example: 3 real slides and 6 dummies: index 9 - 6 = 3 is replaced, leaving 5 dummies; when
     * the last dummy is used a new one is appended so a drop target remains.
     */
    private void dropAtDummy(Slide slide) {
        // Replace the first dummy with the slide.
        slides.set(slides.size() - numberOfDummies, slide);
        // Remove one dummy.
        numberOfDummies--;
        if (numberOfDummies == 0) {
            addDummySlideToSlides();
        }
    }

    public List<SelectItem> getSelectImagePositionItems() {
        return selectImagePositionItems;
    }

    /**
     * Values are the position keys stored on slides and labels come from the resource bundle;
     * image slides get four choices.
     */
    private void fillImagePositionSelectItems() {
        selectImagePositionItems = new ArrayList<SelectItem>();
        selectImagePositionItems.add(new SelectItem("center", MessageUtil.getResourceBundle().getString("pe.field.slide.position.center")));
        selectImagePositionItems.add(new SelectItem("fill", MessageUtil.getResourceBundle().getString("pe.field.slide.position.fill")));
        selectImagePositionItems.add(new SelectItem("fit", MessageUtil.getResourceBundle().getString("pe.field.slide.position.fit")));
        selectImagePositionItems.add(new SelectItem("stretch", MessageUtil.getResourceBundle().getString("pe.field.slide.position.stretch")));
    }

    public List<SelectItem> getSelectVideoPositionItems() {
        return selectVideoPositionItems;
    }

    /**
     * Video slides offer only center and fit, the latter matching the default set in newSlide.
     */
    private void fillVideoPositionSelectItems() {
        selectVideoPositionItems = new ArrayList<SelectItem>();
        selectVideoPositionItems.add(new SelectItem("center", MessageUtil.getResourceBundle().getString("pe.field.slide.position.center")));
        selectVideoPositionItems.add(new SelectItem("fit", MessageUtil.getResourceBundle().getString("pe.field.slide.position.fit")));
    }

    /**
     * This method handles an upload of an image.
     * It deletes a previously uploaded icon and saves the new one.
     *
     * @param event
     *            UploadEvent
     * @throws Exception
     */
    public void imageUploadListener(UploadEvent event) throws Exception {
	// A previous upload is deleted from the icon directory by its upload file name before the new
	// upload is taken.
	if (null != uploadedPlaylistIcon) {
	    String customerJourneyIconPath = getCustomerJourneyIconPath();
	    fileService.deleteFile(uploadedPlaylistIcon.getFileName(), customerJourneyIconPath);
	}
	uploadedPlaylistIcon = event.getUploadItem();
	try {
	    savePlaylistIcon();
	} catch (IOException e) {
	    uploadedPlaylistIcon = null;
	    MessageUtil.addFacesErrorMessage(null, "error.upload.icon.failed");
	} catch (QException e) {
	    uploadedPlaylistIcon = null;
	    MessageUtil.addFacesErrorMessage(null, "error.upload.icon.failed");
	}

    }

    /**
     * This method resizes the image to 32*32 and then saves it through the file service.
     * 
     * @throws QException, IOException 
     */
    public void savePlaylistIcon() throws QException, IOException {
	if (uploadedPlaylistIcon != null) {
	    BufferedImage uploadedImage = ImageIO.read(uploadedPlaylistIcon.getFile());
	    RenderedImage transformedImage = imageTransformer.transformToFixedSize(uploadedImage, ICON_WIDTH, ICON_HEIGHT, true);

	    // Strips any directory part sent with the name, e.g. "C:\pics\logo.png" gives "logo.png",
	    // whose extension "png" then serves as the ImageIO output format.
	    String strippedName = FilenameUtils.getName(uploadedPlaylistIcon.getFileName());
	    String fileExtension = FilenameUtils.getExtension(strippedName);

	    // Relative path, so the scaled copy is written in the process working directory.
	    File transformedImageFile = new File(strippedName);
	    ImageIO.write(transformedImage, fileExtension, transformedImageFile);

	    String customerJourneyIconPath = getCustomerJourneyIconPath();
	    // The name returned by the file service, not the upload name, is stored as the playlist
	    // icon; the upload's temporary file is then deleted.
	    strippedName = fileService.saveTempFile(transformedImageFile, uploadedPlaylistIcon.getFileName(), customerJourneyIconPath);
	    playlist.setIcon(strippedName);
	    uploadedPlaylistIcon.getFile().delete();
	}
    }
    
    /**
     * This method will delete playlist icon from file system.
     * @param icon the name of the icon, without any absolute path information
     * @throws QException
     */
    public void deletePlaylistIconFile(String icon) throws QException {
        // Null or empty names are ignored, so callers need no check for playlists without an icon.
        if (null != icon && !icon.equals("")) {
            String customerJourneyIconPath = getCustomerJourneyIconPath();
            fileService.deleteFile(icon, customerJourneyIconPath);
        }
    }
    
    
    /**
     * Get and return the customer journey icon path.
     *
     * @return the customer journey icon path
     */
    private String getCustomerJourneyIconPath() {
        return centralSystemManager.getSystemParameterValueForDefaultAgentProfile("media.content.customerJourneyIconPath");
    }

    public Integer getCurrentPlaylistId() {
        return currentPlaylistId;
    }

    /**
     * @param newPlaylistId
     */
    public void setCurrentPlaylistId(Integer newPlaylistId) {
        this.currentPlaylistId = newPlaylistId;
    }

    public Program getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Program playlist) {
        this.playlist = playlist;
    }

    public void setSelectItems(String vmName) {
    }

    public String getPlaylistFilter() {
        return playlistFilter;
    }

    public void setPlaylistFilter(String playlistFilter) {
        this.playlistFilter = playlistFilter;
    }

    public void resetBean() {
        // Must run before playlist is cleared, because it reads the playlist's icon name.
        deletePlaylistIconIfPlaylistNotSaved();
        currentPlaylistId = null;
        numberOfDummies = 0;
        slides = null;
        playlist = null;
        uploadedPlaylistIcon=null;
    }
    
    
    /**
     * Call this when aborting the creation of a new playlist. If there is any uploaded image, it needs to be deleted.
     */
    public void deletePlaylistIconIfPlaylistNotSaved() {
        // An upload in this edit means the playlist's current icon file came from it; a delete
        // failure is shown and logged but not rethrown.
        if (null != uploadedPlaylistIcon) {
            try {
                deletePlaylistIconFile(playlist.getIcon());
            } catch (QException e) {
                MessageUtil.addFacesMessage(FacesMessage.SEVERITY_ERROR, null, e.getMessage());
                log.error("Error trying to delete playlist icon. Cause: " + e.getMessage(), QException.getQPStackTrace(e));
            }
        }
    }
    
    
   /**
    * Delete the old icon of the playlist. This exists in order to delete the old icon image when a new one have been loaded.
    * @param p Program containing the information of the playlist that might have a new image.
    */
    public void deleteOldPlaylistIcon(Program p) {
        try {
            // Deletes p's icon only when a new icon was uploaded and p's icon differs from the
            // bean playlist's current one, so an unchanged icon file is kept.
            if (null != uploadedPlaylistIcon && null != p) {
                String icon = p.getIcon();
                if (null != icon) {
                    if (!playlist.getIcon().equals(icon)) {
                        deletePlaylistIconFile(icon);
                    }
                }
            }
        } catch (QException e) {
            MessageUtil.addFacesMessage(FacesMessage.SEVERITY_ERROR, null, e.getMessage());
            log.error("Error trying to delete playlist icon. Cause: " + e.getMessage(), QException.getQPStackTrace(e));
        }
    }

    /**
     * @return the thumbnail servlet root
     */
    private String getThumbnailServletRoot() {
        return centralSystemManager.getSystemParameterValueForDefaultAgentProfile("media.content.thumbnailServletRoot");
    }

    public void setCurrentSlide(Slide slide) {
        this.currentSlide = slide;
    }

    public Slide getCurrentSlide() {
        return currentSlide;
    }
 
    public void setSlides(List<Slide> slideItems) {
        this.slides = slideItems;
    }

    public List<Slide> getSlides() {
        return slides;
    }

    public void setModifiedSlide(Slide modifiedSlide) {
        this.modifiedSlide = modifiedSlide;
    }

    public Slide getModifiedSlide() {
        return modifiedSlide;
    }

    public void setFileGalleryCaller(String fileGalleryCaller) {
        this.fileGalleryCaller = fileGalleryCaller;
    }

    public String getFileGalleryCaller() {
        return fileGalleryCaller;
    }

    /**
     * @return the numberOfDummies
     */
    public int getNumberOfDummies() {
        return numberOfDummies;
    }

    /**
     * @param numberOfDummies
     *            the numberOfDummies to set
     */
    public void setNumberOfDummies(int numberOfDummies) {
        // Set together with slides; a value that does not match the trailing dummies breaks the
        // index arithmetic in dropAtDummy and reorderSlide.
        this.numberOfDummies = numberOfDummies;
    }

    public UploadItem getUploadedPlaylistIcon() {
        return uploadedPlaylistIcon;
    }

    public void setUploadedPlaylistIcon(UploadItem uploadedPlaylistIcon) {
        this.uploadedPlaylistIcon = uploadedPlaylistIcon;
    }

    public String getClickedUrl() {
        return clickedUrl;
    }

    public void setClickedUrl(String clickedUrl) {
        this.clickedUrl = clickedUrl;
    }
    
}
