/*
 * Mutable holder for an installed license's serial, licensee, expiry date, component list, product
 * name and maximum software version. The maximum version is kept as a parsed Version and read back
 * as text, with 'x' standing for parts that were not given.
 */
package com.raltarel.qp.core.lic;

import java.util.Date;
import java.util.List;

public final class LicenseInformation {

    /**
     * Tag key strings; nothing in this class reads them.
     */
    public static final String TAG_END_CUSTOMER = "EndCustName";
    public static final String TAG_QUEUES_PER_CAPACITY = "QueuesPerCapacity";
    public static final String TAG_SOFTWARE_VERSION = "SwVer";
    private String serial = "";
    private String licensee = "";
    private Date expiryDate = null;
    /**
     * Null when built with the no-argument constructor and not yet set.
     */
    private List<LicenseComponentInformation> components;
    private Version version = null;
    private String productName = null;

    @SuppressWarnings("unused")
    public LicenseInformation() {
    }

    /**
     * The component list is stored as given, not copied, so later changes to it show through
     * getComponents.
     */
    public LicenseInformation(String serial, String licensee, Date expiryDate, List<LicenseComponentInformation> components) {
        this.serial = serial;
        this.licensee = licensee;
        this.expiryDate = expiryDate;
        this.components = components;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getLicensee() {
        return licensee;
    }

    public void setLicensee(String licensee) {
        this.licensee = licensee;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public List<LicenseComponentInformation> getComponents() {
        return components;
    }

    public void setComponents(List<LicenseComponentInformation> components) {
        this.components = components;
    }

    /**
     * Version drops any suffix after '-', so "2.1-beta" is stored as 2.1 and read back as "2.1.x";
     * unparsable text throws IllegalArgumentException and keeps the earlier version.
     */
    public void setMaxVersion(String v) {
        this.version = new Version(v);
    }

    public String getMaxVersion() {
        if (version != null) {
            return version.toString();
        } else {
            // Returned only when setMaxVersion was never called; setMaxVersion with null or blank
            // text also reads back as "x", through Version's own toString.
            return "x";
        }
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductName() {
        return productName;
    }
}
