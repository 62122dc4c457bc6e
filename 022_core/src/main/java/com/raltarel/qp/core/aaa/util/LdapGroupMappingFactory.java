/*
 * Builds an AuthorizationGroupMapping from one LDAP mapping row, keeping the group name and the
 * target unchanged.
 */
package com.raltarel.qp.core.aaa.util;

import com.raltarel.qp.core.aaa.dto.AuthorizationGroupMapping;

import javax.sql.DataSource;

public class LdapGroupMappingFactory implements GroupMappingFactory {
    @Override
    public AuthorizationGroupMapping getGroupMapping(final DataSource dataSource,
                                                     final String groupName,
                                                     final String mappingType,
                                                     final String targetName) {
        // The type string must exactly match a constant name; a null or unknown value throws from
        // valueOf.
        AuthorizationGroupMapping.AuthorizationGroupMappingType mapType =
            AuthorizationGroupMapping.AuthorizationGroupMappingType.valueOf(mappingType);
        return new AuthorizationGroupMapping(groupName, mapType, targetName);
    }
}
