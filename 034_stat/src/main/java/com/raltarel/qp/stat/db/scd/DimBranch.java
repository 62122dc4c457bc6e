/*
 * Plain bean for a branch dimension row: a description, five address lines, a post code,
 * coordinates and a time zone, on top of the client key, origin id, validity dates, id and name
 * inherited from AbstractSlowlyChangingDimension. Every field is a nullable wrapper or string with
 * a matching getter and setter, so absent values stay null.
 */
package com.raltarel.qp.stat.db.scd;

/**
 * Row of dim_branch; the time zone is kept as its ID, e.g. "Europe/Paris".
 */
public class DimBranch extends AbstractSlowlyChangingDimension {

    private String description;
    /**
     * The address is split over five separate columns rather than one list, and each line may be
     * null on its own.
     */
    private String addressLine1;
    private String addressLine2;
    private String addressLine3;
    private String addressLine4;
    private String addressLine5;
    private String addressPostCode;
    /**
     * Longitude and latitude are boxed Doubles, so a branch without coordinates keeps null rather
     * than 0.0.
     */
    private Double longitude;
    private Double latitude;
    /**
     * Held as a plain string, with no check here that it names a real zone.
     */
    private String timeZone;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public String getAddressLine3() {
        return addressLine3;
    }

    public void setAddressLine3(String addressLine3) {
        this.addressLine3 = addressLine3;
    }

    public String getAddressLine4() {
        return addressLine4;
    }

    public void setAddressLine4(String addressLine4) {
        this.addressLine4 = addressLine4;
    }

    public String getAddressLine5() {
        return addressLine5;
    }

    public void setAddressLine5(String addressLine5) {
        this.addressLine5 = addressLine5;
    }

    public String getAddressPostCode() {
        return addressPostCode;
    }

    public void setAddressPostCode(String addressPostCode) {
        this.addressPostCode = addressPostCode;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }
}
