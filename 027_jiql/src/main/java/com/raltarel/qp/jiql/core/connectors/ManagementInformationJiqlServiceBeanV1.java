/*
 * Serves the first management-information REST interface, answering the branch list with full
 * Branch DTOs and their live statistics for the current user.
 */
package com.raltarel.qp.jiql.core.connectors;

import com.raltarel.qp.api.connectors.dto.Branch;
import com.raltarel.qp.api.connectors.rest.ManagementInformationService;
import com.raltarel.qp.exception.QException;

import java.util.List;

public class ManagementInformationJiqlServiceBeanV1 extends ManagementInformationJiqlServiceAbstractBean implements ManagementInformationService {

    @Override
    public List<Branch> getBranches() throws QException {
        return super.getBranchData();
    }
}
