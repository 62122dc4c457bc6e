/*
 * Provides a Spring component that hands out one Shiro DefaultPasswordService, created lazily on
 * the first request and reused afterwards.
 */
package com.raltarel.qp.calendar.util;

import org.apache.shiro.authc.credential.DefaultPasswordService;
import org.apache.shiro.authc.credential.PasswordService;
import org.springframework.stereotype.Component;

@Component
public class PasswordUtil {
	
	private DefaultPasswordService passwordService;
	
	public PasswordService getPasswordService() {
		if(passwordService == null) passwordService = new DefaultPasswordService();
		return passwordService;
	}

}
