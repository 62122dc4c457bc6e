/*
 * Pulls journey media from central onto a non-central agent for two time ranges.
 * syncCurrentContent takes the first and last current dates from CustomerJourneyUtil, asks
 * JourneyConfigurationManager for the content of journeys active in that range, and prefixes each
 * entry with the customer journey content path from system parameters. It then passes those paths
 * and the branch id to ContentSyncManager for download. syncFutureContent does the same for
 * schedules that start between the last current date and that date plus a configured number of
 * days, but only inside the allowed download window; outside it, the task is scheduled for the
 * window start. Both methods log failures instead of throwing them.
 */
package com.raltarel.qp.jiql.core.cm.content;

import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.SystemParameterCache;
import com.raltarel.qp.jiql.core.cms.ContentType;
import com.raltarel.qp.jiql.core.domain.BranchDao;
import com.raltarel.qp.jiql.core.journey.JourneyConfigurationManager;
import com.raltarel.qp.jiql.core.util.PropertiesUtil;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Service class for handling synchronization of journey files from central agent, for currently active and future
 * schedules.
 */
public class SyncJourneyFilesManagerBean implements SyncJourneyFilesManager {

    private static final Logger log = LoggerFactory.getLogger(SyncJourneyFilesManager.class);

    private BranchDao branchDao;

    private JourneyConfigurationManager journeyConfigurationManager;

    private ContentSyncManager contentSyncManager;

    private ContentSyncTask contentSyncJourneyFilesTask;

    /**
     * Created here rather than injected; used only to parse and format the future end date.
     */
    private TimeUtilV2 timeUtilV2 = new TimeUtilV2();

    private SystemParameterCache systemParameterCache;

    @Autowired
    public void setBranchDao(BranchDao branchDao) {
        this.branchDao = branchDao;
    }

    @Autowired
    public void setContentSyncManager(ContentSyncManager contentSyncManager) {
        this.contentSyncManager = contentSyncManager;
    }

    @Autowired
    public void setJourneyConfigurationManager(JourneyConfigurationManager journeyConfigurationManager) {
        this.journeyConfigurationManager = journeyConfigurationManager;
    }

    @Autowired
    public void setSystemParameterCache(SystemParameterCache systemParameterCache) {
        this.systemParameterCache = systemParameterCache;
    }

    @Autowired
    public void setContentSyncJourneyFilesTask(ContentSyncTask contentSyncJourneyFilesTask) {
        this.contentSyncJourneyFilesTask = contentSyncJourneyFilesTask;
    }

    @Override
    public void syncCurrentContent(Integer branchId) {

        // Unlike syncFutureContent, this method does not check the download window, so it runs
        // whenever it is called.
        if (PropertiesUtil.isCentralAgent()) {
            return;
        }

        log.info("Checking if there are new or changed journeys content that needs to be downloaded for active schedules");

        try {
            // the first and last current dates
            List<String> dates = CustomerJourneyUtil.getCurrentDates(branchDao);
            // A null result from getCurrentDates ends the sync quietly; otherwise index 0 is read
            // as the first current date and index 1 as the last.
            if (dates == null) {
                return;
            }

            String firstCurrentDate = dates.get(0);
            String lastCurrentDate = dates.get(1);

            String customerJourneyContentPath = getCustomerJourneyContentPath();

            // Collect all file paths
            Set<String> journeyContent = journeyConfigurationManager.getContentForActiveJourneys(firstCurrentDate, lastCurrentDate);

            Set<String> filePathsOnAgent = ContentPathUtil.addRelativePathToContent(journeyContent, customerJourneyContentPath);

            // check which ones are modified or new on central & download to agent
            contentSyncManager.downloadChangedOrNewFiles(filePathsOnAgent, ContentType.JOURNEY, branchId);
        } catch (Throwable e) {
            // QException.getQPStackTrace takes an Exception, so an Error is logged with the
            // Throwable itself. Because Throwable is caught, no failure reaches the caller.
            if (e instanceof Exception) {
                log.error("Failed to synchronise content for journeys, " + e.getMessage(), QException.getQPStackTrace((Exception) e));
            } else {
                log.error("Failed to synchronise content for journeys, " + e.getMessage(), e);
            }
        }
    }

    @Override
    public void syncFutureContent() {
        if (PropertiesUtil.isCentralAgent()) {
            return;
        }

        // Outside the window the whole run is deferred to the window start; this method has no
        // forced variant.
        if (!contentSyncManager.isTimeWithinAllowedDownloadInterval()) {
            Date startTime = contentSyncManager.getStartDateForDownloadWindow();
            contentSyncJourneyFilesTask.schedule(startTime);
            return;
        }

        log.info("Checking if there are new or changed journeys files that needs to be downloaded for future journeys");
        try {
            // the first and last current dates
            List<String> dates = CustomerJourneyUtil.getCurrentDates(branchDao);
            if (dates == null) {
                return;
            }

            String lastCurrentDate = dates.get(1);

            // The future range begins at the last current date and runs for the configured number
            // of days.
            String endDateForContent = getLastDateForFutureContent(lastCurrentDate);

            // collect all file paths
            Set<String> journeyContent = journeyConfigurationManager.getContentForSchedulesWithStartDateBetweenDates(lastCurrentDate, endDateForContent);

            // Now we have to build the path to the content in the CMS DB
            String customerJourneyContentPath = getCustomerJourneyContentPath();

            Set<String> filePathsOnAgent = ContentPathUtil.addRelativePathToContent(journeyContent, customerJourneyContentPath);

            // check which ones are modified or new on central & download to agent
            contentSyncManager.downloadChangedOrNewFiles(filePathsOnAgent, ContentType.JOURNEY, null);
        } catch (Throwable e) {
            if (e instanceof Exception) {
                log.error("Failed to synchronise content for journeys for future schedules, " + e.getMessage(), QException.getQPStackTrace((Exception) e));
            } else {
                log.error("Failed to synchronise content for journeys for future schedules, " + e.getMessage(), e);
            }
        }
    }

    private String getLastDateForFutureContent(String currentDate) {
        // We'll get the number of days for which to fetch data in syncFutureContent
        Integer noOfDays = fetchContentForThisNumberOfDays();
        LocalDateTime dateTime = timeUtilV2.parseToServerDateTime(currentDate);
        // With the default of 5 days, the end date is the last current date plus 5 days at the
        // same time of day, formatted back to a string by timeUtilV2.
        dateTime = dateTime.plusDays(noOfDays);

        String endDate = timeUtilV2.formatAsString(dateTime.toDateTime());

        if (log.isDebugEnabled()) {
            log.debug("Will fetch schedules with start date bewteen " + currentDate + " and " + endDate);
        }
        return endDate;
    }

    private Integer fetchContentForThisNumberOfDays() {
        // looks for a specific system parameter
        String noOfDaysStr = systemParameterCache.getSystemParameterValue("media.agent.download.preDownload.noDays", "5");
        // The call passes "5" as the fallback value; a non-numeric value makes parseInt throw
        // NumberFormatException, which the catch in syncFutureContent logs.
        return Integer.parseInt(noOfDaysStr);
    }

    /**
     * @return The CustomerJourney content as stored in the database
     * @throws QException
     */
    private String getCustomerJourneyContentPath() throws QException {

        // Unlike the days parameter, this lookup passes no fallback value; the result prefixes
        // every journey content path.
        return systemParameterCache.getSystemParameterValue("media.content.customerJourneyContentPath");
    }

}
