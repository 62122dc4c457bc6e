/*
 * Holds a dated dimension row for a service, keyed by Long instead of Integer, with an origin
 * branch id, a transactionTimeSl value and a fixed client key.
 */
package com.raltarel.qp.stat.journey.dto;

import com.raltarel.qp.stat.shared.dao.DimDatedStatTable;

public class DimService extends DimDatedStatTable<Long> {
	private Long branchOriginId;
	/**
	 * Final, so every instance reports client key 1.
	 */
	private final Long clientKey = 1L;
	/**
	 * Null until set; the constructor gives it no default.
	 */
	private Long transactionTimeSl;

	public DimService() {
	}

	public Long getBranchOriginId() {
		return branchOriginId;
	}

	public void setBranchOriginId(Long branchOriginId) {
		this.branchOriginId = branchOriginId;
	}

	public Long getTransactionTimeSl() {
		return transactionTimeSl;
	}

	public void setTransactionTimeSl(Long transactionTimeSl) {
		this.transactionTimeSl = transactionTimeSl;
	}

	public Long getClientKey() {
		return clientKey;
	}

}
