/*
 * Lets a printer device create visits and read queue information. Visit creation splits the
 * caller's unit id into branch id, unit logic id and unit type with CommonUtil and hands these to
 * VisitBranchSemaphore. Waiting-time lookups go to ManagementInformationCache, and queue lookups
 * go to QueueServiceTransformer. All three collaborators are injected by setter and must be
 * present before the methods that use them run.
 */
package com.raltarel.qp.jiql.core.dm.connectors;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.api.connectors.device.PrinterDeviceResource;
import com.raltarel.qp.api.connectors.dto.TinyQueue;
import com.raltarel.qp.api.connectors.dto.TransferSortPolicy;
import com.raltarel.qp.api.connectors.dto.Visit;
import com.raltarel.qp.api.connectors.dto.VisitParameters;
import com.raltarel.qp.core.connectors.transformers.QueueServiceTransformer;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.cfm.semaphore.VisitBranchSemaphore;
import com.raltarel.qp.jiql.core.mi.ManagementInformationCache;
import com.raltarel.qp.jiql.core.util.CommonUtil;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Printer device resource: creates visits and reads queue data.
 */
public class PrinterDeviceResourceBean extends AbstractDeviceResource implements PrinterDeviceResource {

    private VisitBranchSemaphore visitBranchSemaphore;
    private QueueServiceTransformer queueServiceTransformer;
    private ManagementInformationCache managementInformationCache;


    @Override
    public Visit createVisit(Long unitId, Integer serviceId) throws QException {
        VisitParameters visitParameters = new VisitParameters();
        visitParameters.setServices(Arrays.asList(serviceId));
        return createVisit(unitId, visitParameters);
    }


    /**
     * Every visit created here is placed with TransferSortPolicy.LAST; the unit id alone
     * determines the branch, the unit and the unit type.
     */
    public Visit createVisit(Long unitId, VisitParameters parameters) throws QException {
        Integer branchId = CommonUtil.getBranchId(unitId);
        Integer unitLogicId = CommonUtil.getUnitLogicId(unitId);
        UnitType unitType = CommonUtil.getUnitType(unitId);

        return visitBranchSemaphore.createVisit(branchId, unitLogicId, parameters, TransferSortPolicy.LAST, unitType);
    }

    /**
     * Answered straight from the management information cache, with no check here on the branch or
     * queue.
     */
    public Integer getEstimatedWaitingTime(Integer branchId, Long queueId) {
        return managementInformationCache.getEstimatedWaitingTime(branchId, queueId);
    }

    /**
     * The queue is looked up through the transformer by branch and by the queue-template queue id.
     */
    public TinyQueue getQueue(Integer branchId, Integer queueTemplateQueueId) throws QException {
        return queueServiceTransformer.getQueueData(branchId, queueTemplateQueueId);
    }


    @Autowired
    public void setVisitBranchSemaphore(VisitBranchSemaphore visitBranchSemaphore) {
        this.visitBranchSemaphore = visitBranchSemaphore;
    }

    @Autowired
    public void setQueueServiceTransformer(QueueServiceTransformer queueServiceTransformer) {
        this.queueServiceTransformer = queueServiceTransformer;
    }
    @Autowired
    public void setManagementInformationCache(final ManagementInformationCache managementInformationCache) {
        this.managementInformationCache = managementInformationCache;
    }
}
