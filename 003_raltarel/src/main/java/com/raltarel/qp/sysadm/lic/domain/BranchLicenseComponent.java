/*
 * Read-only view of one component's active and desired usage within a branch license.
 */
package com.raltarel.qp.sysadm.lic.domain;

/**
 * Describes the license of a branch for a given component.
 *
 */
public interface BranchLicenseComponent {

    BranchLicense getBranchLicense();

    String getComponentId();

    int getActiveUsage();

    int getDesiredUsage();

}
