/*
 * Converts one pre-auth mapping row into an AuthorizationGroupMapping. A ROLE row becomes a
 * DOMAIN_ACTION mapping, and its target is built by querying the role's modules and granting each
 * module a wildcard action. Any other type becomes a TARGET mapping with the mapped id kept as it
 * is. The type name is resolved against the core AuthorizationGroupMappingType enum, not against
 * the nested one in the DTO.
 */
package com.raltarel.qp.core.aaa.util;

import com.raltarel.qp.core.aaa.AuthorizationGroupMappingType;
import com.raltarel.qp.core.aaa.dto.AuthorizationGroupMapping;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;

import javax.sql.DataSource;

public class PreAuthGroupMappingFactory implements GroupMappingFactory {

    private static final String SQL_QUERY_MODULES_FOR_ROLE = "SELECT module_id FROM role_modules "
        + "WHERE role_id = ?";

    @Override
    public AuthorizationGroupMapping getGroupMapping(final DataSource dataSource,
                                                     final String groupName,
                                                     final String mappingTypeName,
                                                     final String targetName) throws QException {
        AuthorizationGroupMappingType mappingType
            = AuthorizationGroupMappingType.valueOf(mappingTypeName);
        AuthorizationGroupMapping.AuthorizationGroupMappingType mapType = getMappingType(
            mappingType);
        // Uses the core enum value rather than mapType, because only the core enum tells ROLE
        // apart.
        String translatedTargetName = getMappingTarget(dataSource, mappingType, targetName);
        return new AuthorizationGroupMapping(groupName, mapType, translatedTargetName);
    }

    private String getMappingTarget(final DataSource dataSource,
                                    final AuthorizationGroupMappingType mappingType,
                                    final String targetName) throws QException {
        switch (mappingType) {
            case ROLE:
                return getRolePermissionSet(dataSource, targetName);
            default:
                return targetName;
        }
    }

    /**
     * For a role with modules a and b the result is "a:*;b:*;", in set order. The trailing
     * semicolon is later dropped by split, and a role without modules gives an empty string.
     */
    private String getRolePermissionSet(final DataSource dataSource, final String roleId)
        throws QException {
        HashSet<String> modules = getModules(dataSource, roleId);
        StringBuilder sb = new StringBuilder();
        for (String module : modules) {
            sb.append(module);
            sb.append(":*");
            sb.append(';');
        }

        return sb.toString();
    }

    private HashSet<String> getModules(final DataSource dataSource, final String roleId)
        throws QException {
        HashSet<String> modules = new HashSet<>();
        try (Connection connection = dataSource.getConnection()) {
            PreparedStatement statement = connection.prepareStatement(SQL_QUERY_MODULES_FOR_ROLE);
            // The role id must be a decimal integer, or a NumberFormatException propagates
            // uncaught from here. Database errors become a QException E2207 that carries the role
            // id and the error message.
            statement.setInt(1, Integer.parseInt(roleId));
            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next()) {
                modules.add(resultSet.getString(1));
            }
        } catch (SQLException e) {
            throw new QException(QExceptionCode.E2207,
                new String[] { roleId, e.getMessage() });
        }
        return modules;
    }

    private AuthorizationGroupMapping.AuthorizationGroupMappingType getMappingType(
        final AuthorizationGroupMappingType mappingType) {
        // Every type other than ROLE maps to TARGET.
        switch (mappingType) {
            case ROLE:
                return AuthorizationGroupMapping.AuthorizationGroupMappingType.DOMAIN_ACTION;
            default:
                return AuthorizationGroupMapping.AuthorizationGroupMappingType.TARGET;
        }
    }
}
