/*
 * A Runnable for one branch, queue and presentation point. When it runs it removes that
 * presentation point's entry from ThreadDisplayMap and asks PresentationPointManager to process
 * the display queue and schedule threads, both while holding the branch's display monitor lock.
 * The resulting CfmResult is then sent through CfmSendEventManager after the lock is released. All
 * setters must be called before run; the default BranchSemaphoreMap shares its static locks with
 * every other instance.
 */
package com.raltarel.qp.jiql.core.cfm.displayqueue;

import com.raltarel.qp.jiql.core.cfm.CfmResult;
import com.raltarel.qp.jiql.core.cfm.CfmSendEventManager;
import com.raltarel.qp.jiql.core.cfm.PresentationPointManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DisplayQueueTask implements DisplayQueueTaskInterface {
    private final Logger log = LoggerFactory.getLogger(this.getClass());
    private Integer branchId;
    private String timeZone;
    private Long queueId;
    private Long presentationPointId;
    private BranchSemaphoreMap branchSemaphoreMap = new BranchSemaphoreMap();
    private PresentationPointManager presentationPointManager;
    private CfmSendEventManager cfmSendEventManager;

    public void setPresentationPointManager(PresentationPointManager presentationPointManager) {
        this.presentationPointManager = presentationPointManager;
    }

    @Override
    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    @Override
    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    @Override
    public void setPresentationPointId(Long presentationPointId) {
        this.presentationPointId = presentationPointId;
    }

    @Override
    public void setQueueId(Long queueId) {
        this.queueId = queueId;
    }

    @Override
    public void run() {
        if (log.isDebugEnabled()) {
            log.debug("Timer for branch {} and presentationPoint {} timedout ", branchId, presentationPointId);
        }
        CfmResult cfmResult = null;
        // Clearing the entry and processing under one lock keeps other tasks for this branch from
        // running concurrently, and clearing first lets ThreadDisplayMap.setThreadForDisplay store
        // a new future, since it never replaces an existing one.
        synchronized (branchSemaphoreMap.getDisplayMonitorLock(branchId)) {
            ThreadDisplayMap.clearThreadForDisplay(presentationPointId);
            cfmResult = presentationPointManager.processEventFromDisplayQueueAndScheduleThreads(branchId, queueId,
                    timeZone);
        }
        // Sending outside the lock keeps event delivery from blocking other tasks for this branch.
        cfmSendEventManager.sendEvents(branchId, cfmResult);
    }

    @Autowired
    public void setCfmSendEventManager(CfmSendEventManager cfmSendEventManager) {
        this.cfmSendEventManager = cfmSendEventManager;
    }

    public void setBranchSemaphoreMap(BranchSemaphoreMap branchSemaphoreMap) {
        this.branchSemaphoreMap = branchSemaphoreMap;
    }

}
