/*
 * Queue dimension record on an Integer-keyed dated base. It carries description, branch key and
 * origin id, waiting time service level and queue type key.
 */
package com.raltarel.qp.stat.journey.visit.dto;

import com.raltarel.qp.stat.shared.dao.DimDatedStatTable;

public class DimQueue extends DimDatedStatTable<Integer> {
    private String description;
    private Long branchKey;
    private Long branchOriginId;
    private Long waitingTimeSl;
    private Long queueTypeKey;
    /**
     * Fixed at 1 with no setter.
     */
    private final Long clientKey = 1L;

	public String getDescription() {
	    // A null or empty description reads back as a single space, so this getter never returns
	    // null or an empty string; a description made only of spaces is returned unchanged.
	    return description == null || description.length() == 0 ? " " : description;
    }

	public void setDescription( String description ) {
	    this.description = description;
    }

	public Long getBranchKey() {
	    return branchKey;
    }

	public void setBranchKey( Long branchKey ) {
	    this.branchKey = branchKey;
    }

	public Long getBranchOriginId() {
	    return branchOriginId;
    }

	public void setBranchOriginId( Long branchOriginId ) {
	    this.branchOriginId = branchOriginId;
    }

	public Long getClientKey() {
	    return clientKey;
    }

	public Long getWaitingTimeSl() {
		return this.waitingTimeSl;
	}

	public void setWaitingTimeSl(Long waitingTimeSl) {
		this.waitingTimeSl = waitingTimeSl;
	}

	public Long getQueueTypeKey() {
		return queueTypeKey;
	}

	public void setQueueTypeKey(Long queueTypeKey) {
		this.queueTypeKey = queueTypeKey;
	}
	
}
