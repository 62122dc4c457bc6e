/*
 * Declares account checks keyed by username: authenticate returns an Account or throws QException,
 * and the other methods answer module, permission, branch, locale and user-list queries.
 */
package com.raltarel.qp.api.connectors.rest;

import com.raltarel.qp.api.connectors.dto.Account;
import com.raltarel.qp.exception.QException;

import java.util.Set;

public interface AAAService {
    Account authenticate(String username, String password) throws QException;

    boolean hasModule(String username, String module);

    boolean hasPermission(String username, String permission);

    boolean hasBranch(String username, Integer branchId);

    Set<Integer> getBranches(String username);

    String getLocale(String username);

    String[] getUsers();
}
