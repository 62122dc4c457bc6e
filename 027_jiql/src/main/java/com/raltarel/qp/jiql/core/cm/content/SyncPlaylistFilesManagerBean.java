package com.raltarel.qp.jiql.core.cm.content;

import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.SystemParameterCache;
import com.raltarel.qp.jiql.core.cms.CMSManager;
import com.raltarel.qp.jiql.core.cms.ContentType;
import com.raltarel.qp.jiql.core.domain.BranchDao;
import com.raltarel.qp.jiql.core.journey.JourneyConfigurationManager;
import com.raltarel.qp.jiql.core.playlist.PlaylistConfigurationManager;
import com.raltarel.qp.jiql.core.util.PropertiesUtil;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/** Implementation that downloads the files required by playlists (images, 
 * video files) to the agent.
 * 
 *  The playlists for the active and future marketing schedules are obtained.
 *  Then it is checked what files are needed for the content and if there
 *  is any of those files missing or changed on the agent the file will be downloaded.
 *  Also removes all files that are not used by any playlist or journey for active and future
 *  schedules.
 *
 */
public class SyncPlaylistFilesManagerBean implements SyncPlaylistFilesManager {

    /**
     * The logger is registered under the interface name, so its output appears under
     * SyncPlaylistFilesManager.
     */
    private static final Logger log = 
        LoggerFactory.getLogger(SyncPlaylistFilesManager.class);
    
    
    private BranchDao branchDao;
    private CMSManager cmsManager;
    private JourneyConfigurationManager journeyConfigurationManager;
    private PlaylistConfigurationManager playlistConfigurationManager;
    private ContentSyncManager contentSyncManager;
    private ContentSyncTask contentSyncPlaylistFilesTask;
    private TimeUtilV2 timeUtilV2 = new TimeUtilV2();
    private SystemParameterCache systemParameterCache;
    
    @Autowired
    public void setBranchDao(BranchDao branchDao) {
        this.branchDao = branchDao;
    }

    @Autowired
    public void setCmsManager(CMSManager cmsManager) {
        this.cmsManager = cmsManager;
    }
    
    @Autowired
    public void setContentSyncManager(ContentSyncManager contentSyncManager) {
        this.contentSyncManager = contentSyncManager;
    }
    
    @Autowired
    public void setJourneyConfigurationManager (JourneyConfigurationManager journeyConfigurationManager) {
        this.journeyConfigurationManager = journeyConfigurationManager;
    }
    
    @Autowired
    public void setPlaylistConfigurationManager(PlaylistConfigurationManager playlistConfigurationManager) {
        this.playlistConfigurationManager = playlistConfigurationManager;
    }

    @Autowired
    public void setSystemParameterCache (SystemParameterCache systemParameterCache) {
        this.systemParameterCache = systemParameterCache;
    }
    
    @Autowired
    public void setContentSyncPlaylistFilesTask(ContentSyncTask contentSyncPlaylistFilesTask) {
        this.contentSyncPlaylistFilesTask = contentSyncPlaylistFilesTask;
    }

