/*
 * Runnable delay task, configured through these setters with visit, target branch, time zone and
 * recycle flag before scheduling.
 */
package com.raltarel.qp.jiql.core.cfm.queue.delay;

import com.raltarel.qp.jiql.core.domain.cfm.VisitJpa;

public interface VisitDelayTask extends Runnable {
    public void setVisit(VisitJpa visit);
    public void setToBranchId(Integer toBranchId);
    public void setTimeZone(String timeZone);
    public void setRecycle(boolean recycle);
}
