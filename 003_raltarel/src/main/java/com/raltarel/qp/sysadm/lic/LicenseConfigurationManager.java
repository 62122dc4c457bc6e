/*
 * Declares the operations for listing, publishing and syncing per-branch licenses and for counting
 * how often a component is used; each operation may fail with a QException.
 */
package com.raltarel.qp.sysadm.lic;

import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.Set;

public interface LicenseConfigurationManager {
	
	public List<QPBranchLicense> getBranchLicenses() throws QException;

	public void publishBranchLicense(Integer branchId, Set<QPBranchLicenseComponent> components) throws QException;

	public QPBranchLicense syncBranchLicense(Integer branchId, Integer jiqlId) throws QException;

	public int getComponentUsages(String componentId) throws QException;

}
