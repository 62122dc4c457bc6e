/*
 * Entity for the configuration_timestamps table: the embedded key holds agent id, branch id and
 * configuration group, and the timestamp is stored as a String in time_stamp. Because @EmbeddedId
 * sits on a getter, JPA uses property access. The transient getters and their setters read and
 * write through the embedded key.
 */
package com.raltarel.qp.core.domain.agent;

import com.raltarel.qp.core.agent.ConfigurationGroup;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "configuration_timestamps")
public class ConfigurationTimestampJpa {

    /**
     * Created eagerly, so setAgentId, setBranchId and setConfigurationGroup work on a new entity
     * before any key is set; setConfigurationTimestampPK replaces all three values at once.
     */
    private ConfigurationTimestampPK configurationTimestampPK = new ConfigurationTimestampPK();

    private String timestamp;

    @EmbeddedId
    public ConfigurationTimestampPK getConfigurationTimestampPK() {
        return configurationTimestampPK;
    }

    public void setConfigurationTimestampPK(ConfigurationTimestampPK configurationTimestampPK) {
        this.configurationTimestampPK = configurationTimestampPK;
    }

    @Transient
    public String getAgentId() {
        return configurationTimestampPK.getAgentId();
    }

    public void setAgentId(String agentId) {
        configurationTimestampPK.setAgentId(agentId);
    }

    @Transient
    public Integer getBranchId() {
        return configurationTimestampPK.getBranchId();
    }

    public void setBranchId(Integer branchId) {
        configurationTimestampPK.setBranchId(branchId);
    }

    @Transient
    public ConfigurationGroup getConfigurationGroup() {
        return configurationTimestampPK.getConfigurationGroup();
    }

    public void setConfigurationGroup(ConfigurationGroup configurationGroup) {
        configurationTimestampPK.setConfigurationGroup(configurationGroup);
    }

    @Column(name = "time_stamp")
    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
