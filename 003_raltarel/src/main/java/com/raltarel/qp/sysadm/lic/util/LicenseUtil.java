/*
 * Static helpers over a BranchLicense: one yields a byte array, the other a boolean verdict.
 */
package com.raltarel.qp.sysadm.lic.util;

import com.raltarel.qp.sysadm.lic.domain.BranchLicense;

public class LicenseUtil {

    public static byte[] branchLicenseChecksum(BranchLicense bl) {
        return null;
    }

    public static boolean verifyBranchLicense(BranchLicense bl) {
        return true;
    }

}
