/*
 * Records configuration change times and answers merged timestamp queries on top of
 * ConfigurationTimestampCacheManager. Agent-wide changes are stored under branch id 0, and branch
 * changes are stored under the branch's queue engine id as the agent id. Entries under agent id
 * "0" act as defaults for every agent. Reads layer these maps with putAll, so for the same
 * ConfigurationGroup each later, more specific layer overwrites the earlier ones.
 */
package com.raltarel.qp.core.agent;

import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.cfm.api.BranchManager;
import com.raltarel.qp.cfm.api.dto.BranchDTO;
import com.raltarel.qp.core.domain.agent.ConfigurationTimestampJpa;
import com.raltarel.qp.exception.QException;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class ConfigurationTimestampManagerBean implements ConfigurationTimestampManager {

    private ConfigurationTimestampCacheManager configurationTimestampCacheManager;
    private BranchManager branchManager;
    /**
     * Supplies the server time string used when the caller gives no update time.
     */
    private TimeUtilV2 timeUtilV2 = new TimeUtilV2();

    @EJB
    public void setConfigurationTimestampCacheManager(ConfigurationTimestampCacheManager configurationTimestampCacheManager) {
        this.configurationTimestampCacheManager = configurationTimestampCacheManager;
    }

    @EJB
    public void setBranchManager(BranchManager branchManager) {
        this.branchManager = branchManager;
    }

    @Override
    public void agentConfigurationUpdated(String agentId, ConfigurationGroup configurationGroup) throws QException {
        // Branch id 0 marks the entry as agent-wide rather than specific to one branch.
        updateDbWithNewTimestamp(agentId, 0, configurationGroup);
    }

    @Override
    public void branchConfigurationUpdated(Integer branchId, ConfigurationGroup configurationGroup) throws QException {
        BranchDTO branch = branchManager.getBranch(branchId);
        // The branch's queue engine id serves as the agent id, so branch timestamps are filed
        // under that id.
        updateDbWithNewTimestamp(branch.getQueueEngineId(), branchId, configurationGroup);
    }

    @Override
    public void branchConfigurationUpdated(Integer branchId, ConfigurationGroup configurationGroup, String updateTime)
            throws QException {
        BranchDTO branch = branchManager.getBranch(branchId);
        updateDbWithNewTimestamp(branch.getQueueEngineId(), branchId, configurationGroup, updateTime);
    }

    private void updateDbWithNewTimestamp(String agentId, Integer branchId, ConfigurationGroup configurationGroup)
            throws QException {
        updateDbWithNewTimestamp(agentId, branchId, configurationGroup, timeUtilV2.getServerTimeAsString());
    }

    private void updateDbWithNewTimestamp(String agentId, Integer branchId, ConfigurationGroup configurationGroup,
            String updateTime) throws QException {
        // Changes in the NOT_APPLICABLE group are skipped and reach neither the cache nor the
        // database.
        if (configurationGroup != ConfigurationGroup.NOT_APPLICABLE) {
            ConfigurationTimestampJpa configUpdateJpa = new ConfigurationTimestampJpa();
            configUpdateJpa.setAgentId(agentId);
            configUpdateJpa.setBranchId(branchId);
            configUpdateJpa.setConfigurationGroup(configurationGroup);
            configUpdateJpa.setTimestamp(updateTime);
            configurationTimestampCacheManager.update(configUpdateJpa);
        }
    }

    private void addAgentTimeStamps(String agentId, Map<ConfigurationGroup, String> result) throws QException {
        Map<Integer, Map<ConfigurationGroup, String>> agentTimeStamps = configurationTimestampCacheManager
                .getTimeStampsForAgent(agentId);
        // Copies only the agent-wide branch 0 entries; this agent's branch-specific entries are
        // left out.
        if (agentTimeStamps.get(0) != null) {
            result.putAll(agentTimeStamps.get(0));
        }
    }

    @Override
    public Map<ConfigurationGroup, String> getTimeStampsForAgent(String agentId) throws QException {
        Map<ConfigurationGroup, String> result = new HashMap<ConfigurationGroup, String>();
        // Order matters: entries for agent "0" are added first and the agent's own after them. For
        // a group present in both, the agent's timestamp therefore replaces the default.
        addAgentTimeStamps("0", result);
        addAgentTimeStamps(agentId, result);
        return result;
    }

    private void addBranchTimeStamps(Integer branchId, Map<ConfigurationGroup, String> result,
            Map<Integer, Map<ConfigurationGroup, String>> agentTimeStamps) {
        Map<ConfigurationGroup, String> branchTimeStamps = agentTimeStamps.get(branchId);
        if (branchTimeStamps != null) {
            result.putAll(branchTimeStamps);
        }
    }

    @Override
    public Map<ConfigurationGroup, String> getTimeStampsForBranch(String agentId, Integer branchId) throws QException {
        Map<ConfigurationGroup, String> result = getTimeStampsForAgent(agentId);
        Map<Integer, Map<ConfigurationGroup, String>> agentTimeStamps = configurationTimestampCacheManager
                .getTimeStampsForAgent(agentId);
        // Branch 0 entries are applied again, then the branch's own entries, which override them.
        // Example: with group G at t1 under agent "0" and at t2 under branch 5 of agent A,
        // getTimeStampsForBranch("A", 5) returns G at t2.
        addBranchTimeStamps(0, result, agentTimeStamps);
        addBranchTimeStamps(branchId, result, agentTimeStamps);
        return result;
    }

    @Override
    public void deleteTimestampsForBranch(Integer branchId) throws QException {
        // Both deletes only delegate; the cache manager changes the database before its map.
        configurationTimestampCacheManager.deleteTimestampsForBranch(branchId);
    }

    @Override
    public void deleteAllTimeStamps() throws QException {
        configurationTimestampCacheManager.deleteAllTimeStamps();
    }

}
