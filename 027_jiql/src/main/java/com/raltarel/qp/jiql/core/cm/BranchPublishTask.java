/*
 * Background thread that polls the branch config DAO for pending branch publish tasks and
 * processes them one at a time. For each task it blocks the branch when the published version is
 * newer than the stored one, runs the publish in a transaction and sends statistics and deployed
 * notifications. It then resets caches, unblocks the branch and deletes the task in its own
 * transaction, whatever the outcome. When no task is returned it sleeps five seconds and polls
 * again, until cancel clears the run flag and interrupts the sleep.
 */
package com.raltarel.qp.jiql.core.cm;

import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.BlockedBranches;
import com.raltarel.qp.jiql.core.cfm.CfmResult;
import com.raltarel.qp.jiql.core.cfm.CfmSendEventManager;
import com.raltarel.qp.jiql.core.domain.BranchConfigDao;
import com.raltarel.qp.jiql.core.domain.BranchPublishJpa;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

public class BranchPublishTask extends Thread {

    private static final Logger log = LoggerFactory.getLogger(BranchPublishTask.class);

    final ConfigurationManager configurationManager;
    final CfmSendEventManager cfmSendEventManager;
    final BranchConfigDao branchConfigDao;
    final TransactionTemplate transactionTemplate;
    final BlockedBranches blockedBranches;

    /**
     * Cleared only by cancel and checked by both loops, so a task already started still finishes
     * its unlock and delete.
     */
    private boolean run = true;

    // Index used for naming threads
    private static AtomicInteger publishInstanceCounter = new AtomicInteger(0);

    public BranchPublishTask(ConfigurationManager configurationManager, BranchConfigDao branchConfigDao, TransactionTemplate transactionTemplate,
            BlockedBranches blockedBranches, CfmSendEventManager cfmSendEventManager) {
        this.configurationManager = configurationManager;
        this.cfmSendEventManager = cfmSendEventManager;
        this.branchConfigDao = branchConfigDao;
        this.transactionTemplate = transactionTemplate;
        this.blockedBranches = blockedBranches;

        // The first task created is named qm-branchPublishTask-1 and the next -2, since the
        // counter is static and shared by all instances.
        setName("qm-branchPublishTask-" + publishInstanceCounter.incrementAndGet());
    }

