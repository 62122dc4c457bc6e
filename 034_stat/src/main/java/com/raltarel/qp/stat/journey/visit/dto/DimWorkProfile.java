/*
 * Work profile dimension record on an Integer-keyed dated base, with a branch origin id and a
 * client key fixed at 1 that has no setter.
 */
package com.raltarel.qp.stat.journey.visit.dto;

import com.raltarel.qp.stat.shared.dao.DimDatedStatTable;

public class DimWorkProfile extends DimDatedStatTable<Integer> {
	private Long branchOriginId;
	private final Long clientKey = 1L;

	public Long getBranchOriginId() {
		return branchOriginId;
	}

	public void setBranchOriginId( Long branchOriginId ) {
		this.branchOriginId = branchOriginId;
	}

	public Long getClientKey() {
		return clientKey;
	}
}
