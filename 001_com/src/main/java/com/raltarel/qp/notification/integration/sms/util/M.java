/*
 * Small string helpers: nz turns null into "", and isInt checks that a string parses as an int
 * within inclusive bounds.
 */
package com.raltarel.qp.notification.integration.sms.util;

public class M {
	
	public static final String EMPTY_STRING = "";

	public static String nz(String value) {
		if (value == null) {
			return EMPTY_STRING;
		} else { 
			return value;
		}
	}
	
	/**
	 * Null and non-numeric input give false, while "10" with bounds 1 and 10 gives true.
	 */
	public static boolean isInt(String intAsString, int lowerInc, int upperInc) {
		
		boolean outcome = true;
		try {
			int x = Integer.parseInt(intAsString);
			if (x < lowerInc || x > upperInc) {
				outcome = false;
			}			
		} 
		catch (NumberFormatException nFE) {
			outcome = false;
		}
		return outcome;
	}
}
