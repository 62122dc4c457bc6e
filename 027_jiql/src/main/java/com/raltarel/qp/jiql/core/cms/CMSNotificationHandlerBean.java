/*
 * Consumes content-retrieved notices by checking them off the pending sets that each branch's
 * ContentSyncState holds in CMSUtil's shared map. When a branch has nothing left pending, it logs
 * the outcome, notifies the manager that owns the content type and resets that branch's state so a
 * new round can start. The whole pass runs under CMSUtil.mediaSynchSemaphore, the lock also taken
 * when items are registered. Collaborators come in through setters and are used without null
 * checks.
 */
package com.raltarel.qp.jiql.core.cms;

import com.raltarel.qp.api.device.DeviceManager;
import com.raltarel.qp.jiql.core.cm.ConfigurationManagerUtil;
import com.raltarel.qp.jiql.core.cm.content.SyncAgentProfileFileManager;
import com.raltarel.qp.jiql.core.cm.content.SyncPluginFilesManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service that notifies the device manager when content (like files) have been retrieved/affected.
 */
public class CMSNotificationHandlerBean implements CMSNotificationHandler {

    /**
     * Log
     */
    private static final Logger log = LoggerFactory.getLogger(CMSNotificationHandlerBean.class);

    private SyncAgentProfileFileManager syncAgentProfileFileManager;

    private SyncPluginFilesManager syncPluginFilesManager;

    private DeviceManager deviceManager;

    /**
     * Null type or id is ignored. A notice is applied to every branch that still awaits that type,
     * so an id pending in several branches is cleared in each. Completion spans all types of a
     * branch: with SURFACE {a} and PLAYLIST {b} pending, a notice for SURFACE a returns false and
     * nothing is sent until b arrives, and the event then uses PLAYLIST, the type of the final
     * notice.
     */
    @Override
    public void contentRetrieved(ContentType contentType, String contentId, boolean failure) {

        if (contentType != null && contentId != null) {
            synchronized (CMSUtil.mediaSynchSemaphore) {
                for (ContentSyncState contentSyncState : CMSUtil.getContentSyncStateMap().values()) {
                    if (contentSyncState.hasDownloadsForContentType(contentType)) {

                        boolean syncComplete = contentSyncState.handleContentSynchronized(contentType,
                                contentId, failure);
                        if (syncComplete) {
                            // Log if we have a failure or not
                            logSyncCompleteInformation(contentType, contentSyncState);

                            // Notify that the content has been updated
                            sendMediaUpdatedEvent(contentType, contentSyncState.getBranchId(),
                                    contentSyncState.isFailed());
                            // Reset comes after the event so the failure flag read above belongs
                            // to the finished round; the next registration for this branch starts
                            // clean.
                            contentSyncState.resetState();
                        }
                    }
                }
            }
        }
        return;
    }

    /**
     * A null or 0 branch id is reported as the agent profile round, matching
     * startContentSynchronization storing a null branch as 0.
     */
    private void logSyncCompleteInformation(ContentType contentType, ContentSyncState contentSyncState) {
        Integer branchId = contentSyncState.getBranchId();
        String status = contentSyncState.isFailed() ? "FAIL" : "OK";
        if (branchId == null || branchId.equals(0)) {
            log.info("File sync completed for Agent profile files, status=[{}]", status);
        } else {
            log.info("Media sync for branch [{}] completed with status [{}]", branchId, status);
        }
    }

    /**
     * Notifies the manager responsible for the content type that all content has been downloaded.
     *
     * @param contentType
     * @param branchId
     * @param failure
     */
    protected void sendMediaUpdatedEvent(ContentType contentType, Integer branchId, boolean failure) {
        // AGENT_PROFILE and PLUGIN go to their own managers with the failure flag; every other
        // type raises a device-manager media event for the branch, and failure is not passed on
        // there.
        switch (contentType) {
        case AGENT_PROFILE:
            syncAgentProfileFileManager.allContentIsDownloaded(failure);
            break;
        case PLUGIN:
            syncPluginFilesManager.allContentIsDownloaded(failure);
            break;
        default:
            ConfigurationManagerUtil.sendDeviceManagerMediaUpdatedEvent(deviceManager, branchId);
            break;
        }
    }

    public SyncAgentProfileFileManager getSyncAgentProfileFileManager() {
        return syncAgentProfileFileManager;
    }

    public void setSyncAgentProfileFileManager(SyncAgentProfileFileManager syncAgentProfileFileManager) {
        this.syncAgentProfileFileManager = syncAgentProfileFileManager;
    }

    public void setSyncPluginFilesManager(SyncPluginFilesManager syncPluginFilesManager) {
        this.syncPluginFilesManager = syncPluginFilesManager;
    }

    public DeviceManager getDeviceManager() {
        return deviceManager;
    }

    public void setDeviceManager(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }
}
