package com.raltarel.qp.jiql.core.cm.content;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.core.domain.cms.AgentContentResourceDTO;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.cms.ContentType;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Agent-side content synchronization with the Central node. It fetches checksums, compares them
 * with local files, downloads new or changed files, and starts the sync and delete tasks. Of the
 * two downloadChangedOrNewFiles overloads, the shorter one fetches fresh checksums itself for when
 * the matching database is unavailable. The longer one takes checksums directly and still needs
 * filePaths, because checksums may carry null paths and deletions are found by comparing both.
 * Both return the number of files downloaded. isTimeWithinAllowedDownloadInterval gates downloads
 * on the configured window. getStartDateForDownloadWindow gives the start of the current window,
 * or the next one if today's window has passed.
 */
public interface ContentSyncManager {

    /**
     * Starts the content synchronizer thread
     *
     * @param cronString
     */
    void startSyncTask(String cronString);

    /**
     * Starts the content delete thread
     *
     * @param cronString
     */
    void startDeleteTask(String cronString);

    /**
     * Will synchronize all the checksums and trigger download and deletion of
     * files through separate threads.
     *
     * @throws QException
     *             if anything goes wrong
     */
    void syncChecksums() throws QException;

    /**
     * Will request the checksums from the Central node.
     *
     * @param command
     *        the request command.
     * @return the checksums of content.
     * @throws QException
     *             if anything goes wrong
     */
    List<AgentContentResourceDTO> requestChecksumsFromCentral(Command command)
            throws QException;

    /**
     * Calls the downloadChangedOrNewFiles(Set, List, ContentType, Integer) with newly fetched
     * checksums, will be necessary in the cases the database corresponding to
     * the checksums will not be available.
     *
     * @param filePaths
     *        the file paths to fetch from central and compare with local
     *        checksum to decide whether to download or not.
     * @param contentType
     *            to mark what kind of content that has been downloaded.
     * @return the number of files downloaded in total.
     * @throws QException
     *             if anything goes wrong
     */
    int downloadChangedOrNewFiles(Set<String> filePaths, ContentType contentType, Integer branchId)
            throws QException;

    /**
     * Downloads the supplied content files with the supplied checksums. The
     * filePaths are needed in the case we get filePaths being null from the
     * checksums. To support detecting deletes in the checksums we need to do a
     * comparison as well as fetching.
     *
     * @param filePaths
     *            filepaths to download
     * @param checksums
     *            of the given filepaths to download
     * @param contentType
     *            to mark what kind of content that has been downloaded.
     *
     * @return how many files downloaded
     * @throws QException
     *             if anything goes wrong
     */
    int downloadChangedOrNewFiles(Set<String> filePaths, List<AgentContentResourceDTO> checksums, ContentType contentType, Integer branchId)
            throws QException;

    /***
     * Checks if the file of the given content resource already exists,if it exists and
     * checksum has not changed then we return true means up to date.
     *
     * @param contentResource
     *            to check
     * @param checksumFromAgent
     *            checksum of the file on the agent, null if the file is not there
     * @return false if the provided files are not up to date
     * @throws QException
     *             if anything goes wrong
     */
    boolean isFileUpToDate(AgentContentResourceDTO contentResource, String checksumFromAgent) throws QException;

    /**
     * Returns true is the current time is withing the configured download window.
     *
     * @return true if the current time is after the configured download start time.
     */
    boolean isTimeWithinAllowedDownloadInterval();












    /**
     * Calculates the next/latest ContentDownload time that is within the configured download window.
     *
     * i.e if it's currently after the daily configured download window, then it will calculate the next download window start.
     *
     * @return the date of the latest allowed start of the download window.
     */
    Date getStartDateForDownloadWindow();
}
