/*
 * Records a named generic event for a service point. It first resolves the event time for the
 * branch through EventTimeUtil and BranchManager. It then passes that time with the branch id,
 * service point logic id, event name and parameters to ServicePointManager and returns its
 * CfmResult.
 */
package com.raltarel.qp.jiql.core.cfm.transactions;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.BranchManager;
import com.raltarel.qp.jiql.core.cfm.CfmResult;
import com.raltarel.qp.jiql.core.cfm.ServicePointManager;
import com.raltarel.qp.jiql.core.util.EventTime;
import com.raltarel.qp.jiql.core.util.EventTimeUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ServicePointTransactionBean {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    private ServicePointManager servicePointManager;
    private BranchManager branchManager;
    /**
     * The field is created eagerly, so the bean works without injection. The plain setter below,
     * which is not autowired, lets it be swapped.
     */
    private EventTimeUtil eventTimeUtil = new EventTimeUtil();

    public void setEventTimeUtil(EventTimeUtil eventTimeUtil) {
        this.eventTimeUtil = eventTimeUtil;
    }

    /**
     * Setter for BranchManager
     */
    @Autowired
    public void setBranchManager(BranchManager branchManager) {
        this.branchManager = branchManager;
    }


    @Autowired
    public void setServicePointManager(ServicePointManager servicePointManager) {
        this.servicePointManager = servicePointManager;
    }

    /**
     * Add a generic service point event.
     *
     * @param branchId
     * @param servicePointLogicId
     * @param eventName
     * @param parameters
     * @return
     * @throws QException
     */
    public CfmResult addGenericServicePointEvent(Integer branchId, Integer servicePointLogicId, String eventName, Map<String, String> parameters) throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Add generic service point event, branch id {}, service point id {}, event name {}", branchId, servicePointLogicId, eventName);
        }
        // The time is resolved here, before delegating, so the manager receives an event time
        // obtained for this branch as its first argument.
        final EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);
        return servicePointManager.addGenericServicePointEvent(eventTime, branchId, servicePointLogicId, eventName, parameters);
    }

}
