/*
 * Keeps fixed build and release metadata as string constants and exposes each through a static
 * getter. getReleaseInfo joins company, product, release name and build version with single
 * spaces. getFullReleaseInfo adds the build date and VCS commit after labels, and main prints the
 * short form.
 */
package com.raltarel.qp.jiql;

import java.util.Calendar;

public class About {
    /**
     * Evaluated once, when the class initializes, so it reflects load time and not the time of any
     * later call.
     */
    private static final String NOW = Calendar.getInstance().toString();
    private static final String UTT_FRAMEWORK_VERSION = "2";
    private static final String PRODUCT_COMPANY ="RALTAREL";
    private static final String PRODUCT_NAME ="Orchestra";

    private static final String RELEASE_NAME = "6.1";
    private static final String BUILD_VERSION = "3.1.0.900";
    private static final String BUILD_TIME = "2018-05-28";
    private static final String BUILD_COMMIT = "68ada05e5588aa0ebec7";

    public static final String getBuildVersion(){
        return BUILD_VERSION;
    }
    public static final String getUttFrameworkVersion(){
        return UTT_FRAMEWORK_VERSION;
    }
    public static final String getReleaseName(){
        return RELEASE_NAME;
    }
    public static final String getProductCompany(){
        return PRODUCT_COMPANY;
    }
    public static final String getProductName(){
        return PRODUCT_NAME;
    }
    public static final String getBuildTime(){
        return BUILD_TIME;
    }
    public static final String getBuildCommit(){
        return BUILD_COMMIT;
    }
    public static final String getReleaseInfo(){
        return getProductCompany()+" "+ getProductName() +" "+ getReleaseName() + " " +getBuildVersion();
    }
    public static final String getFullReleaseInfo(){
        // Repeats the getReleaseInfo expression inline rather than calling it, so a change to one
        // format must be copied to the other.
        return getProductCompany()+" "+ getProductName() +" "+ getReleaseName() + " " +getBuildVersion() + " Build date: "+getBuildTime()+" VCS commit: "+getBuildCommit();
    }

    public static void main(String[] args){
        // Prints the same text as getReleaseInfo, built inline.
        System.out.println(getProductCompany()+" "+ getProductName() +" "+ getReleaseName() + " " +getBuildVersion());
    }
}