    @Override
    public void run() {

        while (run) {
            BranchPublishJpa publishInfo = getBranchPublishTask();

            // Drains every pending task before sleeping; a null from the fetch means either no
            // task or a failed fetch.
            while (run && publishInfo != null) {
                try {
                    lockAndPublishBranch(publishInfo);
                    // Runs even when the publish failed, since lockAndPublishBranch catches
                    // everything.
                    sendBranchPublishCompleteAndResetCaches(publishInfo.getId());
                } catch (Throwable t) {
                    log.warn("Could not reset caches after branch publish : " + t.getMessage(), t);
                } finally {
                    // Runs on every path, including when no block was taken because the version
                    // was not newer.
                    unlockBranch(publishInfo);
                }

                // The task is deleted whether the publish succeeded or not, so a failed publish is
                // not retried from this row.
                transactionTemplate.execute(new DeleteTransaction(publishInfo));

                publishInfo = getBranchPublishTask();
            }

            // The started message is printed only after a poll whose fetch succeeded.
            if (!loggedFailure) {
                updateStartStatus();
            }

            // Go to sleep and wait for something to do
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                // Stop if the task was cancelled, otherwise keep polling
                if (run) {
                    // An interrupt while run is still true just resumes polling.
                    continue;
                }
                break;
            }
        }
    }

    private void lockAndPublishBranch(BranchPublishJpa publishInfo) {

        // Catches every Throwable, so a failed lock or publish never stops the polling thread; the
        // caller still resets caches and unblocks.
        try {
        	lockBranchIfVersionIsNew(publishInfo);
            // A null result means startBranchPublish returned nothing; then no
            // statistics events are sent.
            CfmResult cfmResult = transactionTemplate.execute(new PublishTransaction(publishInfo));

            if(cfmResult != null) {
            	cfmSendEventManager.sendStatEvents(publishInfo.getId(), cfmResult);    
            }
            
            log.info("Published branch configuration done for branch with id {} and version {} ", publishInfo.getId(), publishInfo.getVersion());
            // Reached even when the publish transaction returned null; a failed publish throws
            // and skips this.
            configurationManager.sendBranchDeployed(publishInfo.getId(), publishInfo.getVersion());
        } catch (Throwable t) {
            // Exceptions are logged with the QP stack trace, errors with the throwable itself.
            if (t instanceof Exception) {
                log.warn("An exception occurred in branch publish task : " + t.getMessage(), QException.getQPStackTrace(t));
            } else {
                log.warn("A serious error occurred in branch publish task : " + t.getMessage(), t);
            }
        }
    }
    
    /**
     * Example: published version 7 with stored version 6 blocks the branch; 6 against 6 does not.
     * The comparison unboxes both Integers.
     */
    private void lockBranchIfVersionIsNew(BranchPublishJpa publishInfo) throws QException{
        Integer branchId = publishInfo.getId();
        Integer publishedVersion = publishInfo.getVersion();
        Integer currentVersion = branchConfigDao.getVersion(publishInfo.getId());
        if(publishedVersion > currentVersion){
        	blockedBranches.tryToBlockBranch(branchId);
        }
    }
    
    private void unlockBranch(BranchPublishJpa publishInfo){
        blockedBranches.unBlockBranch(publishInfo.getId());
    }

    public void cancel() {
        // Setting the flag before interrupting means the woken sleep sees run as false and breaks
        // out.
        run = false;
        interrupt();
    }

    private void sendBranchPublishCompleteAndResetCaches(Integer branchId) {
        configurationManager.commitResetCFMAndClearDeviceCaches(branchId);
    }

    /**
     * Keeps a lasting DAO failure from being logged on every five-second poll. The first
     * successful fetch resets it, so the next failure is logged again. The run loop also reads it
     * to skip the started message.
     */
    boolean loggedFailure = false;

    private BranchPublishJpa getBranchPublishTask() {

        BranchPublishJpa task = null;

        try {
            task = branchConfigDao.getBranchPublishTask();

            loggedFailure = false;
        }

        catch (Throwable t) {

            if (!loggedFailure) {
                log.error("Could not retrieve branch publish tasks : " + t.getMessage(), t);
                loggedFailure = true;
            }
        }

        return task;
    }

    /**
     * Only the ConfigurationManagerBean implementation prints; with any other manager this does
     * nothing.
     */
    private void updateStartStatus() {
        if (configurationManager instanceof ConfigurationManagerBean) {
            ((ConfigurationManagerBean) configurationManager).printStartedMessageToLogfile();
        }
    }

    /**
     * Any failure inside the publish is logged and rethrown as IllegalStateException, a runtime
     * exception. The TransactionTemplate therefore rolls back, and lockAndPublishBranch skips the
     * deployed notification.
     */
    class PublishTransaction implements TransactionCallback<CfmResult> {

        final BranchPublishJpa publishInfo;

        PublishTransaction(BranchPublishJpa publishInfo) {
            this.publishInfo = publishInfo;
        }
        
        @Override
        public CfmResult doInTransaction(TransactionStatus status) {

            CfmResult cfmResult = null;

            try {
                Integer branchId = publishInfo.getId();
                Integer version = publishInfo.getVersion();
                // Unparsable or empty JSON becomes a null map instead of failing the publish.
                Map<String, String> branchConfigurationTimeStamps = parseJsonStringToMap(publishInfo.getConfigurationTimeStamps(), "configuration update timestamps");
                Map<String, String> widgetVersions = parseJsonStringToMap(publishInfo.getWidgetVersions(), "widget versions");
                cfmResult = configurationManager.startBranchPublish(branchId, version, branchConfigurationTimeStamps, widgetVersions);
            } catch (Throwable t) {
                if (t instanceof Exception) {
                    log.error("Could not execute branch publish : " + t.getMessage(), QException.getQPStackTrace((Exception) t));
                } else {
                    log.error("Could not execute branch publish : " + t.getMessage(), t);
                }
                throw new IllegalStateException("Could not execute branch publish", t);
            }

            return cfmResult;
        }
        
        /**
         * Returns null for null or empty input and for input JsonUtil cannot convert. At debug
         * level the exception is the last argument, so SLF4J logs its stack trace; otherwise only
         * its message is logged, at error level.
         */
        private Map<String, String> parseJsonStringToMap(String jsonString, String type) {
            try {
                if (jsonString == null || jsonString.isEmpty()) {
                    return null;
                } else {
                    return (Map<String, String>) JsonUtil.convert(jsonString, new HashMap<String, String>().getClass());
                }
            } catch (Exception e) {
                if(log.isDebugEnabled()) {
                    log.debug("An exception occurred when parsing {} for branch with id {}", new Object[] {type, publishInfo.getId(), e});
                } else {
                    log.error("An exception occurred when parsing {} for branch with id {} : {}", new Object[] {type, publishInfo.getId(), e.getMessage()});
                }
                return null;
            }
        }
    }

    class DeleteTransaction extends TransactionCallbackWithoutResult {
        final BranchPublishJpa publishInfo;

        DeleteTransaction(BranchPublishJpa publishInfo) {
            this.publishInfo = publishInfo;
        }

        /**
         * The exception is caught inside the callback, so the template sees a normal return.
         */
        @Override
        protected void doInTransactionWithoutResult(TransactionStatus status) {
            try {
                branchConfigDao.deleteBranchPublishTask(publishInfo.getId());
            } catch (Exception e) {
                // If the delete fails the task remains and this branch is
                // published again on the next poll
                log.error("Could not delete branch publish task : " + e.getMessage(), QException.getQPStackTrace(e));
            }
        }
    }
}
