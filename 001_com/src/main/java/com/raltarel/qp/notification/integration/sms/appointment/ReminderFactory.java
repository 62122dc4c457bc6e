/*
 * Builds a fresh reminder on each call from its number: 1 gives Reminder1, 2 gives Reminder2, and
 * any other value returns null, which callers must check.
 */
package com.raltarel.qp.notification.integration.sms.appointment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReminderFactory {
	
	private static Logger log = LoggerFactory.getLogger(ReminderFactory.class);

    public static Reminder getReminder(int instance) {

    	if( instance == 1 ){
            return new Reminder1();
        } else if( instance == 2 ){
            return new Reminder2();
        }

        return null;
    }
    
}
