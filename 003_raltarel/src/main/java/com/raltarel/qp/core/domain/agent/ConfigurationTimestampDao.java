/*
 * Local DAO view over per-agent, per-branch, per-group configuration timestamp rows, with lookup
 * by agent and bulk deletes by group or branch.
 */
package com.raltarel.qp.core.domain.agent;

import com.raltarel.qp.core.agent.ConfigurationGroup;
import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ejb.Local;

@Local
public interface ConfigurationTimestampDao extends Dao<ConfigurationTimestampJpa> {

    List<ConfigurationTimestampJpa> getConfigurationUpdatesByAgent(String agentId) throws QException;

    void deleteByConfigurationGroup(ConfigurationGroup group) throws QException;
    
    void deleteTimestampsForBranch(Integer branchId) throws QException;
}
