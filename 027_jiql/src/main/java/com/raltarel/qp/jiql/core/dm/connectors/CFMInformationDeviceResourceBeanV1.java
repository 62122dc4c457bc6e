/*
 * Version 1 of the information resource, published under the fixed name CFM_INFO. Each base setter
 * is overridden only to add @Autowired, so the container fills every base dependency. Branches are
 * listed as full Branch objects from ManagementInformationService.
 */
package com.raltarel.qp.jiql.core.dm.connectors;

import com.raltarel.qp.api.connectors.device.CFMInformationDeviceResource;
import com.raltarel.qp.api.connectors.dto.Branch;
import com.raltarel.qp.api.connectors.rest.ManagementInformationService;
import com.raltarel.qp.core.connectors.transformers.UserServiceTransformer;
import com.raltarel.qp.core.connectors.transformers.VisitServiceTransformer;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.cfm.semaphore.QueueInfoSemaphore;
import com.raltarel.qp.jiql.core.cfm.semaphore.UserBranchSemaphore;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class CFMInformationDeviceResourceBeanV1 extends CFMInformationDeviceResourceAbstractBean implements CFMInformationDeviceResource {

    /**
     * Kept as well as the base copy because the base field is private and getBranches needs it.
     */
    private ManagementInformationService managementInformationService;

    @Autowired
    @Override
    public void setManagementInformationService(
            ManagementInformationService managementInformationService) {
        this.managementInformationService = managementInformationService;
        // Forwarding is required so that getQueues in the base class also gets the service.
        super.setManagementInformationService(managementInformationService);
    }

    @Autowired
    @Override
    public void setUserServiceTransformer(UserServiceTransformer userServiceTransformer) {
        super.setUserServiceTransformer(userServiceTransformer);
    }

    @Autowired
    @Override
    public void setVisitServiceTransformer(VisitServiceTransformer visitServiceTransformer) {
        super.setVisitServiceTransformer(visitServiceTransformer);
    }

    @Autowired
    @Override
    public void setUserBranchSemaphore(UserBranchSemaphore userBranchSemaphore) {
        super.setUserBranchSemaphore(userBranchSemaphore);
    }

    @Autowired
    @Override
    public void setQueueInfoSemaphore(QueueInfoSemaphore queueInfoSemaphore) {
        super.setQueueInfoSemaphore(queueInfoSemaphore);
    }

    /**
     * Hard-coded because this class does not extend AbstractDeviceResource, so no name is derived
     * from the class.
     */
    @Override
    public String getResourceName() {
        return "CFM_INFO";
    }

    @Override
    public List<Branch> getBranches() throws QException {
        // No permission filtering is applied; whatever the service returns is passed on.
        return managementInformationService.getBranches();
    }

}
