/*
 * Static front to a JDBC connector for users, roles and per-branch user roles. init must run first
 * because it creates the connector each lookup uses. Any failure is rethrown as a Jersey
 * ClientHandlerException whose message names the lookup and the cause.
 */
package com.raltarel.qp.notification.client.connectors.rest;

import com.raltarel.qp.notification.client.connectors.api.UserRolesJDBCConnector;
import com.raltarel.qp.notification.client.connectors.api.UserRolesJDBCConnectorImpl;
import com.raltarel.qp.notification.integration.sms.domain.Role;
import com.raltarel.qp.notification.integration.sms.domain.User;
import com.raltarel.qp.notification.integration.sms.domain.UserRole;
import com.sun.jersey.api.client.ClientHandlerException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UserRoleClient {

    private static final Logger log = LoggerFactory.getLogger(UserRoleClient.class);

    /**
     * Null until init runs. A lookup before that hits a NullPointerException, which the catch
     * blocks also wrap.
     */
    private static UserRolesJDBCConnector userRolesCentral;

    private UserRoleClient() {
    }

    /**
     * Each call replaces the connector with a new instance.
     */
    public static void init() {

        userRolesCentral = new UserRolesJDBCConnectorImpl();
    }

    public static List<User> getUsers() throws ClientHandlerException {

        try {
            return userRolesCentral.getUsers();
        } catch (Exception e) {
            // Keeps the original exception as the cause, so its stack trace is preserved.
            throw new ClientHandlerException("Exception while retrieving users. Cause : " + e.getMessage(), e);
        }
    }

    public static List<Role> getRoles() throws ClientHandlerException {

        try {
            return userRolesCentral.getRoles();
        } catch (Exception e) {
            throw new ClientHandlerException("Exception while retrieving roles. Cause : " + e.getMessage(), e);
        }
    }

    public static List<UserRole> getUserRoles(Integer branchId) throws ClientHandlerException {

        try {
            // The branchId is passed to the connector unchanged, null included.
            return userRolesCentral.getUserRoles(branchId);
        } catch (Exception e) {
            throw new ClientHandlerException("Exception while retrieving user roles. Cause : " + e.getMessage(), e);
        }
    }
}
