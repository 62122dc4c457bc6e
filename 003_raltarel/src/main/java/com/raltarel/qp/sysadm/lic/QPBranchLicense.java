/*
 * Carries a branch license identifier, exposed read-only through getId.
 */
package com.raltarel.qp.sysadm.lic;

public class QPBranchLicense {
	
	private Integer id;

	public Integer getId() {
		return id;
	}

}
