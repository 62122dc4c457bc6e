/*
 * A serializable XML root holding the parameters of a visit transfer. It carries the source
 * branch, a source id, the visit id, a sort policy and a delay. toString prints all five fields
 * for logging.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TransferParams implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * fromBranchId, fromId and visitId stay null until set.
	 */
	private Integer fromBranchId;

	private Integer fromId;

	private Long visitId;

	/**
	 * Defaults to SORTED when the caller does not choose a policy. The setter accepts null.
	 */
	private TransferSortPolicy sortPolicy = TransferSortPolicy.SORTED;

	/**
	 * Defaults to 0. It is an Integer, so the setter can still make it null.
	 */
	private Integer delay = 0;

	public Integer getFromBranchId() {
		return fromBranchId;
	}

	public void setFromBranchId(Integer fromBranchId) {
		this.fromBranchId = fromBranchId;
	}

	public Integer getFromId() {
		return fromId;
	}

	public void setFromId(Integer fromId) {
		this.fromId = fromId;
	}

	public Long getVisitId() {
		return visitId;
	}

	public void setVisitId(Long visitId) {
		this.visitId = visitId;
	}

	public TransferSortPolicy getSortPolicy() {
		return sortPolicy;
	}

	public void setSortPolicy(TransferSortPolicy sortPolicy) {
		this.sortPolicy = sortPolicy;
	}

	public Integer getDelay() {
		return delay;
	}

	public void setDelay(Integer delay) {
		this.delay = delay;
	}

	@Override
	public String toString() {
		return "TransferParams [fromBranchId=" + fromBranchId + ", fromId=" + fromId + ", visitId=" + visitId + ", sortPolicy=" + sortPolicy + ", delay=" + delay + "]";
	}
}
