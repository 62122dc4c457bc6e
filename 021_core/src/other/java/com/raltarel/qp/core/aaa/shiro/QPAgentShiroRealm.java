/*
 * Authentication checks a username against its stored password, and authorization builds roles and
 * string permissions from either the agent or the central database. On the agent path, permission
 * rows and comma-joined branch ids come from two queries and are merged. On the central path, role
 * modules become roles, and each role gets a permission whose branch part is * when any module is
 * branch agnostic, otherwise the user's selected branches. The branch-agnostic module set is
 * loaded once and then reused.
 */
package com.raltarel.qp.core.aaa.shiro;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.shiro.authc.AccountException;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.util.JdbcUtils;
import org.apache.shiro.util.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shiro realm that reads user credentials, permissions and branches from
 * the agent data source, or from the central data source when one is
 * available and CENTRAL_AUTH is set in the ThreadContext.
 * <br/><br/>
 * Ensure that CENTRAL_AUTH is cleared after the call is done. Otherwise,
 * data from the central data source will leak into unexpected calls.
 */
public class QPAgentShiroRealm extends AuthorizingRealm {

    private static final Logger log = LoggerFactory.getLogger(QPAgentShiroRealm.class);

    public static final String REALM_NAME = "agentRealm";

    // Agent passwords, permissions, and branches
    private static final String SQL_DEFAULT_USER_QUERY = "select password from users where username = ?";
    private static final String SQL_DEFAULT_PERMISSION_QUERY
            = "select permission from user_permissions where user_id = (select id from users where username = ?)";
    private static final String SQL_DEFAULT_BRANCHES_QUERY
            = "select branch from user_branches where user_id = (select id from users where username = ?)";

    // Central roles and branches
    private static final String centralGetModulesQuery = "select distinct u.id, rm.module_id"
            + " from users u, users_roles ur, role_modules rm"
            + " where u.username = ? AND u.id = ur.user_id AND ur.role_id = rm.role_id";
    /**
     * Takes the numeric user id found by the modules query, not the username.
     */
    private static final String centralGetBranchesQuery = "select ub.branch_id "
            + " from user_selected_branch ub where ub.user_id = ?";
    /**
     * Returns every module with its branch_app flag; only flagged modules count as branch
     * agnostic.
     */
    private static final String centralGetBranchAgnosticModulesQuery = "select distinct m.id, a.branch_app from application_modules m, applications a where m.application_id = a.id ;";

    /**
     * Set through setDataSource and used by getConnection for all agent-side queries.
     */
    private DataSource agentDataSource; // data source from agent
    /**
     * Stays null when the JNDI lookup fails and setCentralDataSource is never called, so every
     * request then uses the agent database.
     */
    private DataSource centralDataSource; // data source from central (if used)

    /**
     * Null until the first central authorization fills it. It is assigned even when the query
     * fails, so the lookup is not retried.
     */
    private Set<String> branchAgnosticModules;

    /**
     * Any Throwable from the lookup is only logged at debug level, so building the realm without
     * JNDI still succeeds.
     */
    public QPAgentShiroRealm() {
        log.debug("Creating QP Agent Realm");
        try {
            InitialContext context = new InitialContext();
            centralDataSource = (DataSource) context.lookup("jdbc/qp_central");
        } catch (Throwable e) {
            log.debug("Could not retrieve central datasource. Perfectly normal if "
                    + "it is a distributed agent : {}", e.getMessage());
        }
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken authenticationToken)
            throws AuthenticationException {
        UsernamePasswordToken token = (UsernamePasswordToken) authenticationToken;
        String username = token.getUsername();
        if (username == null) {
            throw new AccountException("error.login.nullUserName");
        }
        // Lowercasing makes Alice and alice the same account, and the lowercased name becomes the
        // principal.
        username = username.toLowerCase();

        AuthenticationInfo authenticationInfo = null;
        // Both conditions are needed: the CENTRAL_AUTH flag has no effect without a central
        // source.
        if (centralDataSource != null && ThreadContext.get("CENTRAL_AUTH") != null) {
            authenticationInfo = getAuthenticationInfoFromDB(username, centralDataSource);
        } else {
            authenticationInfo = getAuthenticationInfoFromDB(username, agentDataSource);
        }
        return authenticationInfo;
    }

