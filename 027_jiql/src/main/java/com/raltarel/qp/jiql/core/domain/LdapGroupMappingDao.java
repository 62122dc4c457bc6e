/*
 * Declares data access for LDAP group mappings, adding nothing to the inherited Dao operations.
 */
package com.raltarel.qp.jiql.core.domain;

import com.raltarel.qp.core.domain.Dao;

public interface LdapGroupMappingDao extends Dao<LdapGroupMappingJpa> {

}
