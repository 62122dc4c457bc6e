/*
 * Contract for calling visits onto branch display devices (presentation points), for draining the
 * per-branch display queue of calls that had to wait, and for looking up and evicting cached
 * presentation points.
 */
package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.cfm.PresentationPointJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitEventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitJpa;
import com.raltarel.qp.jiql.core.util.EventTime;

import java.util.List;

public interface PresentationPointManager {

	public CfmResult nextVisit(final EventTime eventTime, final VisitJpa visit, final VisitEventJpa visitEventJpa, final boolean fromQueue) throws QException;

	/**
	 * Process event from display queue
	 * 
	 * @param branchId
	 * @param queueId
	 * @param timeZone
	 */
	public CfmResult processEventFromDisplayQueueAndScheduleThreads(Integer branchId, Long queueId, String timeZone);

	public List<PresentationPointJpa> getPresentationPointsByDeviceType(Integer branchId, String deviceCode) throws QException;
	
	/**
	 * Evicts the cached presentation points of one branch, so later lookups reload them.
	 */
	public void clearCache(Integer branchId);
}
