/*
 * Spring component that records a generic event on a service point and then forwards any resulting
 * events. The transaction bean runs first and returns a CfmResult; only when that result exists
 * and holds events is it handed to the event manager with the same branch id.
 */
package com.raltarel.qp.jiql.core.cfm.semaphore;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.cfm.CfmResult;
import com.raltarel.qp.jiql.core.cfm.CfmSendEventManager;
import com.raltarel.qp.jiql.core.cfm.transactions.ServicePointTransactionBean;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ServicePointSemaphoreBean {

    private CfmSendEventManager cfmSendEventManager;

    private ServicePointTransactionBean servicePointTransactionBean;

    @Autowired
    public void setCfmSendEventManager(CfmSendEventManager cfmSendEventManager) {
        this.cfmSendEventManager = cfmSendEventManager;
    }

    @Autowired
    public void setServicePointTransactionBean(ServicePointTransactionBean servicePointTransactionBean) {
        this.servicePointTransactionBean = servicePointTransactionBean;
    }


    protected void sendEvents(Integer branchId, CfmResult cfmResult) throws QException {
        // The null check comes before getEvents so a null result does not throw.
        if (cfmResult != null && !cfmResult.getEvents().isEmpty()) {
            cfmSendEventManager.sendEvents(branchId, cfmResult);
        }
    }

    public void addGenericServicePointEvent(Integer branchId, Integer servicePointLogicId, String eventName, Map<String, String> parameters) throws QException {
        CfmResult cfmResult = servicePointTransactionBean.addGenericServicePointEvent(branchId, servicePointLogicId, eventName, parameters);
        // Sending comes after the transaction returns, so if the transaction throws, no events are
        // sent.
        sendEvents(branchId, cfmResult);
    }
}
