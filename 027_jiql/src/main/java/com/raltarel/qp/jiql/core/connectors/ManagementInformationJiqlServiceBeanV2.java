/*
 * Serves the second management-information REST interface, answering the branch list with
 * TinyBranch entries filtered through LdapUtil instead of full Branch DTOs.
 */
package com.raltarel.qp.jiql.core.connectors;

import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.api.connectors.rest.ManagementInformationServiceV2;
import com.raltarel.qp.exception.QException;

import java.util.List;

public class ManagementInformationJiqlServiceBeanV2 extends ManagementInformationJiqlServiceAbstractBean implements ManagementInformationServiceV2{

	@Override
	public List<TinyBranch> getBranches() throws QException {
		return super.getTinyBranches();
	}

}
