/*
 * Embeddable composite key made of a branch id and a ConfigurationGroup constant, mapped to
 * branch_id and configuration_group. equals and hashCode both use the two parts, so keys with the
 * same branch and group match whether or not they are the same object.
 */
package com.raltarel.qp.jiql.core.domain;

import com.raltarel.qp.core.agent.ConfigurationGroup;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

/**
 * Key of a configuration timestamp: branch id plus configuration group.
 */
@Embeddable
public class ConfigurationTimestampPK implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer branchId;
    private ConfigurationGroup configurationGroup;

    @Column(name = "branch_id")
    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    /**
     * Stored by constant name, not ordinal, so reordering the enum leaves stored keys valid;
     * renaming a constant does not.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "configuration_group")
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
        if (!(o instanceof ConfigurationTimestampPK)) {
            return false;
        }
        ConfigurationTimestampPK that = (ConfigurationTimestampPK) o;
        // Enum constants are singletons, so == compares them correctly and also counts two null
        // groups as equal.
        return Objects.equals(branchId, that.branchId) && configurationGroup == that.configurationGroup;
    }

    @Override
    public int hashCode() {
        return Objects.hash(branchId, configurationGroup);
    }
}
