package com.raltarel.qp.jiql.core.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * JPA implementation of a BranchConfig.
 * 
 */
@Entity
@Table(name = "cm_branch_config")
public class BranchConfigJpa implements BranchConfig {

	/**
	 * One row per branch, because branchId is the primary key of cm_branch_config.
	 */
	private Integer branchId;
	/**
	 * New entries start at version 0, the same value the DAO returns for a branch with no row.
	 */
	private Integer version = 0;
	private String lastModified;
	private String configuration;

	/**
	 * @return branchId
	 */
	@Id
	@Column(name = "branch_id")
	public Integer getBranchId() {
		return branchId;
	}

	/**
	 * @param branchId the branchId to set
	 */
	public void setBranchId(Integer branchId) {
		this.branchId = branchId;
	}

	/**
	 * @return version
	 */
	@Column(name = "version")
	public Integer getVersion() {
		return version;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(Integer version) {
		this.version = version;
	}

	/**
	 * @return lastModified
	 */
	@Column(name = "last_modified")
	public String getLastModified() {
		return lastModified;
	}

	/**
	 * @param lastModified the lastModified to set
	 */
	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * @return configuration
	 */
	@Lob
	@Type(type = "org.hibernate.type.StringClobType")
	@Column(name = "configuration")
	public String getConfiguration() {
		// Mapped as a Lob with the Hibernate string clob type, so large configuration text is read
		// and written as a plain String.
		return configuration;
	}

	/**
	 * @param configuration the configuration to set
	 */
	public void setConfiguration(String configuration) {
		this.configuration = configuration;
	}

}
