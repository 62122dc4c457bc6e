/*
 * Tracks, for one branch, which content ids are still awaited per content type and whether any of
 * them was reported as failed. Ids are added by addContentSynchronization and removed by
 * handleContentSynchronized, and the round is over when isDone finds every set empty; resetState
 * then clears both the sets and the failure flag. The inner sets are plain HashSets, and the
 * callers shown mutate them only while holding CMSUtil.mediaSynchSemaphore.
 */
package com.raltarel.qp.jiql.core.cms;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentSyncState {

    /**
     * Log
     */
    private static final Logger log = LoggerFactory.getLogger(ContentSyncState.class);

    Integer branchId;

    /**
     * An emptied set stays as a key until resetState.
     */
    Map<ContentType, Set<String>> fileStateMap;

    /**
     * Sticky within a round: set by any failed pending item and cleared only by resetState.
     */
    boolean failureHasHappened = false;

    public ContentSyncState(Integer branchId) {
        this.branchId = branchId;
        this.fileStateMap = new ConcurrentHashMap<>();
    }

    /**
     * False when the type has no entry, a null entry or an empty set.
     */
    public boolean hasDownloadsForContentType(ContentType contentType) {
        if (!fileStateMap.containsKey(contentType) || fileStateMap.get(contentType) == null || fileStateMap.get(contentType).size() <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Null types and null or empty ids are ignored; a repeated id is stored once, so a single
     * completion notice clears it.
     */
    public void addContentSynchronization(ContentType contentType, String contentId) {
        if (contentType == null) {
            return;
        }

        if (contentId == null || contentId.isEmpty()) {
            return;
        }
        Set<String> currentIds = fileStateMap.get(contentType);

        if (currentIds == null) {
            currentIds = new HashSet<>();
            fileStateMap.put(contentType, currentIds);
        }
        currentIds.add(contentId);
        if (log.isTraceEnabled()) {
            log.trace("Adding new content synchronization for content type {} : {}", contentType.name(), contentId);
        }

    }

    /**
     * Handle content was synchronized for this entry.
     *
     * @param contentType
     * @param contentId
     * @param failure
     * @return true if no content remains to be synchronized
     */
    public boolean handleContentSynchronized(ContentType contentType, String contentId, boolean failure) {

        if (log.isTraceEnabled()) {
            log.trace("Content [{}] for content type {} synchronized", contentId, contentType.name());
        }

        Set<String> currentIds = fileStateMap.get(contentType);

        // Take away file synced complete
        if (currentIds != null) {
            // Only an id still pending is removed; a failure reported for an unknown or already
            // cleared id leaves the failure flag unchanged.
            if (currentIds.contains(contentId)) {
                currentIds.remove(contentId);
                if (failure) {
                    failureHasHappened = true;
                }
            }
        }

        // Are we ready?
        if (currentIds == null || currentIds.isEmpty()) {
            if (log.isTraceEnabled()) {
                log.trace("Content type [{}] synchronized for branch [{}].", contentType, branchId);
            }
        } else {
            if (log.isTraceEnabled()) {
                log.trace("Incomplete content synchronization. Missing following content {}", fileStateMap);
            }
        }

        // The result covers every content type of the branch, not only contentType.
        return isDone();
    }

    /**
     * Clears all types at once, so ids still pending for other types are dropped too.
     */
    public void resetState() {
        fileStateMap.clear();
        failureHasHappened = false;

    }

    public Integer getBranchId() {
        return branchId;
    }

    public boolean isFailed() {
        return failureHasHappened;
    }

    /**
     * An empty map counts as done.
     */
    public boolean isDone() {
        for (ContentType contentType : fileStateMap.keySet()) {
            Set<String> contentList = fileStateMap.get(contentType);
            if (contentList != null && !contentList.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public void logFileContentsForContentType(ContentType contentType) {
        if (fileStateMap.containsKey(contentType) && fileStateMap.get(contentType).size() > 0) {
            log.debug("Content type [{}] for branch [{}] currently contains these entries: [{}]", new Object[] { contentType, branchId,
                            fileStateMap.get(contentType) });
        }

    }
}
