package com.raltarel.qp.stat.shared.util;

/**
 * Class contains basic dim handling rules
 */
public class DimEventUtil {
    
	/**
	 * The license key id to use when "no longer used" license keys are found
	 */
	public static Long NO_LONGER_USED_LICENCE_KEY_ID = 1L;
	
}
