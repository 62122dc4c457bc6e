/*
 * Version 2 of the information resource, published as CFM_INFO_V2. It shares every query except
 * branch listing with the base class. Overridden setters exist only to add @Autowired so the
 * container injects the base dependencies. Branches come as TinyBranch from a separate
 * ManagementInformationServiceV2.
 */
package com.raltarel.qp.jiql.core.dm.connectors;

import com.raltarel.qp.api.connectors.device.CFMInformationDeviceResourceV2;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.api.connectors.rest.ManagementInformationService;
import com.raltarel.qp.api.connectors.rest.ManagementInformationServiceV2;
import com.raltarel.qp.core.connectors.transformers.UserServiceTransformer;
import com.raltarel.qp.core.connectors.transformers.VisitServiceTransformer;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.cfm.semaphore.QueueInfoSemaphore;
import com.raltarel.qp.jiql.core.cfm.semaphore.UserBranchSemaphore;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class CFMInformationDeviceResourceBeanV2 extends CFMInformationDeviceResourceAbstractBean implements CFMInformationDeviceResourceV2 {

    /**
     * Used only by getBranches; the base class's getQueues still uses the version 1 service.
     */
    private ManagementInformationServiceV2 managementInformationServiceV2;

    /**
     * A new setter, not an override, so the base class never sees this service.
     */
    @Autowired
    public void setManagementInformationServiceV2(
            ManagementInformationServiceV2 managementInformationService) {
        this.managementInformationServiceV2 = managementInformationService;
    }

    /**
     * Unlike V1, no local copy is kept, because this class needs the version 1 service only
     * through the base class.
     */
    @Autowired
    @Override
    public void setManagementInformationService(
            ManagementInformationService managementInformationService) {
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

    @Override
    public String getResourceName() {
        // Fixed name, as no name is derived for classes outside AbstractDeviceResource.
        return "CFM_INFO_V2";
    }

    @Override
    public List<TinyBranch> getBranches() throws QException {
        // No permission filtering is applied here, unlike BranchDeviceResourceBean.
        return managementInformationServiceV2.getBranches();
    }

}
