/*
 * Names the license types as String constants, each read from the private array by index.
 */
package com.lorroro.lime.client;

public class LicenseType {

    /**
     * The constants below take their values from this array by position, so reordering it changes
     * which name each constant holds.
     */
    private static final String[] all = new String[]{"Awaiting", "Trial", "TrialNoInternet", "Single", "Floating", "Checkout", "NotInstalled"};

    public static final String AWAITING = all[0];
    public static final String TRIAL = all[1];
    public static final String TRIAL_NO_INTERNET = all[2];
    public static final String SINGLE = all[3];
    public static final String FLOATING = all[4];
    public static final String CHECKOUT = all[5];
    public static final String NOT_INSTALLED = all[6];
}
