/*
 * Base for profile unit name records: a name and a branch origin id on top of StatTable, held in
 * plain getters and setters with no checks.
 */
package com.raltarel.qp.stat.journey.visit.dto;

import com.raltarel.qp.stat.shared.dao.StatTable;

public abstract class BaseProfileUnitName extends StatTable {

	private String name;
	private Long branchOriginId;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getBranchOriginId() {
	    return branchOriginId;
    }

	public void setBranchOriginId(Long branchOriginId) {
	    this.branchOriginId = branchOriginId;
    }
}
