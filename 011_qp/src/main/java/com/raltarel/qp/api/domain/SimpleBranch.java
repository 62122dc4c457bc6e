/*
 * Mutable, serializable Branch implementation used to move branch data between client and server.
 * A new instance starts with defaults for description, time zone, agent id and both profile ids.
 * The copy constructor and update merge another SimpleBranch field by field, taking only its
 * non-null values. Unlike update, the setters store whatever they are given, null included.
 */
package com.raltarel.qp.api.domain;

import com.raltarel.qp.api.Branch;

import java.io.Serializable;
import java.util.TimeZone;

/**
 * Simple object to transfer branch information between client and server
 */
public class SimpleBranch implements Branch, Serializable {
	
	protected Integer id;
	protected String name;
	protected String branchPrefix;
	protected String description = "";
	/**
	 * Evaluated when each instance is created, so it takes the JVM default time zone at that
	 * moment.
	 */
	protected TimeZone timeZone = TimeZone.getDefault();
	protected String agentId = "central";
	protected Integer branchProfileId = 1;
	protected Integer equipmentProfileId = 1;
	
	public SimpleBranch() {
		
	}
	
	/**
	 * A null argument gives a plain default instance instead of failing.
	 */
	public SimpleBranch(SimpleBranch branch) {
		if (branch != null) {
			update(branch);
		}
	}
	
	/**
	 * Merges rather than replaces: each non-null field of branch overwrites this one, and a null
	 * leaves the current value. For example, copying a source whose only set field is name "A"
	 * into a fresh instance gives name "A", description "", agent id "central" and profile ids 1.
	 * The argument must not be null, because its getters are called directly.
	 */
	public void update(SimpleBranch branch) {
		if (branch.getId() != null) {
			this.id = branch.getId();
		}
		if (branch.getName() != null) {
			this.name = branch.getName();
		}
		if (branch.getDescription() != null) {
			this.description = branch.getDescription();
		}
		// The TimeZone reference is shared, not cloned, so both objects then point to the same
		// instance.
		if (branch.getTimeZone() != null) {
			this.timeZone = branch.getTimeZone();
		}
		if (branch.getBranchPrefix() != null) {
			this.branchPrefix = branch.getBranchPrefix();
		}
		if (branch.getAgentId() != null) {
			this.agentId = branch.getAgentId();
		}
		if (branch.getEquipmentProfileId() != null) {
			this.equipmentProfileId = branch.getEquipmentProfileId();
		}
		if (branch.getBranchProfileId() != null) {
			this.branchProfileId = branch.getBranchProfileId();
		}
	}

	@Override
	public Integer getId() {
		return this.id;
	}

	@Override
	public void setId(Integer id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public TimeZone getTimeZone() {
		return this.timeZone;
	}

	@Override
	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	@Override
	public String getBranchPrefix() {
		return this.branchPrefix;
	}

	@Override
	public void setBranchPrefix(String branchPrefix) {
		this.branchPrefix = branchPrefix;
	}

	@Override
	public String getAgentId() {
		return this.agentId;
	}

	@Override
	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	@Override
	public Integer getBranchProfileId() {
		return this.branchProfileId;
	}

	@Override
	public void setBranchProfileId(Integer branchProfileId) {
		this.branchProfileId = branchProfileId;
	}

	@Override
	public Integer getEquipmentProfileId() {
		return this.equipmentProfileId;
	}

	@Override
	public void setEquipmentProfileId(Integer equipmentProfileId) {
		this.equipmentProfileId = equipmentProfileId;
	}
}
