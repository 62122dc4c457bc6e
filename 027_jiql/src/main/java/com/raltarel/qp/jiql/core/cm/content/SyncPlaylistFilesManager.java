package com.raltarel.qp.jiql.core.cm.content;

import com.raltarel.qp.exception.QException;

/**
 * Synchronises playlist content for current and future schedules and removes journey and playlist
 * content that is no longer used.
 */
public interface SyncPlaylistFilesManager {

    /**
     * Will synchronize the playlists of the current branch
     *
     * @param branchId
     */
    void syncCurrentContent(Integer branchId);

    /**
     *
     * Synchronises playlist files for schedules that start in the coming days.
     */
    void syncFutureContent();

    /**
     * Deletes journey and playlist content that is no longer used.
     *
     * @throws QException
     */
    void deleteUnusedJourneyAndPlaylistContent() throws QException;

}
