package com.raltarel.qp.jiql.core.cfm.queue.delay;

import com.raltarel.qp.jiql.core.cfm.CfmResult;
import com.raltarel.qp.jiql.core.cfm.CfmSendEventManager;
import com.raltarel.qp.jiql.core.cfm.displayqueue.BranchSemaphoreMap;
import com.raltarel.qp.jiql.core.cm.ConfigurationManager;
import com.raltarel.qp.jiql.core.domain.cfm.VisitJpa;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * <p>This simple bean holds on to the data of a delay task
 * when the task gets started.</p>
 * 
 *
 */
@Component
@Scope("prototype")
public class VisitDelayTaskBean implements VisitDelayTask {

	@Autowired
	private CfmSendEventManager cfmSendEventManager;
	
	@Autowired
	private VisitDelayCommit visitDelayCommit;
	
	@Autowired
	private ConfigurationManager configurationManager;

	private BranchSemaphoreMap branchSemaphoreMap = new BranchSemaphoreMap();
	
	private VisitJpa visit;
	
	private Integer toBranchId;

	private String timeZone;
	
	private boolean recycle;
	
	@Override
	public void run() {

		// The lock uses the visit's own branch, while the transfer targets toBranchId.
		Integer branchId = visit.getBranchId();
		CfmResult visitStatus;

		// Lock on the branch to serialize method calls regarding trying to call users for the same
		// branch.
		synchronized (branchSemaphoreMap.getBranchSemaphore(branchId)) {
			try {
				// Called through the injected bean so the transactional proxy applies. Events are
				// sent only after the lock is released and only on success.
				visitStatus = visitDelayCommit.removeAndTryCallVisitFromDelayQueue(this);
			} catch (Throwable t) {
				// The transaction should be rolled back @see VisitDelayCommit
				// Evict the runtime caches of the branch as well
				configurationManager.evictRuntimeCaches(branchId, t);
				// On failure no events are sent.
				return;
			}
		}
		// If all has been successful, send info to other components
		cfmSendEventManager.sendEvents(branchId, visitStatus);
	}

	@Override
	public void setVisit(VisitJpa visit) {
		this.visit = visit;
	}

	@Override
	public void setToBranchId(Integer toBranchId) {
		this.toBranchId = toBranchId;
	}

	@Override
	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	@Override
	public void setRecycle(boolean recycle) {
		this.recycle = recycle;
	}

	public VisitJpa getVisit() {
		return visit;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public Integer getToBranchId() {
		return toBranchId;
	}

	public boolean getRecycle() {
		return recycle;
	}
}
