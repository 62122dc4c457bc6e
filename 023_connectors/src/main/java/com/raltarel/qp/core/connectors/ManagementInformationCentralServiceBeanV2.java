/*
 * Version 2 of the management information service, whose getBranches returns the lighter
 * TinyBranch list.
 */
package com.raltarel.qp.core.connectors;

import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.api.connectors.rest.ManagementInformationServiceV2;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;

/**
 * Implementation of the Management Information connector.
 *
 */
@Stateless
@Local({ManagementInformationServiceV2.class})
public class ManagementInformationCentralServiceBeanV2 extends ManagementInformationCentralServiceAbstractBean implements ManagementInformationServiceV2{
           
    // Delegates to getTinyBranches, which filters the central list for "mi" access and never
    // contacts a queue engine.
    @Override
    public List<TinyBranch> getBranches() throws QException {
        return super.getTinyBranches();
    }
    
}
