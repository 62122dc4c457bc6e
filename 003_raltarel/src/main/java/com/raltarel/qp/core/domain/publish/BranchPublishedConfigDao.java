/*
 * Local EJB contract for per-branch published configuration records: publish assigns a version,
 * and later calls move that branch's record to retrieved, deployed or failed, matched by branch
 * and version, while agents look up their branches and stored configs by version.
 */
package com.raltarel.qp.core.domain.publish;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.core.xml.qagent.BranchInfoXml;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ejb.Local;

@Local
public interface BranchPublishedConfigDao extends Dao<BranchPublishedConfigJpa> {
	public void setBranchConfigRetrieved( Integer branchId, Integer version );

	public void setBranchConfigDeployed( Integer branchId, Integer version );

	public void setBranchPublishFailed( Integer branchId, Integer version, String message );

	public List<BranchPublishState> getBranchPublishedStates();

	public List<Integer> getPublishedBranchIDs();

	public List<BranchInfoXml> getBranchConfigurationForAgent( String agentId );
	
	public BranchPublishedConfigJpa findByVersion(Integer version, String agentId);
	
	public BranchPublishedConfigJpa publish( BranchPublishedConfigJpa config ) throws QException;
}
