/*
 * Holds fixed release metadata as private constants and exposes each through a static getter.
 * getReleaseInfo joins company, product name, release name and build version with single spaces.
 * getFullReleaseInfo starts with that same four-part text and appends labelled build date and
 * commit parts. main prints the four-part line to standard output.
 */
package com.raltarel.qp.calendar;

import java.util.Calendar;

public class About {

	/**
	 * Calendar.getInstance() is evaluated once, during class initialization, so this string
	 * reflects the moment the class was loaded, not the moment of any later read.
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
		return BUILD_VERSION;
	}

	public static final String getUttFrameworkVersion() {
		return UTT_FRAMEWORK_VERSION;
	}

	public static final String getReleaseName() {
		return RELEASE_NAME;
	}

	public static final String getProductCompany() {
		return PRODUCT_COMPANY;
	}

	public static final String getProductName() {
		return PRODUCT_NAME;
	}
	
	public static final String getBuildTime() {
		return BUILD_TIME;
	}

	public static final String getBuildCommit() {
		return BUILD_COMMIT;
	}
	
	public static final String getReleaseInfo() {
		return getProductCompany() + " " + getProductName() + " " + getReleaseName() + " " + getBuildVersion();
	}

	public static final String getFullReleaseInfo() {
		// Begins with exactly the text getReleaseInfo returns, so the short form is always a
		// prefix of the full form.
		return getProductCompany() + " " + getProductName() + " " + getReleaseName() + " " + getBuildVersion() + " Build date: " + getBuildTime() + " VCS commit: " + getBuildCommit();
	}

	/**
	 * Prints the release info.
	 * 
	 * @param args - not used
	 */
	public static void main(String[] args) {
		// Builds the line from the getters itself rather than calling getReleaseInfo, so a format
		// change in getReleaseInfo must be repeated here to keep both outputs identical.
		System.out.println(About.getProductCompany() + " " + About.getProductName()
				+ " " + About.getReleaseName() + " " + About.getBuildVersion());
	}

}
