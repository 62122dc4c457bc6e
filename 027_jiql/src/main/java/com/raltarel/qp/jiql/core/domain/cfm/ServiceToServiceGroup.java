/*
 * Read view of one link between a branch's service and a service group.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

public interface ServiceToServiceGroup {

	ServiceGroupJpa getServiceGroup();

	Integer getServiceId();

	Integer getBranchId();
	
}
