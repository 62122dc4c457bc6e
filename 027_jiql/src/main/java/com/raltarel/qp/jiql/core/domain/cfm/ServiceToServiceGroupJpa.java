/*
 * Maps one row of cfm_service_service_group, tying a service in a branch to one service group. The
 * branch and service ids form a composite key held in an embedded key object. The interface
 * getters for those ids read through that key and are marked transient, so JPA does not map them a
 * second time. The group side is a required many-to-one join on service_group_id.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "cfm_service_service_group")
public class ServiceToServiceGroupJpa implements Serializable, ServiceToServiceGroup {

	private static final long	serialVersionUID	= 1L;

	/**
	 * Created eagerly so the id setters and the three-argument constructor can write into it
	 * before any key is assigned; setPrimaryKey replaces the whole object.
	 */
	private ServiceToServiceGroupPK primaryKey = new ServiceToServiceGroupPK();

	private ServiceGroupJpa	serviceGroupJpa;

	public ServiceToServiceGroupJpa() {
	}

	public ServiceToServiceGroupJpa(Integer branchId, Integer serviceId, ServiceGroupJpa serviceGroupJpa) {
		primaryKey.setBranchId(branchId);
		primaryKey.setServiceId(serviceId);
		this.serviceGroupJpa = serviceGroupJpa;
	}

	@EmbeddedId
	public ServiceToServiceGroupPK getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(ServiceToServiceGroupPK primaryKey) {
		this.primaryKey = primaryKey;
	}

	@Override
	@Transient
	public Integer getBranchId() {
		return primaryKey.getBranchId();
	}

	public void setBranchId(Integer branchId) {
		this.primaryKey.setBranchId(branchId);
	}

	@Override
	@Transient
	public Integer getServiceId() {
		return primaryKey.getServiceId();
	}

	public void setServiceId(Integer serviceId) {
		this.primaryKey.setServiceId(serviceId);
	}

	@Override
	@ManyToOne
	@JoinColumn(name = "service_group_id", nullable = false)
	public ServiceGroupJpa getServiceGroup() {
		return serviceGroupJpa;
	}

	public void setServiceGroup(ServiceGroupJpa serviceGroupJpa) {
		this.serviceGroupJpa = serviceGroupJpa;
	}

}
