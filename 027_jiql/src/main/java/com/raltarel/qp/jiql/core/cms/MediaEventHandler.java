/*
 * Handles direct media download events on non-central agents, fetching one file per event while
 * limiting how many downloads run at once and ignoring a URL already in flight. init must run
 * before the first event, since it creates the semaphore from a system parameter. Each download
 * reserves its URL in the shared MediaDownloadRegistry, waits for a semaphore permit, saves the
 * file through CMSUtil while collecting its hash, and hands the hash to a checksum task run on the
 * thread pool scheduler. Whatever the outcome, the notification handler is told, the URL is
 * released and the permit is returned.
 */
package com.raltarel.qp.jiql.core.cms;

import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.EventListener;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.cms.api.FilenameUrlCoder;
import com.raltarel.qp.core.util.FileUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.SystemParameterCache;
import com.raltarel.qp.jiql.core.cfm.displayqueue.AppContext;
import com.raltarel.qp.jiql.core.util.PropertiesUtil;

import java.util.List;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

public class MediaEventHandler implements EventListener {

    private static final Logger log = LoggerFactory.getLogger(MediaEventHandler.class);

    private ThreadPoolTaskScheduler threadPoolTaskScheduler;
    private CMSNotificationHandler cmsNotificationHandler;
    private static FilenameUrlCoder filenameUrlCoder = new FilenameUrlCoder();
    private Semaphore mediaDownloadSemaphore = null;
    /**
     * A static lock shared by all handler instances, which makes the registry check and the
     * registration one step.
     */
    private static Object downloadIntentSemaphore = new Object();
    private SystemParameterCache systemParameterCache;

    public void init() {
        // A non-numeric value keeps the default of 10, and values below 1 are raised to 1, so "0"
        // or "-3" both give one permit.
        Integer maxThreads = 10;
        String maxConcurrentMediaFetches = systemParameterCache.getSystemParameterValue("media.agent.download.maxConcurrentThreads", "10");
        try {
            maxThreads = Integer.parseInt(maxConcurrentMediaFetches);
            if (maxThreads < 1) {
                maxThreads = 1;
            }
        } catch (NumberFormatException nfe) {
            log.warn("Unable to locate setting media.agent.download.maxConcurrentThreads, invalid integer: " + maxConcurrentMediaFetches);
        }
        mediaDownloadSemaphore = new Semaphore(maxThreads);
    }

    /**
     * Any parsing error, whatever its type, is rethrown as E5090 carrying the original message.
     */
    public static List<MediaDownloadScheduleItem> parseMediaDownloadSchedule(String schedule) throws QException {
        List<MediaDownloadScheduleItem> result = null;
        try {
            result = JsonUtil.convertArrayResult(schedule, MediaDownloadScheduleItem[].class, MediaDownloadScheduleItem.class);
        } catch (Exception e) {
            throw new QException(QExceptionCode.E5090, new String[] { e.getMessage() });
        }
        return result;
    }

    @Override
    public void handleEvent(Event event) throws QException {
        if (PropertiesUtil.isCentralAgent()) {
            return;
        }
        switch (event.getEventName()) {
            case "EVT_DOWNLOAD_FILE_DIRECTLY":
                this.handleMediaDownloadEvent(event);
                break;
            default:
                break;
        }
        return;
    }

