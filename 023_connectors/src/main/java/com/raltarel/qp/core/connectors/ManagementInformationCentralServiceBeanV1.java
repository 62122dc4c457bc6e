/*
 * Version 1 of the management information service, whose getBranches returns full Branch records
 * collected from the queue engines.
 */
package com.raltarel.qp.core.connectors;

import com.raltarel.qp.api.connectors.dto.Branch;
import com.raltarel.qp.api.connectors.rest.ManagementInformationService;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;

/**
 * Implementation of the Management Information connector.
 *
 */
@Stateless
@Local({ManagementInformationService.class})
public class ManagementInformationCentralServiceBeanV1 extends ManagementInformationCentralServiceAbstractBean implements ManagementInformationService{
           
    // Delegates to the inherited getBranchData, so an unreachable engine's branches are missing
    // from the list rather than raising an error.
    @Override
    public List<Branch> getBranches() throws QException {
        return super.getBranchData();
    }
    
}
