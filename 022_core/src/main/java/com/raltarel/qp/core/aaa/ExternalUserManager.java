/*
 * Looks up a user's account by name from a source outside the security realms. Implementations may
 * throw any exception.
 */
package com.raltarel.qp.core.aaa;

import com.raltarel.qp.core.aaa.dto.Account;

/**
 * Gives the account of a user kept outside the security realms.
 */
public interface ExternalUserManager {

  Account getAccount(String userName) throws Exception;
}