    /**
     * If several rows match, the last password read is kept. No row gives UnknownAccountException,
     * a null password gives AuthenticationException, and SQL errors become
     * error.login.serviceUnavailable. The password is returned, not compared: Shiro's credentials
     * matcher checks it against the token afterwards.
     */
    private AuthenticationInfo getAuthenticationInfoFromDB(String username, DataSource dataSource) throws AuthenticationException {
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        String credentials = null;
        SimpleAuthenticationInfo info;
        try {
            c = dataSource.getConnection();
            ps = c.prepareStatement(SQL_DEFAULT_USER_QUERY);
            ps.setString(1, username);
            rs = ps.executeQuery();
            boolean found = false;
            while (rs.next()) {
                found = true;
                credentials = rs.getString(1);
            }
            if (!found) {
                throw new UnknownAccountException("error.login.noSuchUser:" + username);
            }

            if (credentials == null) {
                log.info("User [{}] is not allowed to logon; password is not set.", username);
                throw new AuthenticationException("error.login.noPasswordSet");
            }

            info = new SimpleAuthenticationInfo(username, credentials, super.getName());
            return info;
        } catch (SQLException e) {
            String message = "There was a SQL error while authenticating user [" + username + "]. ";
            if (log.isDebugEnabled()) {
                log.debug(message + " : " + e.getMessage());
            }
            throw new AuthenticationException("error.login.serviceUnavailable", e);
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcUtils.closeStatement(ps);
            JdbcUtils.closeConnection(c);
        }
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        if (principals == null) {
            throw new AuthorizationException("PrincipalCollection method argument cannot be null.");
        }
        SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
        String username = QPShiroUtil.getUserName(principals);
        // The name is compared ignoring case and gets the admin role and the all-permitting *
        // wildcard without any database query.
        if ("superadmin".equalsIgnoreCase(username)) {
            info.addRole("admin");
            info.addStringPermission("*");
        } else {
            if (centralDataSource != null && ThreadContext.get("CENTRAL_AUTH") != null) {
                info = getAuthorizationInfoFromCentralDb(username, info);
            } else {
                info = getAuthorizationInfoFromAgentDb(username, info);
            }
        }
        return info;
    }

    /**
     * Each permission's first part becomes a role. A two-part permission gains the branch list as
     * a third part: with branches 3,7, orders:view becomes orders:view:3,7 and orders:view:5 stays
     * unchanged. With no branches the result ends in a bare colon, as in orders:view:. Helper
     * failures give empty results rather than exceptions.
     */
    private SimpleAuthorizationInfo getAuthorizationInfoFromAgentDb(String username, SimpleAuthorizationInfo info) {

        String branchesString = getBranchesFromAgentDb(username);
        List<String> permissionsList = getPermissionsFromAgentDb(username);

        Set<String> roleSet = new HashSet<>();
        Set<String> permissionSet = new HashSet<>();
        if (permissionsList != null && permissionsList.size() > 0) {
            // The first part of each permission is used as a role; two-part
            // permissions get the user's branches appended as the third part
            for (String permission : permissionsList) {
                String[] permissionParts = permission.split(":");
                roleSet.add(permissionParts[0]);
                StringBuilder sb = new StringBuilder(permission);
                if (permissionParts.length == 2) {
                    sb.append(":").append(branchesString);
                }
                permissionSet.add(sb.toString());
            }
        }
        info.setRoles(roleSet);
        info.setStringPermissions(permissionSet);

        return info;
    }

