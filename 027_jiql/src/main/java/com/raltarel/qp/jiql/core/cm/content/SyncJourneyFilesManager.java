package com.raltarel.qp.jiql.core.cm.content;

/**
 * Synchronises journey content from central for the current and upcoming schedules.
 */
public interface SyncJourneyFilesManager {

    /**
     * Will synchronize the journeys of the current branch
     *
     * @param branchId
     */
    void syncCurrentContent(Integer branchId);

    /**
     *
     * Synchronises journey files for schedules that start between the current date and a configured number of days
     * later. Outside the allowed download interval the synchronisation is scheduled for later.
     */
    void syncFutureContent();

}
