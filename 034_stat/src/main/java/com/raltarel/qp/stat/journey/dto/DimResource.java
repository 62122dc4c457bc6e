/*
 * Holds a dated dimension row for a resource, with an origin branch id and a client key that never
 * changes.
 */
package com.raltarel.qp.stat.journey.dto;

import com.raltarel.qp.stat.shared.dao.DimDatedStatTable;

public class DimResource extends DimDatedStatTable<Integer> {

	private Long branchOriginId;
	/**
	 * Final and set to 1, so every instance reports client key 1.
	 */
	private final Long clientKey = 1L;

	public DimResource() {
	}

	public Long getBranchOriginId() {
		return branchOriginId;
	}

	public void setBranchOriginId(Long branchOriginId) {
		this.branchOriginId = branchOriginId;
	}

	public Long getClientKey() {
		return clientKey;
	}

}