    /**
     * A comma goes before every value except the first, so 3 and 7 give 3,7 with no trailing
     * comma. On an error the branches read so far are returned.
     */
    protected String getBranchesFromAgentDb(String username) {
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        StringBuilder sb = new StringBuilder();
        try {
            c = getConnection();
            ps = c.prepareStatement(SQL_DEFAULT_BRANCHES_QUERY);
            ps.setString(1, username);
            rs = ps.executeQuery();
            while (rs.next()) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(rs.getString(1));
            }
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                String message = "Encountered a database error while retireiveing branches for user [" + username + "]";
                log.debug(message + " : " + e.getMessage());
            }
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcUtils.closeStatement(ps);
            JdbcUtils.closeConnection(c);
        }
        return sb.toString();
    }

    /**
     * Returns null, not an empty list, when there are no rows or the query fails, so callers must
     * check for null.
     */
    protected List<String> getPermissionsFromAgentDb(String username) {
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<String> permissions = null;
        try {
            c = getConnection();
            ps = c.prepareStatement(SQL_DEFAULT_PERMISSION_QUERY);
            ps.setString(1, username);
            rs = ps.executeQuery();
            while (rs.next()) {
                if (permissions == null) {
                    permissions = new ArrayList<>();
                }
                permissions.add(rs.getString(1));
            }
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                String message = "Encountered a database error while retrieving permissions for user [" + username + "]";
                log.debug(message + " : " + e.getMessage());
            }
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcUtils.closeStatement(ps);
            JdbcUtils.closeConnection(c);
        }
        return permissions;
    }

    /**
     * With modules 7 and 9 and branches 2,4, the permissions are 7:*:2,4 and 9:*:2,4. If module 9
     * is branch agnostic, both become 7:*:* and 9:*:*. The connection is passed to the helpers and
     * closed only here. On any exception the info is returned without the roles or permissions of
     * this call.
     */
    private SimpleAuthorizationInfo getAuthorizationInfoFromCentralDb(String username, SimpleAuthorizationInfo info) {
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            c = centralDataSource.getConnection();
            ps = c.prepareStatement(centralGetModulesQuery);
            ps.setString(1, username);
            rs = ps.executeQuery();
            int i = 0;
            // Stays 0 when the user has no rows, so the branch query then runs for id 0.
            Integer userDbId = 0;
            Set<String> roleSet = new HashSet<>();
            while (rs.next()) {
                if (i == 0) {
                    userDbId = rs.getInt(1);
                }
                roleSet.add(rs.getString(2));
            }
            // Runs on the already open central connection before the branch decision needs the
            // set.
            if (branchAgnosticModules == null) {
                setupBranchAgnosticModules(c);
            }
            String branchesString;
            boolean isBranchAgnostic = false;
            for (String role : roleSet) {
                if (branchAgnosticModules.contains(role)) {
                    isBranchAgnostic = true;
                }
            }
            if (isBranchAgnostic) {
                branchesString = "*";
            } else {
                branchesString = getCentralBranchesForUser(c, userDbId);
            }

            Set<String> permissionSet = new HashSet<>(roleSet.size() + 2);
            for (String role : roleSet) {
                StringBuilder sb = new StringBuilder(role)
                        .append(":*:").append(branchesString);
                permissionSet.add(sb.toString());
            }
            info.setRoles(roleSet);
            info.setStringPermissions(permissionSet);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                String message = "Encountered a database error while authorizing user [" + username
                        + "]. The user may still be authorized in other security realms.";
                log.debug(message + " : " + e.getMessage());
            }
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcUtils.closeStatement(ps);
            JdbcUtils.closeConnection(c);
        }
        return info;
    }

    /**
     * The caller owns the connection and closes it; only the statement and result set are closed
     * here. Each id is followed by a comma that the trim below removes, so 2 and 4 give 2,4. A SQL
     * error returns whatever ids were read before it.
     */
    protected String getCentralBranchesForUser(Connection c, Integer userDbId) {
        StringBuilder branchIds = new StringBuilder();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = c.prepareStatement(centralGetBranchesQuery);
            ps.setInt(1, userDbId);
            rs = ps.executeQuery();
            while (rs.next()) {
                Integer branchId = rs.getInt(1);
                branchIds.append(branchId).append(',');
            }
        } catch (SQLException sqle) {
            log.error("Could not retrieve branches for user with database id [{}] : {}", userDbId, sqle.getMessage());
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcUtils.closeStatement(ps);
        }
        // Drop the trailing separator
        if (branchIds.length() > 0 && branchIds.charAt(branchIds.length() - 1) == ',') {
            branchIds.deleteCharAt(branchIds.length() - 1);
        }

        return branchIds.toString();
    }

    /**
     * Only modules whose branch_app value is true are kept. The field is set in finally, so a
     * failed query caches a partial or empty set for the life of the realm.
     */
    protected void setupBranchAgnosticModules(Connection c) {
        Set<String> modules = new HashSet<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = c.prepareStatement(centralGetBranchAgnosticModulesQuery);
            rs = ps.executeQuery();
            while (rs.next()) {
                boolean branchAgnostic = rs.getBoolean(2);
                if (branchAgnostic) {
                    modules.add(rs.getString(1));
                }
            }

        } catch (SQLException sqle) {
            log.error("Could not retrieve branch agnostic modules : {}", sqle.getMessage());
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcUtils.closeStatement(ps);
            this.branchAgnosticModules = modules;
        }
    }

    /**
     * Always uses the agent data source, never the central one.
     */
    protected final Connection getConnection() throws java.sql.SQLException {
        return getDataSource().getConnection();
    }

    public DataSource getDataSource() {
        return agentDataSource;
    }

    public void setDataSource(DataSource dataSource) {
        agentDataSource = dataSource;
    }

    /**
     * Replaces whatever the constructor found through JNDI, including a null result.
     */
    public void setCentralDataSource(DataSource dataSource) {
        centralDataSource = dataSource;
    }
}
