/*
 * Stores one timestamp string per branch and configuration group in table
 * configuration_timestamps. The branch id and group form the embedded ConfigurationTimestampPK,
 * and the transient accessors read and write fields of that key object.
 */
package com.raltarel.qp.jiql.core.domain;

import com.raltarel.qp.core.agent.ConfigurationGroup;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name="configuration_timestamps")
public class ConfigurationTimestampJpa {

	/**
	 * Created eagerly so setBranchId and setConfigurationGroup can fill the key on a freshly
	 * constructed entity.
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

	@Column(name="time_stamp")
	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
