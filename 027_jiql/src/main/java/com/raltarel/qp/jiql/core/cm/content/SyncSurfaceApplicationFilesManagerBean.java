/*
 * Downloads and prunes the media used by surface applications on an agent. syncCurrentContent
 * takes content names from SurfaceApplicationManager, splits them by audio suffix so sounds are
 * prefixed with the sound content path and everything else with the surface application content
 * path, then requests their download; font names are prefixed with the fonts path and downloaded
 * in a second call. deleteUnusedContent builds a keep set from surface content and ticket template
 * media and removes every other file listed in the surface application content directory. All
 * paths and the audio suffix list are read from SystemParameterCache.
 */
package com.raltarel.qp.jiql.core.cm.content;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.SystemParameterCache;
import com.raltarel.qp.jiql.core.cms.CMSManager;
import com.raltarel.qp.jiql.core.cms.ContentType;
import com.raltarel.qp.jiql.core.surface.SurfaceApplicationManager;
import com.raltarel.qp.jiql.core.ticket.TicketTemplateManager;
import com.raltarel.qp.jiql.core.util.PropertiesUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SyncSurfaceApplicationFilesManagerBean implements SyncSurfaceApplicationFilesManager {

    private static final Logger log = LoggerFactory.getLogger(SyncSurfaceApplicationFilesManager.class);
    private CMSManager cmsManager;
    private ContentSyncManager contentSyncManager;
    private SurfaceApplicationManager surfaceApplicationManager;
    private TicketTemplateManager ticketTemplateManager;
    /**
     * Reassigned on every isPathAudioFormat call with the current parameter value, so it only ever
     * holds the last value read.
     */
    private String audioTypes;
    private SystemParameterCache systemParameterCache;

    @Autowired
    public void setCmsManager(CMSManager cmsManager) {
        this.cmsManager = cmsManager;
    }

    @Autowired
    public void setContentSyncManager(ContentSyncManager contentSyncManager) {
        this.contentSyncManager = contentSyncManager;
    }

    @Autowired
    public void setSurfaceApplicationManager(SurfaceApplicationManager surfaceApplicationManager) {
        this.surfaceApplicationManager = surfaceApplicationManager;
    }

    @Autowired
    public void setTicketTemplateManager(TicketTemplateManager ticketTemplateManager) {
        this.ticketTemplateManager = ticketTemplateManager;
    }

    @Autowired
    public void setSystemParameterCache(SystemParameterCache systemParameterCache) {
        this.systemParameterCache = systemParameterCache;
    }

    @Override
    public void syncCurrentContent(Integer branchId) {
        // do not allow central to download content
        if (PropertiesUtil.isCentralAgent()) {
            return;
        }

        log.info("Checking if there are new or changed surface application content that needs to be downloaded");
        // Any Throwable, errors included, is logged and swallowed, so the caller never sees a
        // failure; if the first download throws, fonts are not synced in that run.
        try {
            // fetch all content for active surface applications and check if it
            // exists on the agent
            Set<String> surfaceApplicationsContent = surfaceApplicationManager.getSurfaceApplicationContent();
            // Audio and other entries get different prefixes, e.g. 'a.mp3' goes under the sound
            // content path and 'b.png' under the surface application content path.
            Set<String> filePathsOnAgent = addRelativePathToContent(surfaceApplicationsContent);
            contentSyncManager.downloadChangedOrNewFiles(filePathsOnAgent, ContentType.SURFACE, branchId);

            // Font names are prefixed with the fonts path without any audio split.
            Set<String> surfaceApplicationFontContent = surfaceApplicationManager.getSurfaceApplicationFontContent();
            String fontPath = getFontsPath();
            Set<String> fontFilePathsOnAgent = ContentPathUtil.addRelativePathToContent(surfaceApplicationFontContent, fontPath);

            // The second download uses the same SURFACE type and branch as the first.
            contentSyncManager.downloadChangedOrNewFiles(fontFilePathsOnAgent, ContentType.SURFACE, branchId);
        } catch (Throwable e) {
            if (e instanceof Exception) {
                log.error("Failed to synchronise content for surface applications, " + e.getMessage(), QException.getQPStackTrace((Exception)e));
            } else {
                log.error("Failed to synchronise content for surface applications, " + e.getMessage(), e);
            }
        }
    }

    /**
     * The fonts path is read from the parameter cache on each sync rather than stored in a field.
     */
    private String getFontsPath() throws QException {
        return systemParameterCache.getSystemParameterValue("media.content.fontsPath");
    }

    /*
     * Adds the configured path for surface application content (or sound content)
     * to the relative content file path
     */
    private Set<String> addRelativePathToContent(Set<String> surfaceApplicationsContent) throws QException {
        // A null input returns an empty set rather than null, so callers can addAll or download
        // without a null check.
        Set<String> filePaths = new HashSet<String>();

        if (surfaceApplicationsContent != null) {
            Set<String> soundContent = new HashSet<String>();
            Set<String> noneSoundContent = new HashSet<String>();
            // Each entry is classified on its own, and isPathAudioFormat rereads the audio type
            // parameter for every entry.
            for (String contentItem : surfaceApplicationsContent) {
                if (isPathAudioFormat(contentItem)) {
                    soundContent.add(contentItem);
                } else {
                    noneSoundContent.add(contentItem);
                }
            }
            // Both groups pass through ContentPathUtil with their own prefix, so the result mixes
            // paths from two directories.
            String surfaceApplicationContentPath = getSurfaceApplicationContentPath();
            filePaths.addAll(ContentPathUtil.addRelativePathToContent(noneSoundContent, surfaceApplicationContentPath));
            String surfaceApplicationSoundContentPath = systemParameterCache.getSystemParameterValue("media.content.surfaceApplicationSoundContentPath");
            filePaths.addAll(ContentPathUtil.addRelativePathToContent(soundContent, surfaceApplicationSoundContentPath));
        }
        return filePaths;
    }

    /*
     * Checks if the supplied path is of a known Audio Format (listed in the
     * audio types system parameter)
     */
    private boolean isPathAudioFormat(String path) throws QException {
        Set<String> soundFormats = new HashSet<String>();
        audioTypes = getAllowedAudioTypes();
        // The parameter is split on exactly a comma followed by one space: 'mp3, wav' gives mp3
        // and wav, while 'mp3,wav' gives the single suffix 'mp3,wav'.
        soundFormats.addAll(Arrays.asList(audioTypes.split(", ")));

        for (String soundFormatItem : soundFormats)
            if (path.endsWith(soundFormatItem)) {
                return true;
            }
        return false;
    }

    private String getSurfaceApplicationContentPath() throws QException {
        return systemParameterCache.getSystemParameterValue("media.content.surfaceApplicationContentPath");
    }

    private String getAllowedAudioTypes() throws QException {
        return systemParameterCache.getSystemParameterValue("com.raltarel.qp.content.audiotypes");
    }

    @Override
    public void deleteUnusedContent() throws QException {
        // The keep set starts from surface content; ticket media is added afterwards with its own
        // prefix.
        Set<String> filesToKeep = new HashSet<>();

        Set<String> surfaceFiles = surfaceApplicationManager.getSurfaceApplicationContent();
        Set<String> ticketFiles = ticketTemplateManager.getMediaResourcesFromTickets();

        filesToKeep.addAll(surfaceFiles);

        // Surface application audio entries are prefixed with the sound path, so they are compared as sound-path names
        // against this directory listing.
        filesToKeep = addRelativePathToContent(filesToKeep);
        String surfaceApplicationContentPath = getSurfaceApplicationContentPath();
        // Ticket media, audio included, is stored in the surface application content directory.
        filesToKeep.addAll(ContentPathUtil.addRelativePathToContent(ticketFiles, surfaceApplicationContentPath));
        // removeAll compares strings by equals, so the listing and the keep set must use the same
        // path form for a file to be kept.
        Set<String> existingFiles = cmsManager.getFilesInDirectory(surfaceApplicationContentPath);

        // Only unreferenced files remain, e.g. a listing of a, b and c minus a keep set of a and c
        // leaves b to be deleted.
        existingFiles.removeAll(filesToKeep);

        // remove files from file manager path
        for (String file : existingFiles) {
            // An exception from any single removal ends the loop and reaches the caller, leaving
            // later files in place.
            cmsManager.removeFile(file);
        }

    }

}
