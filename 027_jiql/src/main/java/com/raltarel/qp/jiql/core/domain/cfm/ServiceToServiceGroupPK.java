/*
 * Composite key that an entity can embed as its id, made of a branch id and a service id. JPA
 * requires an embeddable key like this to be Serializable and to define equals and hashCode by
 * value.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of a service to service group row: branch id plus service id.
 */
@Embeddable
public class ServiceToServiceGroupPK implements Serializable {

	private static final long	serialVersionUID	= 1L;

	private Integer	branchId;
	private Integer	serviceId;

	@Column(name = "branch_id")
	public Integer getBranchId() {
		return branchId;
	}

	public void setBranchId(Integer branchId) {
		this.branchId = branchId;
	}

	@Column(name = "service_id")
	public Integer getServiceId() {
		return serviceId;
	}

	public void setServiceId(Integer serviceId) {
		this.serviceId = serviceId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ServiceToServiceGroupPK)) {
			return false;
		}
		ServiceToServiceGroupPK that = (ServiceToServiceGroupPK) o;
		// Two keys are equal when both parts match, and Objects.equals treats two nulls as a
		// match.
		return Objects.equals(branchId, that.branchId) && Objects.equals(serviceId, that.serviceId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(branchId, serviceId);
	}
}
