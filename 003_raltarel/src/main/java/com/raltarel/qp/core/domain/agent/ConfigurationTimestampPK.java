/*
 * Embeddable composite key made of agent id, branch id and configuration group, with the group
 * stored by enum name. equals and hashCode cover all three fields, which JPA needs to match keys
 * and which hash-based collections rely on. The fields are mutable, so a key must not be changed
 * while it sits in a HashSet or HashMap.
 */
package com.raltarel.qp.core.domain.agent;

import com.raltarel.qp.core.agent.ConfigurationGroup;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

/**
 * Key of a configuration timestamp: one per agent, branch and configuration group.
 */
@Embeddable
public class ConfigurationTimestampPK implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(name = "agent_id")
    private String agentId;

    @Column(name = "branch_id")
    private Integer branchId;

    /**
     * Stored as the constant name, so renaming a ConfigurationGroup constant leaves existing rows
     * unmatched.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "configuration_group")
    private ConfigurationGroup configurationGroup;

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    public ConfigurationGroup getConfigurationGroup() {
        return configurationGroup;
    }

    public void setConfigurationGroup(ConfigurationGroup configurationGroup) {
        this.configurationGroup = configurationGroup;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Also accepts subclasses; an object of any unrelated type is never equal.
        if (!(o instanceof ConfigurationTimestampPK)) {
            return false;
        }
        ConfigurationTimestampPK that = (ConfigurationTimestampPK) o;
        // Objects.equals treats two null ids as equal, and enum constants compare exactly by
        // identity. For example, two keys with agent "a1", branch 5 and the same group are equal
        // and share a hash.
        return Objects.equals(agentId, that.agentId) && Objects.equals(branchId, that.branchId)
                && configurationGroup == that.configurationGroup;
    }

    @Override
    public int hashCode() {
        return Objects.hash(agentId, branchId, configurationGroup);
    }
}
