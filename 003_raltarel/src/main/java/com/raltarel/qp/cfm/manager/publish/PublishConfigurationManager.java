/*
 * Local EJB contract for publishing branch configurations and removing them. It also covers
 * querying publish states, deployed branches, published branch ids and published services, and
 * evicting a branch from a cache.
 */
package com.raltarel.qp.cfm.manager.publish;

import com.raltarel.qp.core.config.api.dto.BranchConfigDTO;
import com.raltarel.qp.core.domain.publish.BranchPublishState;
import com.raltarel.qp.core.domain.publish.BranchPublishedConfig;
import com.raltarel.qp.core.xml.qagent.JiqlServiceXml;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ejb.Local;

@Local
public interface PublishConfigurationManager {

    void publishBranch(Integer branchId) throws QException;

    void removeBranchPublish(Integer branchId) throws QException;

    void removeAllPublishedBranchConfigurations() throws QException;

    List<BranchPublishState> findBranchPublishConfigurations() throws QException;

    BranchPublishedConfig getPublishedBranch(Integer branchId) throws QException;

    List<BranchConfigDTO> getAllDeployedBranches();

    List<Integer> getPublishedBranchIDs();

    BranchPublishedConfig getBranchPublishedConfiguration(Integer branchId);

    List<BranchPublishState> getBranchesPublishStates();

    /**
     * Overload of getBranchesPublishStates that takes a from/to range, a sort column and
     * direction, and a filter string.
     */
    List<BranchPublishState> getBranchesPublishStates(int from, int to, String sortColumn, boolean ascending, String filter);

    List<JiqlServiceXml> getPublishedServicesForBranch(Integer branchId) throws QException;

    /**
     * BranchPublishManagerBean calls this after recording a deployment, so the branch is dropped
     * from the cache.
     */
    void removeBranchFromCache(Integer branch);

}
