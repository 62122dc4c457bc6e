/*
 * Backs the playlist editor page by taking the working playlist and slide list held in a shared
 * PlaylistBean, storing them through the remote media channel manager on save, and reloading,
 * deleting, filtering and validating them for the view. The slide list shown in the view ends with
 * placeholder rows whose play order is PLAY_ORDER_DUMMY, so the loops that send slides to the
 * manager stop at the first such row. Saving and loading end by zeroing the dummy count and
 * calling fillUpWithDummies. A save runs only when the playlist has a name and no message above
 * warning severity is queued, so validators have to run before it. Most manager failures become a
 * faces message plus a log entry rather than an exception.
 */
package com.raltarel.qp.surfaceexplorer.web.mbean;

import com.raltarel.qp.core.domain.mcm.MediaChannelManagerRemote;
import com.raltarel.qp.core.domain.mcm.Program;
import com.raltarel.qp.core.domain.mcm.Slide;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.surfaceexplorer.util.MessageUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.ejb.EJB;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.component.UIInput;
import javax.faces.context.FacesContext;

import org.apache.commons.lang.StringUtils;
import org.richfaces.component.html.HtmlInputText;
import org.richfaces.event.DropEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaylistEditorBean {

    private static final Logger log = LoggerFactory.getLogger(PlaylistEditorBean.class);

    /**
     * Shared editor state, injected through setPlaylistBean; it has to be set before any action
     * method runs, because nearly every method dereferences it.
     */
    private PlaylistBean playlistBean;

    /**
     * Entity keys passed to MessageUtil so that failure messages name the kind of object that
     * failed.
     */
    private static final String PLAYLIST = "playlist";

    private static final String SLIDE = "slide";

    @EJB
    private MediaChannelManagerRemote mediaChannelManager;

    public PlaylistEditorBean() {
        super();
    }

    /**
     * The icon cleanup has to run before newPlaylist, while the bean still refers to the playlist
     * being discarded.
     */
    public void createNewPlaylist() {
        playlistBean.deletePlaylistIconIfPlaylistNotSaved();
        playlistBean.newPlaylist();
    }

    /**
     * New playlists are created first to obtain an id. Each non-dummy slide is then created
     * against that id, and the playlist is updated with the returned slides. For stored playlists,
     * removed slides are deleted, new slides are created and the rest are updated, and then the
     * playlist is updated.
     */
    public void savePlaylist() {
        List<Slide> slides = playlistBean.getSlides();
        // hasName queues its own error message, and getErrors returns null only when no message
        // above warning severity is pending.
        if (hasName() && null == getErrors()) {
            // An id of -1 marks a playlist that has not been stored yet
            if (playlistBean.getCurrentPlaylistId().equals(-1)) {
                Program playlist = null;
                try {
                    // The manager returns the stored playlist, and its id replaces -1 so that a
                    // later save takes the update branch.
                    playlist = mediaChannelManager.createPlaylist(playlistBean.getPlaylist());
                    playlistBean.setPlaylist(playlist);
                    playlistBean.setCurrentPlaylistId(playlistBean.getPlaylist().getId());
                } catch (QException e) {
                    MessageUtil.addCreateFailureMessage(PLAYLIST, e);
                    log.debug("Error trying to save playlist. Cause: " + e.getMessage(), QException.getQPStackTrace(e));
                    return;
                }

                List<Slide> newSlides = new ArrayList<>();
                int i = 0;
                // Slides are read in view order up to the first dummy row; for example, with
                // slides A, B, dummy, dummy, only A and B are created.
                while (i < slides.size() && slides.get(i).getPlayOrder() != PlaylistBean.PLAY_ORDER_DUMMY) {
                    slides.get(i).setProgram(playlistBean.getPlaylist());
                    try {
                        newSlides.add(mediaChannelManager.createSlide(slides.get(i)));
                    } catch (QException e) {
                        MessageUtil.addCreateFailureMessage(SLIDE, e);
                        log.debug("Error trying to create slide. Cause: " + e.getMessage(),
                                QException.getQPStackTrace(e));
                        return;
                    }
                    i++;
                }
                // The playlist is given the slides returned by the manager, which carry their
                // stored ids, rather than the copies from the view.
                playlistBean.getPlaylist().setSlides(newSlides);
                try {
                    playlist = mediaChannelManager.updatePlaylist(playlistBean.getPlaylist());
                } catch (QException e) {
                    MessageUtil.addUpdateFailureMessage(PLAYLIST, e);
                    log.debug("Error trying to update playlist. Cause: " + e.getMessage(),
                            QException.getQPStackTrace(e));
                    return;
                }
                playlistBean.setPlaylist(playlist);
                playlistBean.setSlides(newSlides);
                // The dummy count is zeroed because the list just set holds no dummy rows when
                // fillUpWithDummies runs.
                playlistBean.setNumberOfDummies(0);
                playlistBean.fillUpWithDummies();
                playlistBean.setUploadedPlaylistIcon(null);
                MessageUtil.addFacesMessage(FacesMessage.SEVERITY_INFO, null, "pe.playlist.created");
            } else {
                try {
                    // The stored copy is fetched so it can be passed to deleteOldPlaylistIcon; a
                    // fetch failure is reported but does not stop the save.
                    playlistBean.deleteOldPlaylistIcon(mediaChannelManager.fetchPlaylist(playlistBean.getCurrentPlaylistId()));
                } catch (QException e) {
                    MessageUtil.addFacesMessage(FacesMessage.SEVERITY_ERROR, null, e.getMessage());
                    log.error("Error trying to fetch playlist. Cause: " + e.getMessage(), QException.getQPStackTrace(e));
                }

                // Each slide of the loaded playlist whose id is not among the view slides before
                // the first dummy row is deleted from the store. For example, old ids 4, 5 and 6
                // with view ids 4 and 6 delete slide 5.
                List<Slide> oldSlides = playlistBean.getPlaylist().getSlides();
                for (Slide oldSlide : oldSlides) {
                    boolean found = false;
                    if (slides.size() != 0) {
                        if (slides.size() != 0) {
                            for (Slide newSlide : slides) {
                                if (newSlide.getPlayOrder() == PlaylistBean.PLAY_ORDER_DUMMY) {
                                    break;
                                }
                                if (newSlide.getId().equals(oldSlide.getId())) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (!found) {
                        try {
                            mediaChannelManager.deleteSlide(oldSlide.getId());
                        } catch (QException e) {
                            MessageUtil.addDeleteFailureMessage(SLIDE, e);
                            log.debug("Error trying to delete slide. Cause: " + e.getMessage(),
                                    QException.getQPStackTrace(e));
                            return;
                        }
                    }
                }

                List<Slide> newListOfSlides = new ArrayList<>();
                int i = 0;
                while (i < slides.size() && slides.get(i).getPlayOrder() != PlaylistBean.PLAY_ORDER_DUMMY) {
                    slides.get(i).setProgram(playlistBean.getPlaylist());
                    // An id of 0 marks a slide added in the editor and not yet stored, so it is
                    // created; any other id is updated in place.
                    if (slides.get(i).getId().equals(0)) {
                        try {
                            newListOfSlides.add(mediaChannelManager.createSlide(slides.get(i)));
                        } catch (QException e) {
                            MessageUtil.addCreateFailureMessage(SLIDE, e);
                            log.debug("Error trying to create slide. Cause: " + e.getMessage(),
                                    QException.getQPStackTrace(e));
                        }
                    } else {
                        try {
                            newListOfSlides.add(mediaChannelManager.updateSlide(slides.get(i)));
                        } catch (QException e) {
                            MessageUtil.addUpdateFailureMessage(SLIDE, e);
                            log.debug("Error trying to create slide. Cause: " + e.getMessage(),
                                    QException.getQPStackTrace(e));
                            return;
                        }
                    }
                    i++;
                }
                playlistBean.getPlaylist().setSlides(newListOfSlides);
                Program playlist = null;
                try {
                    playlist = mediaChannelManager.updatePlaylist(playlistBean.getPlaylist());
                } catch (QException e) {
                    MessageUtil.addUpdateFailureMessage(PLAYLIST, e);
                    log.debug("Error trying to save playlist. Cause: " + e.getMessage(), QException.getQPStackTrace(e));
                    return;
                }
                playlistBean.setPlaylist(playlist);
                playlistBean.setSlides(newListOfSlides);
                playlistBean.setNumberOfDummies(0);
                playlistBean.fillUpWithDummies();
                playlistBean.setUploadedPlaylistIcon(null);

                MessageUtil.addFacesMessage(FacesMessage.SEVERITY_INFO, null, "pe.playlist.saved");
            }
        }
    }

    /**
     * An empty list is returned on failure so that the view can still render the table.
     */
    public List<Program> getAllPlaylists() {
        try {
            return mediaChannelManager.getAllPlaylists();
        } catch (QException e) {
            MessageUtil.addFacesMessage(FacesMessage.SEVERITY_ERROR, null, e.getMessage());
            log.error("Error trying to fetch all playlists. Cause: " + e.getMessage(), QException.getQPStackTrace(e));
        }
        return new ArrayList<>();
    }

    /**
     * Reloads the playlist with the current id and puts its slides into a new list before padding
     * with dummies. Adding or removing rows in the view therefore leaves the list held by the
     * playlist unchanged.
     */
    public void showPlaylist() {
        try {
            playlistBean.deletePlaylistIconIfPlaylistNotSaved();
            playlistBean.setPlaylist(mediaChannelManager.fetchPlaylist(playlistBean.getCurrentPlaylistId()));
            List<Slide> slides = new ArrayList<>();
            Slide[] copiedSlides = playlistBean.getPlaylist().getSlides().toArray(new Slide[0]);
            for (int i = 0; i < copiedSlides.length; i++) {
                slides.add(copiedSlides[i]);
            }
            playlistBean.setSlides(slides);
            playlistBean.setNumberOfDummies(0);
            playlistBean.fillUpWithDummies();
            playlistBean.setUploadedPlaylistIcon(null);
        } catch (QException e) {
            MessageUtil.addFacesMessage(FacesMessage.SEVERITY_ERROR, null, e.getMessage());
            log.error("Error trying to fetch playlist. Cause: " + e.getMessage(), QException.getQPStackTrace(e));
        }
    }

    /**
     * A drag of type mediaType adds a new slide for the dragged media at the play order of the
     * target row, or at PLAY_ORDER_DUMMY when the drop value is null. Any other drag type moves an
     * existing slide to the target row.
     */
    public void processDrop(DropEvent event) throws QException {
        if (event.getDragType().equals("mediaType")) {
            String draggedMedia = (String) event.getDragValue();
            Slide droppedAt = (Slide) event.getDropValue();
            int playOrder = PlaylistBean.PLAY_ORDER_DUMMY;
            if (null != droppedAt) {
                playOrder = droppedAt.getPlayOrder();
            }
            playlistBean.newSlide(draggedMedia, playOrder);
        } else {
            Slide draggedSlide = (Slide) event.getDragValue();
            Slide droppedAt = (Slide) event.getDropValue();
            playlistBean.reorderSlide(draggedSlide, droppedAt);
        }
    }

    /**
     * Only a playlist whose id is present and not -1 or lower can be deleted. A QException from
     * the remote delete skips the icon removal and the reset.
     */
    public void deletePlaylist() {
        try {
            if (playlistBean.getCurrentPlaylistId() != null
                    && playlistBean.getCurrentPlaylistId().intValue() > -1) {
                mediaChannelManager.deletePlaylist(playlistBean.getCurrentPlaylistId());
                playlistBean.deletePlaylistIconFile(playlistBean.getPlaylist().getIcon());
                playlistBean.resetBean();
            } else {
                MessageUtil.addFacesMessage(FacesMessage.SEVERITY_ERROR, null, "pe.could.not.delete.playlist");
            }
        } catch (QException e) {
            MessageUtil.addDeleteFailureMessage(PLAYLIST, e);
            log.debug("Error trying to delete playlist. Cause: " + e.getMessage(), QException.getQPStackTrace(e));
        }
    }

    public void deleteSlide() {
        playlistBean.deleteSlide();
    }

    /**
     * Keeps a row when its name, lower-cased in the view locale, contains the filter text
     * lower-cased the same way. A blank name becomes an empty string, so it matches only an empty
     * filter, and a null row never matches.
     */
    public boolean filterPlaylist(Object filterObject) {
        if (filterObject != null) {
            Locale currentLocale = FacesContext.getCurrentInstance().getViewRoot().getLocale();
            Program playlist = (Program) filterObject;
            String namePart = StringUtils.isBlank(playlist.getName())
                    ? "" : playlist.getName().toLowerCase(currentLocale);
            String filterCompareStr = playlistBean.getPlaylistFilter().toLowerCase(currentLocale);

            return namePart.contains(filterCompareStr);
        } else {
            return false;
        }
    }

    public void setPlaylistBean(PlaylistBean playlistBean) {
        this.playlistBean = playlistBean;
    }

    public PlaylistBean getPlaylistBean() {
        return playlistBean;
    }

    /**
     * Input is marked invalid above 255 characters, so 255 characters pass and 256 fail.
     */
    public void validateLength(FacesContext context, UIComponent toValidate, Object value) {
        String inputValue = (String) value;
        if (inputValue.length() > 255) {
            ((UIInput) toValidate).setValid(false);
            MessageUtil.addFacesMessage(FacesMessage.SEVERITY_ERROR, null, "too.many.characters.entered");
        }
    }

    /**
     * Both bounds are inclusive, and a null value also fails. The three parameters supply the
     * column label and the two bounds to the min/max message, which is attached to the duration
     * field.
     */
    public void validateTimeToDisplay(FacesContext context, UIComponent toValidate, Object value) throws QException {
        HtmlInputText durationField = (HtmlInputText) toValidate;
        Integer inputValue = (Integer) value;

        if (inputValue == null || inputValue.intValue() < PlaylistBean.SLIDE_MIN_DURATION
                || inputValue.intValue() > PlaylistBean.SLIDE_MAX_DURATION) {
            List<String> parameters = new ArrayList<>(3);
            parameters.add(MessageUtil.getResourceBundle().getString("pe.col.slide.time.to.display"));
            parameters.add(String.valueOf(PlaylistBean.SLIDE_MIN_DURATION));
            parameters.add(String.valueOf(PlaylistBean.SLIDE_MAX_DURATION));

            MessageUtil.addMinMaxValidationFailureMessage(durationField.getClientId(context), "pe.field.slide.error.time.to.display.num",
                    parameters);
        }
    }

    /**
     * JSF severity ordinals run INFO 0, WARN 1, ERROR 2 and FATAL 3, so only ERROR or FATAL
     * produce a non-null string. This means info and warning messages do not block savePlaylist.
     */
    public String getErrors() {
        if (FacesContext.getCurrentInstance().getMaximumSeverity() == null) {
            return null;
        }
        if (FacesContext.getCurrentInstance().getMaximumSeverity().getOrdinal() <= 1) {
            return null;
        }
        return "" + FacesContext.getCurrentInstance().getMaximumSeverity().getOrdinal();
    }

    /**
     * Global messages have a null client id, so skipping null and empty ids leaves only the ids of
     * fields that carry messages.
     */
    public List<String> getErrorFields() {
        FacesContext context = FacesContext.getCurrentInstance();
        LinkedList<String> l = new LinkedList<>();
        Iterator<String> li = context.getClientIdsWithMessages();
        while (li.hasNext()) {
            String t = li.next();
            if (t != null && !t.equals("")) {
                l.add(t);
            }
        }
        return l;
    }

    /**
     * Row classes alternate from odd at row 1, and placeholder rows get an extra dummy class. For
     * example, one slide followed by one dummy gives "playlist-table-row-odd,
     * playlist-table-row-even dummy".
     */
    public String getPlaylistRowsCss() {
        String css = "";
        for (int i = 1; i <= playlistBean.getSlides().size(); i++) {
            if (playlistBean.getSlides().get(i - 1).getPlayOrder() == PlaylistBean.PLAY_ORDER_DUMMY) {
                if (i % 2 == 0) {
                    css = css + "playlist-table-row-even dummy";
                } else {
                    css = css + "playlist-table-row-odd dummy";
                }
            } else {
                if (i % 2 == 0) {
                    css = css + "playlist-table-row-even";
                } else {
                    css = css + "playlist-table-row-odd";
                }
            }
            if (i != playlistBean.getSlides().size()) {
                css = css + ", ";
            }
        }
        return css;
    }

    /**
     * Only null and the empty string count as missing, so a name made of spaces passes; a missing
     * name also makes getErrors non-null through the queued error.
     */
    private boolean hasName() {
        boolean hasName = true;
        if (playlistBean.getPlaylist().getName() == null) {
            hasName = false;
        } else if (playlistBean.getPlaylist().getName().equals("")) {
            hasName = false;
        }

        if (!hasName) {
            MessageUtil.addFacesMessage(FacesMessage.SEVERITY_ERROR, null, "error.pe.name.required");
        }
        return hasName;
    }

    /**
     * Unsaved playlists (id null or -1) are reset and replaced by a blank one, while stored ones
     * are reloaded from the manager, which drops local edits.
     */
    public void discardChanges() {
        if (playlistBean.getCurrentPlaylistId() == null || playlistBean.getCurrentPlaylistId().equals(-1)) {
            playlistBean.resetBean();
            createNewPlaylist();
        } else {
            showPlaylist();
        }
    }
}
