/*
 * Holds fixed product and build identifiers and returns them through static getters, each of which
 * returns its own string literal rather than reading the matching constant. getReleaseInfo joins
 * company, product, release name and build version with single spaces, and getFullReleaseInfo
 * appends the build time and commit after their labels. main prints the same text as
 * getReleaseInfo to standard output.
 */
package com.raltarel.qp.core;

import java.util.Calendar;

public class About {
    /**
     * Computed once when the class loads, from Calendar.toString of the current calendar.
     */
    private static final String NOW = Calendar.getInstance().toString();
    private static final String UTT_FRAMEWORK_VERSION = "2";
    private static final String PRODUCT_COMPANY = "RALTAREL";
    private static final String PRODUCT_NAME = "Orchestra";
    private static final String RELEASE_NAME = "6.1";
    private static final String BUILD_VERSION = "3.1.0.900";
    private static final String BUILD_TIME = "2018-05-28";
    private static final String BUILD_COMMIT = "68ada05e5588aa0ebec7";


    public static final String getBuildVersion() {
        return "3.1.0.900"; 
    }
    
    public static final String getUttFrameworkVersion() {
        return "2";
    }

    public static final String getReleaseName() {
        return "6.1";
    }

    public static final String getProductCompany() {
        return "RALTAREL";
    }

    public static final String getProductName() {
        return "Orchestra";
    }

    public static final String getBuildTime() {
        return "2018-05-28";
    }

    public static final String getBuildCommit() {
        return "68ada05e5588aa0ebec7";
    }

    /**
     * Yields four space-separated tokens in the order company, product, release name, build
     * version.
     */
    public static final String getReleaseInfo() {
        return getProductCompany() + " " + getProductName() + " " + getReleaseName() + " " +   getBuildVersion();
    }

    public static final String getFullReleaseInfo() {
        return getProductCompany() + " " + getProductName() + " " + getReleaseName() + " " +   getBuildVersion() + " Build date: " + getBuildTime() + " VCS commit: " + getBuildCommit();
    }
    
    /**
     * Builds the string itself instead of calling getReleaseInfo, so a change to one does not
     * carry over to the other.
     */
    public static void main(String[] args) {
        System.out.println(getProductCompany() + " " + getProductName() + " " + getReleaseName() + " " + getBuildVersion());
    }

}
