/*
 * Contract for LDAP-backed lookups of accounts and user details, for keeping the stored mappings
 * from LDAP groups to application rights, and for reading the LDAP enabled flag and settings.
 */
package com.raltarel.qp.jiql.core.aaa;

import com.raltarel.qp.api.connectors.dto.User;
import com.raltarel.qp.core.aaa.dto.Account;
import com.raltarel.qp.core.aaa.dto.LdapGroupMapping;
import com.raltarel.qp.exception.QException;

import java.util.Map;

public interface LdapManager {
    Account getAccount(String userName) throws QException;
    User getUser(String userName) throws QException;
    void updateLdapGroupMapping(LdapGroupMapping mapping) throws QException;
    LdapGroupMapping getLdapGroupMapping(String ldapGroupDN) throws QException;
    void deleteLdapGroupMapping(String ldapGroupDN) throws QException;
    boolean isLdapEnabled();
    Map<String, String> getLdapConfiguration();

	void deleteLdapGroupMappings();
}
