package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.exception.QException;

public interface CfmSendEventManager {

    /**
     * Sends a QPEvent for a work profile change.
     * 
     * @param sourceEvent
     *            - the event that triggered the work profile change.
     */
    public void sendWorkProfileChangedEvent(QPEvent sourceEvent) throws QException;

    public void sendEvents(Integer branchId, CfmResult cfmResult);

    /**
     * Only sendEvents and sendStatEvents take a branch id; this variant works from the CfmResult
     * alone.
     */
    public void sendEventsNoMIOrStat(CfmResult cfmResult);

    public void sendStatEvents(Integer branchId, CfmResult cfmResult);

}
