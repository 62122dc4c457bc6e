/*
 * Gives an entry-point device access to visit operations by passing each call on to the injected
 * VisitBranchSemaphore, which must be set before any method runs. The resource names itself
 * "ENTRY_POINT". Events recorded through the first addGenericVisitEvent overload carry the entry
 * point's logic id and UnitType.ENTRY_POINT as their source unit.
 */
package com.raltarel.qp.jiql.core.dm.connectors;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.api.connectors.device.EntryPointDeviceResource;
import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.cfm.semaphore.VisitBranchSemaphore;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class EntryPointDeviceResourceBean extends AbstractDeviceResource implements EntryPointDeviceResource {

    private VisitBranchSemaphore visitBranchSemaphore;

    @Autowired
    public void setVisitBranchSemaphore(final VisitBranchSemaphore visitBranchSemaphore) {
        this.visitBranchSemaphore = visitBranchSemaphore;
    }

    @Override
    public String getResourceName() {
        return "ENTRY_POINT";
    }
    
    /**
     * The semaphore takes the entry point id as its last argument, after the visit and customer
     * ids, so the argument order differs from this method's signature.
     */
    public UserStatus addCustomerToQueuedVisit(Integer branchId, Integer entryPointId, Long visitId, Long customerLogicId) throws QException {
        return visitBranchSemaphore.addCustomerToQueuedVisit(branchId, visitId, customerLogicId, entryPointId);
    }

    public void addGenericVisitEvent(final Integer branchId, final Integer entryPointLogicId, final Long visitId,
                                     final String eventName, final Map<String, String> parameters) throws QException {
        Integer unitLogicId = entryPointLogicId;
        UnitType unitType = UnitType.ENTRY_POINT;
        
        visitBranchSemaphore.addGenericVisitEvent(branchId, unitLogicId, visitId, eventName, parameters, unitType);
    }

    /**
     * Unlike the overload above, no unit id or unit type is passed to the semaphore.
     */
    public void addGenericVisitEvent(final Integer branchId, final Long visitId,
                                     final String eventName, final Map<String, String> parameters) throws QException {

        visitBranchSemaphore.addGenericVisitEvent(branchId, visitId, eventName, parameters);
    }

}