    private void handleMediaDownloadEvent(Event event) {
        String url = "";
        boolean permitAcquired = false;
        boolean downloadRegistered = false;

        ContentType contentType = null;
        String pathOnAgent = null;
        String centralchecksum = null;
        boolean downloadFailed = false;

        try {
            url = (String) event.getParameter("dowloadUrl");
            if (event.getParameter("contentType") != null) {
                contentType = (ContentType) event.getParameter("contentType");
            }
            StringBuilder hash = new StringBuilder();

            pathOnAgent = (String) event.getParameter("pathOnAgent");

            // The file name is the text after the last slash, so a URL ending in /widget/cats.jpg
            // gives cats.jpg, and the base path keeps the trailing slash. A URL ending in a slash
            // has an empty name and is only logged. A missing URL throws here and is reported as a
            // failed download.
            int lastSlashIndex = url.lastIndexOf("/");
            String filename = url.substring(lastSlashIndex + 1);
            if (filename != null && !filename.trim().equals("")) {

                if (event.getParameter("centralChecksum") != null) {
                    centralchecksum = (String) event.getParameter("centralChecksum");
                }

                String basepath = url.substring(0, lastSlashIndex + 1);
                // Only the file name goes through the filename coder before the whole URL is
                // encoded; the registry is still keyed on the raw URL.
                String encodedURL = FileUtil.encodeUrl(basepath + filenameUrlCoder.encodeFilename(filename));
                if (log.isDebugEnabled()) {
                    log.debug("Waiting to download " + pathOnAgent);
                }

                // Checking and registering inside this lock turns a concurrent duplicate into a
                // quiet return rather than an E5092 from the registry. The return still runs the
                // finally block, which notifies the handler with downloadFailed false but neither
                // clears the other thread's registration nor releases a permit.
                synchronized (downloadIntentSemaphore) {
                    if (MediaDownloadRegistry.getInstance().isBeingDownloaded(url)) {
                        if (log.isWarnEnabled()) {
                            log.warn("Not downloading Media Resource [" + url + "], file already being downloaded by other thread.");
                        }
                        return;
                    }
                    MediaDownloadRegistry.getInstance().registerDownloadStart(url);
                }

                downloadRegistered = true;
                // The URL is registered before waiting for a permit, so a second request for it is
                // rejected even while the first is still queued. If acquire is interrupted, the
                // catch marks the download as failed and no permit is released.
                mediaDownloadSemaphore.acquire();
                permitAcquired = true;
                if (log.isDebugEnabled()) {
                    log.debug("Starting to download " + pathOnAgent);
                }
                this.saveFile(encodedURL, hash, pathOnAgent, centralchecksum);

                // The checksum is saved only after saveFile returns, using the hash it wrote into
                // the builder.
                this.saveNewChecksum(hash, pathOnAgent);

                if (log.isDebugEnabled()) {
                    log.debug("Finished downloading " + pathOnAgent);
                }

            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Ignored " + event.getEventName() + " for URL [" + url + "]. No file name specified.");
                }
            }
            downloadFailed = false;
        } catch (Exception e) {
            log.error("Failed to download content with url " + url + ", " + e.getMessage(), QException.getQPStackTrace(e));
            downloadFailed = true;
        } finally {
            // The nested finally releases the permit even if the notification or the registry call
            // throws.
            try {
                cmsNotificationHandler.contentRetrieved(contentType, pathOnAgent, downloadFailed);
                if (downloadRegistered) {
                    MediaDownloadRegistry.getInstance().registerDownloadComplete(url);
                }
            } finally {
                if (permitAcquired){
                    mediaDownloadSemaphore.release();
                }
            }
        }
    }

    protected void saveFile(String encodedUrl, StringBuilder hash, String decodedFileName, String centralChecksum) throws QException {
        CMSUtil.saveFile(encodedUrl, hash, decodedFileName, centralChecksum);
    }

    /**
     * A task bean is fetched from the application context on each call, given the path and the
     * hash, and run asynchronously on the scheduler.
     */
    protected void saveNewChecksum(StringBuilder hash, String pathOnAgent) {
        ApplicationContext ctx = AppContext.getApplicationContext();
        MediaEventTaskInterface task = (MediaEventTaskInterface) ctx.getBean("mediaEventTask");
        task.setPath(pathOnAgent);
        task.setChecksum(hash.toString());
        threadPoolTaskScheduler.execute(task);
    }

    public void setThreadPoolTaskScheduler(ThreadPoolTaskScheduler threadPoolTaskScheduler) {
        this.threadPoolTaskScheduler = threadPoolTaskScheduler;
    }

    public void setCmsNotificationHandler(CMSNotificationHandler cmsNotificationHandler) {
        this.cmsNotificationHandler = cmsNotificationHandler;
    }

    @Autowired
    public void setSystemParameterCache(SystemParameterCache systemParameterCache) {
        this.systemParameterCache = systemParameterCache;
    }

}
