/*
 * Read-only view of one branch's license record. It covers identity, product details, expiry and
 * JIQL dates, per-component entries and a stored checksum blob.
 */
package com.raltarel.qp.sysadm.lic.domain;

import java.sql.Blob;
import java.util.Date;
import java.util.List;

/**
 * Describes an arbitrary branch license.
 *
 */
public interface BranchLicense {

    Integer getBranchId();
    List<? extends BranchLicenseComponent> getComponents();
    String getSerial();
    String getProductName();
    String getMaxVersion();
    String getLicensee();
    Date getExpiryDate();
    Date getJIQLExpiryDate();
    Date getJIQLSyncDate();
    String getJIQLId();
    java.sql.Blob getChecksum();

}