    /** Sync current/active content, i.e. images, videos etc belonging to playlists but only 
     * for the active schedules(no future schedules)
     */
    @Override
    public void syncCurrentContent(Integer branchId) {

        // do not allow central to download content
        if (PropertiesUtil.isCentralAgent()) {
            return;
        }
        log.info("Checking if there are new or changed playlist files that needs to be downloaded for active schedules");
        try {
            
            // fetch all content for active playlists and check if it exists on the agent
            List<String> dates = CustomerJourneyUtil.getCurrentDates(branchDao);
            // A null result means there are no current dates, and then nothing is synced.
            // Otherwise the list is read as first current date at index 0 and last current date at
            // index 1, so it needs at least two entries.
            if (dates != null) {
                String firstCurrentDate = dates.get(0);
                String lastCurrentDate  = dates.get(1);
                String customerJourneyContentPath = getCustomerJourneyContentPath();
                
                Set<String> playlistContent = playlistConfigurationManager.getContentForActivePlaylists(firstCurrentDate, lastCurrentDate);
                // Entries are prefixed with the customer journey content path so they match file
                // paths on the agent.
                Set<String> filePathsOnAgent = ContentPathUtil.addRelativePathToContent(playlistContent, customerJourneyContentPath);
                contentSyncManager.downloadChangedOrNewFiles(filePathsOnAgent, ContentType.PLAYLIST, branchId);
            }
        } catch(Throwable e) {
            // Every Throwable, including Errors, is caught and only logged, so a failed sync never
            // reaches the caller. Exceptions are logged with the QP stack trace and other
            // throwables as they are.
            if (e instanceof Exception) {
                log.error("Failed to synchronise content for playlists, " + e.getMessage(), QException.getQPStackTrace((Exception)e));
            } else {
                log.error("Failed to synchronise content for playlists, " + e.getMessage(), e);
            }
        }
    }

    
    /** Sync future content, i.e. images, videos etc belonging to playlists for 
     * future schedules
     * (the number of days in advance content should be fetched is read from the
     * system parameter media.agent.download.preDownload.noDays, default 5 days)
     */
    @Override
    public void syncFutureContent() {

        // do not allow central to download content
        if (PropertiesUtil.isCentralAgent()) {
            return;
        }
        
        // future content is only synced within the download window interval
        if (!contentSyncManager.isTimeWithinAllowedDownloadInterval()) {
            // outside downloadwindow so reschedule task
            Date startTime = contentSyncManager.getStartDateForDownloadWindow();
            // Outside the download window nothing is fetched. The task is scheduled again for the
            // next window start and the method returns.
            contentSyncPlaylistFilesTask.schedule(startTime);
            return;
        }
        log.info("Checking if there are new or changed playlist files that needs to be downloaded for future schedules");
        try {
            
            // fetch all content for playlist for future schedules and check if it exists on the agent
            // example 
            //       - active mkt schedule 1 jan - 8 feb
            //       - fetchPeriod: 9 feb      - 13 feb
            // should only fetch files for schedules with startDate within the fetchPeriod,
            // other content should be fetched by the SyncPlaylistFilesManager#syncCurrentContent
            List<String> dates = CustomerJourneyUtil.getCurrentDates(branchDao);
            if (dates != null) {
                String lastCurrentDate  = dates.get(1);
                
                // The future window starts at the last current date and ends noDays later. With
                // the default of 5 days, a last current date of 8 feb gives an end date of 13 feb.
                String startDateForContent = lastCurrentDate;
                String endDateForContent = getLastDateForFutureContent(lastCurrentDate);
                String customerJourneyContentPath = getCustomerJourneyContentPath();
                
                Set<String> playlistContent = playlistConfigurationManager.getContentForSchedulesWithStartDateBetweenDates(
                        startDateForContent, endDateForContent);
                Set<String> filePathsOnAgent = ContentPathUtil.addRelativePathToContent(playlistContent, customerJourneyContentPath);
                // No branch id is passed for future content, unlike syncCurrentContent.
                contentSyncManager.downloadChangedOrNewFiles(filePathsOnAgent, ContentType.PLAYLIST, null);
            }
        } catch(Throwable e) {
            if (e instanceof Exception) {
                log.error("Failed to synchronise content for playlists for future schedules, " + e.getMessage(), QException.getQPStackTrace((Exception)e));
            } else {
                log.error("Failed to synchronise content for playlists for future schedules, " + e.getMessage(), e);
            }
        }

    }    
    
    /**
     * Deletes every file in the customer journey content directory that no active or future
     * playlist or journey uses, counted from the first current date. Nothing is deleted when there
     * are no current dates. Errors propagate to the caller, unlike the sync methods.
     */
    @Override
    public void deleteUnusedJourneyAndPlaylistContent() throws QException {

        List<String> dates = CustomerJourneyUtil.getCurrentDates(branchDao);
        if (dates != null) {
            String firstCurrentDate = dates.get(0);
            String customerJourneyContentPath = getCustomerJourneyContentPath();
            Set<String> filesToKeep = new HashSet<String>();

            Set<String> playlistFiles = playlistConfigurationManager.getContentForActiveAndFuturePlaylists(firstCurrentDate);
            Set<String> journeyFiles = journeyConfigurationManager.getContentForActiveAndFutureJourneys(firstCurrentDate);

            // Both sets are merged before the path prefix is added, so every kept name gets the
            // same path form.
            filesToKeep.addAll(playlistFiles);
            filesToKeep.addAll(journeyFiles);
            filesToKeep = ContentPathUtil.addRelativePathToContent(filesToKeep, customerJourneyContentPath);
            // The removeAll below compares strings exactly. These paths must have the same form as
            // the prefixed keep set, or files still in use would be deleted. The returned set is
            // changed in place.
            Set<String> exisitingFiles = cmsManager.getFilesInDirectory(customerJourneyContentPath);

            // remove all files in existing files that exists in files for playlist and 
            // journeys, so we just have the files that does not exist any longer and
            // can be removed
            exisitingFiles.removeAll(filesToKeep);
            // remove files from file manager path
            for (String file : exisitingFiles) {
                cmsManager.removeFile(file);
            }
        }
    }

    
    /**
     * Parses the date as server time, adds the configured number of days and formats it back. For
     * example, 8 feb plus 5 days gives 13 feb.
     */
    private String getLastDateForFutureContent(String currentDate) {
        Integer noOfDays = fetchContentForThisNumberOfDays();
        LocalDateTime dateTime = timeUtilV2.parseToServerDateTime(currentDate);
        dateTime = dateTime.plusDays(noOfDays);
        String endDate = timeUtilV2.formatAsString(dateTime.toDateTime());
        
        if (log.isDebugEnabled()) {
            log.debug("Will fetch schedules with start date between " + currentDate + " and " + endDate );
        }

        return endDate; 
    }


    /**
     * The default is "5" when the parameter is unset. A non-numeric value throws
     * NumberFormatException, which syncFutureContent catches and logs.
     */
    private Integer fetchContentForThisNumberOfDays() {
        String noOfDaysStr = systemParameterCache.getSystemParameterValue("media.agent.download.preDownload.noDays", "5");
        return Integer.parseInt(noOfDaysStr);
    }

    private String getCustomerJourneyContentPath() throws QException {
        return systemParameterCache.getSystemParameterValue("media.content.customerJourneyContentPath");
    }
    
}
