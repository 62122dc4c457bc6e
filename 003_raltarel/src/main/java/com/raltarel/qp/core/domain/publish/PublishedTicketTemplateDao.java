/*
 * DAO for published ticket templates, adding a lookup by branch profile id.
 */
package com.raltarel.qp.core.domain.publish;

import com.raltarel.qp.core.domain.Dao;

import java.util.List;

public interface PublishedTicketTemplateDao extends Dao<PublishedTicketTemplateJpa>{
	
	public List<PublishedTicketTemplateJpa> getTemplatesForBranchProfile(Integer branchProfileId);
}
