/*
 * Serves account lookups for external users by passing each user name straight to the injected
 * UserManager and returning its account or exception unchanged.
 */
package com.raltarel.qp.core.aaa;

import com.raltarel.qp.core.aaa.dto.Account;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

/**
 * This implementation only uses the UserManager.
 */
@Stateless
@Local(ExternalUserManager.class)
public class ExternalUserManagerBean implements ExternalUserManager {

	@EJB
	UserManager userManager;
	
	@Override
	public Account getAccount(String userName) throws Exception {
		return userManager.getAccount(userName);
	}

}
