/*
 * Adds or strips a leading plus on a mobile number, according to the global
 * notificationAddPhoneNumberPlusPrefix setting.
 */
package com.raltarel.qp.notification.integration.sms.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobileNumberHelper {
	
    private final static String PLUS = "+";
    private static final Logger log = LoggerFactory.getLogger(MobileNumberHelper.class);
	
	private MobileNumberHelper() {
	}
	
	public static String applyPlusPrefixConfiguration(String mobileNumber) {
			
	        String addPhoneNumberPlusPrefix = Settings.getString("notificationAddPhoneNumberPlusPrefix");
	        boolean addPlusPrefix = false;
	        if (addPhoneNumberPlusPrefix != null) { 
	            log.debug("global addPhoneNumberPlusPrefix variable value: {}",addPhoneNumberPlusPrefix);
	            // Boolean.valueOf is true only for "true" in any letter case. Any other value, and
	            // a missing setting, leads to the plus being removed.
	            addPlusPrefix = Boolean.valueOf( addPhoneNumberPlusPrefix );
	        } 
	        if(addPlusPrefix){
	        	if(!mobileNumber.startsWith(PLUS)){
		        	log.debug("add + to mobile number");
		            return PLUS + mobileNumber;	
	        	}
	            
	        }else{
	        	if(mobileNumber.startsWith(PLUS)){
	        		log.debug("remove + from mobile number");
	                // Only the first plus is removed, so "++123" becomes "+123".
	                return mobileNumber.replaceFirst("\\+", "");	        		
	        	}
	    	}   
	        return mobileNumber;
	}

}
