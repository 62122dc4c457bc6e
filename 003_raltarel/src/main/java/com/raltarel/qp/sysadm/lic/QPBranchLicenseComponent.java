/*
 * Declares a type with no members, used as the element type of components in publishBranchLicense.
 */
package com.raltarel.qp.sysadm.lic;

public class QPBranchLicenseComponent {

}
