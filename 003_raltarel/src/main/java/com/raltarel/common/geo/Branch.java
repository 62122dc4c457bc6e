/*
 * Holds a branch's identity, address lines, postal code, opening hours, time zone and position,
 * plus three values computed per request: distance, open flag and estimated wait. The Builder
 * fills the fixed fields once, and afterwards only the three computed values have setters.
 * BranchGeoCalculator writes the distance and the open flag in place, so a branch shared between
 * requests keeps the values of the last calculation until they are overwritten.
 */
package com.raltarel.common.geo;

import java.io.Serializable;

/**
 * A branch as the mobile API shows it: address, opening hours, position, and, once computed, its
 * distance from the caller, whether it is open now and the estimated waiting time.
 */
public class Branch implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;

    private String name;

    private String addressLine1;

    private String addressLine2;

    private String addressLine3;

    private String addressLine4;

    private String addressLine5;

    private String addressPostalCode;

    /**
     * Zone id text; the calculator passes it to ZoneId.of, so an unknown or null id leaves the
     * branch marked closed.
     */
    private String timeZone;

    /**
     * Time of day as text, such as 09:00 or 09:00:30, parsed with LocalTime.parse; at exactly the
     * opening time the branch counts as open.
     */
    private String openTime;

    /**
     * Same format; at exactly this time the branch already counts as closed.
     */
    private String closeTime;

    /**
     * Degrees; boxed, but the calculator unboxes both coordinates, so a branch without them makes
     * the distance computation throw NullPointerException.
     */
    private Double latitude;

    private Double longitude;

    /**
     * Meters from the last caller position; null until a calculator method has run on this branch.
     */
    private Double distance;

    /**
     * False by default, and whenever the hours or the zone cannot be read.
     */
    private boolean branchOpen;

    /**
     * Null until set through the setter; the Builder does not fill it.
     */
    private Integer estimatedWaitTime;

    /**
     * Builds a branch from its parts.
     */
    public static class Builder {

        /**
         * The single instance every builder call writes into; build returns it without copying, so
         * a second build yields the same object and later builder calls still change it.
         */
        private final Branch branch = new Branch();

        public Builder id(long id) {
            branch.id = id;
            return this;
        }

        public Builder name(String name) {
            branch.name = name;
            return this;
        }

        public Builder addressLine1(String addressLine1) {
            branch.addressLine1 = addressLine1;
            return this;
        }

        public Builder addressLine2(String addressLine2) {
            branch.addressLine2 = addressLine2;
            return this;
        }

        public Builder addressLine3(String addressLine3) {
            branch.addressLine3 = addressLine3;
            return this;
        }

        public Builder addressLine4(String addressLine4) {
            branch.addressLine4 = addressLine4;
            return this;
        }

        public Builder addressLine5(String addressLine5) {
            branch.addressLine5 = addressLine5;
            return this;
        }

        public Builder addressPostalCode(String addressPostalCode) {
            branch.addressPostalCode = addressPostalCode;
            return this;
        }

        public Builder timeZone(String timeZone) {
            branch.timeZone = timeZone;
            return this;
        }

        public Builder openTime(String openTime) {
            branch.openTime = openTime;
            return this;
        }

        public Builder closeTime(String closeTime) {
            branch.closeTime = closeTime;
            return this;
        }

        public Builder latitude(Double latitude) {
            branch.latitude = latitude;
            return this;
        }

        public Builder longitude(Double longitude) {
            branch.longitude = longitude;
            return this;
        }

        public Branch build() {
            return branch;
        }
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public String getAddressLine3() {
        return addressLine3;
    }

    public String getAddressLine4() {
        return addressLine4;
    }

    public String getAddressLine5() {
        return addressLine5;
    }

    public String getAddressPostalCode() {
        return addressPostalCode;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getOpenTime() {
        return openTime;
    }

    public String getCloseTime() {
        return closeTime;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    /**
     * Distance from the caller in meters, set by BranchGeoCalculator.
     */
    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public boolean isBranchOpen() {
        return branchOpen;
    }

    public void setBranchOpen(boolean branchOpen) {
        this.branchOpen = branchOpen;
    }

    public Integer getEstimatedWaitTime() {
        return estimatedWaitTime;
    }

    public void setEstimatedWaitTime(Integer estimatedWaitTime) {
        this.estimatedWaitTime = estimatedWaitTime;
    }
}
