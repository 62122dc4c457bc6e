/*
 * Authenticates and authorizes users against one of two databases, picked on each call: the
 * central data source when it is set and the thread context holds a CENTRAL_AUTH entry, otherwise
 * the agent data source. Authentication fetches the stored password for the lower-cased username
 * and returns it to Shiro, whose credentials matcher then compares it with the submitted one.
 * Authorization builds roles and string permissions: on the agent path from user_permissions rows,
 * adding the user's branches to two-part permissions; on the central path from role modules, each
 * becoming "module:*:branches". The set of branch-agnostic modules is loaded on the first central
 * authorization and kept in a field for later calls. A user named "superadmin" gets the admin role
 * and permission "*" without any query.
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
 * QP Shiro realm, used to authenticate and authorize users with the Agent or Central database.
 *
 */
public class QPAgentShiroRealm extends AuthorizingRealm {

    /**
     * Own log instance
     */
    private static final Logger log = LoggerFactory
            .getLogger(QPAgentShiroRealm.class);

    /**
     * Identifier of the realm.
     */
    public static final String REALM_NAME = "agentRealm";

    /**
     * Selects the stored password for a username; used for both databases, so each must have a
     * users table with these columns.
     */
    private static final String SQL_DEFAULT_USER_QUERY = "select password from users where username = ?";
    private static final String SQL_DEFAULT_PERMISSION_QUERY = "select permission from user_permissions where user_id = (select id from users where username = ?)";
    private static final String SQL_DEFAULT_BRANCHES_QUERY = "select branch from user_branches where user_id = (select id from users where username = ?)";

    /**
     * Returns one (user id, module id) row per module reachable through the user's roles; the user
     * id repeats on every row.
     */
    private static final String centralGetModulesQuery = "select distinct u.id, rm.module_id from users u, users_roles ur, role_modules rm"
            + " where u.username = ? AND u.id = ur.user_id AND ur.role_id = rm.role_id";

    private static final String centralGetBranchesQuery = "select ub.branch_id  from user_selected_branch ub where ub.user_id = ?";

    /**
     * Lists every module with its application's branch_app flag; modules whose flag is false are
     * treated as branch agnostic.
     */
    private static final String centralGetBranchModulesQuery = "select distinct m.id, a.branch_app from application_modules m, applications a "
            + "where m.application_id = a.id";

    private DataSource agentDataSource;
    /**
     * Filled from QPShiroUtil in the constructor and replaceable through setCentralDataSource;
     * while null, both authentication and authorization use only the agent database.
     */
    private DataSource centralDataSource;

    // Branch agnostic modules for central authorization
    private Set<String> branchAgnosticModules;

    /**
     * Default constructor
     */
    public QPAgentShiroRealm() {
        log.debug("Creating QP Agent Realm");
        // May yield null, in which case the CENTRAL_AUTH flag has no effect for this realm.
        centralDataSource = QPShiroUtil.getCentralDataSource();
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(
            AuthenticationToken authenticationToken)
                    throws AuthenticationException {
        // The realm expects username/password tokens; any other token type fails this cast with a
        // ClassCastException.
        UsernamePasswordToken token = (UsernamePasswordToken) authenticationToken;
        String username = token.getUsername();
        if (username == null) {
            // The message is a key such as "error.login.nullUserName" rather than readable text,
            // and callers show it to users as the login failure message.
            throw new AccountException("error.login.nullUserName");
        }

        // The lower-cased name is used both for the password query and as the principal handed
        // back to Shiro.
        username = username.toLowerCase();

        AuthenticationInfo authenticationInfo = null;
        // Only the presence of the entry is checked, not its value; QPBasicAuthenticationFilter
        // puts it for requests whose context path contains "qsystem/rest".
        if (centralDataSource != null && ThreadContext.get("CENTRAL_AUTH") != null) {
            authenticationInfo = getAuthenticationInfoFromDB(username, centralDataSource);
        } else {
            authenticationInfo = getAuthenticationInfoFromDB(username, agentDataSource);
        }

        return authenticationInfo;

    }

    /**
     * Reads the password for one username from the given data source. If several rows match, the
     * last row's value wins. No row gives UnknownAccountException with the username appended to
     * the key, and a row with a null password gives an AuthenticationException. Any SQLException
     * becomes "error.login.serviceUnavailable", keeping the cause. Result set, statement and
     * connection are closed in finally whichever way the method ends.
     */
    private AuthenticationInfo getAuthenticationInfoFromDB(String username, DataSource dataSource)
            throws AuthenticationException {

        Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String credentials = null;
        try {
            c = dataSource.getConnection();
            ps = c.prepareStatement(SQL_DEFAULT_USER_QUERY);
            ps.setString(1, username);

            rs = ps.executeQuery();
            boolean found = false;
            // Goes on reading after the first row, so with duplicate usernames the credentials
            // come from the last row returned.
            while (rs.next()) {
                found = true;
                credentials = rs.getString(1);
            }

            if (!found) {
                throw new UnknownAccountException("error.login.noSuchUser:" + username);
            } else if (credentials == null) {
                // check if user is allowed to login
                log.info("User [{}] is not allowed to logon; password is not set.",
                        username);
                throw new AuthenticationException("error.login.noPasswordSet");
            }
            
            // Principal is the lower-cased username, credentials the raw stored value, and the
            // realm name comes from the superclass.
            return new SimpleAuthenticationInfo(username, credentials, super.getName());
        } catch (SQLException e) {
            final String message = "There was a SQL error while authenticating user [" + username + "]. ";
            // The SQL error detail is only logged at debug level; callers see just the generic
            // message key.
            if (log.isDebugEnabled()) {
                log.debug(message + " : " + e.getMessage());
            }

            // Rethrow any SQL errors as an authentication exception
            throw new AuthenticationException("error.login.serviceUnavailable", e);
        } finally {
            // Closed in reverse order of opening.
            JdbcUtils.closeResultSet(rs);
            JdbcUtils.closeStatement(ps);
            JdbcUtils.closeConnection(c);
        }
    }

    /**
     * Retrieves both roles and permissions from database
     */
    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {

        // Shiro passes the principals of the current subject; a null collection is rejected before
        // any lookup.
        if (principals == null) {
            throw new AuthorizationException("PrincipalCollection method argument cannot be null.");
        }

        SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();

        final String username = QPShiroUtil.getUserName(principals);
        // The comparison ignores case, so "SuperAdmin" also gets full access, and no database is
        // queried for this user.
        if ("superadmin".equalsIgnoreCase(username)) {
            info.addRole("admin");
            info.addStringPermission("*");
        } else if (centralDataSource != null && ThreadContext.get("CENTRAL_AUTH") != null) {
            info = getAuthorizationInfoFromCentralDb(username, info);
        } else {
            info = getAuthorizationInfoFromAgentDb(username, info);
        }

        return info;
    }

    /**
     * Builds agent-side roles and permissions. The role is the text before the first colon.
     * Permissions with exactly two parts get the comma-joined branch list as a third part; all
     * others are kept unchanged. Example: rows "teller:view" and "admin:edit:3" with branches
     * "1,2" give roles {teller, admin} and permissions {"teller:view:1,2", "admin:edit:3"}. With
     * no branch rows the suffix is empty, giving "teller:view:".
     */
    private SimpleAuthorizationInfo getAuthorizationInfoFromAgentDb(String username,
            SimpleAuthorizationInfo info) {

        // Get branch(es) for user
        final String branchesString = getBranchesFromAgentDb(username);
        
        // Get permissions from Agent DB
        List<String> permissionsList = getPermissionsFromAgentDb(username);

        Set<String> roleSet = new HashSet<>();
        Set<String> permissionSet = new HashSet<>();

        // The list is null when there were no rows or the query failed, leaving both sets empty.
        if (permissionsList != null && permissionsList.size() > 0) {
            for (String permission : permissionsList) {
                String[] permissionParts = permission.split(":");
                roleSet.add(permissionParts[0]);
                
                StringBuilder sb = new StringBuilder(permission);
                // If length == 2 we have an old style "role:right" so we need to append branches
                if(permissionParts.length == 2) {
                    sb.append(":").append(branchesString);
                }
                permissionSet.add(sb.toString());
                
            }
        }
        // Replaces any roles and permissions already held by the passed-in info.
        info.setRoles(roleSet);
        info.setStringPermissions(permissionSet);

        return info;
    }

    /**
     * Joins the user's branch values from the agent database with commas, e.g. rows "1" and "2"
     * give "1,2". It always uses the agent data source through getConnection, even when the
     * central flag is set. Errors are swallowed and logged only at debug level, and whatever was
     * appended so far is returned; with no rows the result is "".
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
            while(rs.next()) {
                // Puts a separator only before the second and later values, so no comma is left to
                // trim.
                if(sb.length() > 0 ) {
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
     * Returns null instead of an empty list when there are no rows, or when the query fails before
     * the first row; on a later failure the rows read so far are returned.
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
            while(rs.next()) {
                // The list is created only when a first row arrives, which is why callers must
                // check for null.
                if(permissions == null) {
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
     * Builds central-side roles and permissions from the user's modules, one connection serving
     * all three queries. Any exception is logged at debug level and the info is returned
     * unchanged. Coming from doGetAuthorizationInfo it is still empty, so the user ends up with no
     * roles or permissions.
     */
    private SimpleAuthorizationInfo getAuthorizationInfoFromCentralDb(String username,
            SimpleAuthorizationInfo info) {
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            c = centralDataSource.getConnection();

            ps = c.prepareStatement(centralGetModulesQuery);

            ps.setString(1, username);

            rs = ps.executeQuery();

            int i = 0;
            // Stays 0 when the user has no module rows, and the branch query then runs for id 0.
            Integer userDbId = 0;
            Set<String> roleSet = new HashSet<String>();
            while (rs.next()) {
                if (i == 0) {
                    userDbId = rs.getInt(1);
                }
                // Roles here are module ids read as strings, not role names.
                roleSet.add(rs.getString(2));
            }

            // Loaded only on the first central authorization of this realm instance; later calls
            // reuse the cached set.
            if (branchAgnosticModules == null) {
                setupBranchAgnosticModules(c);
            }
            boolean isBranchAgnostic = false;
            // A single branch-agnostic module is enough to give every module of the user access to
            // all branches.
            for (String role : roleSet) {
                if (branchAgnosticModules.contains(role)) {
                    isBranchAgnostic = true;
                }
            }

            String branchesString;
            if (isBranchAgnostic) {
                branchesString = "*";
            } else {
                // Passes the already open connection; that method does not close it, so it is
                // closed only in this method's finally.
                branchesString = getCentralBranchesForUser(c, userDbId);
            }

            // The size is only an initial capacity; the set still grows if needed.
            Set<String> permissionSet = new HashSet<String>(roleSet.size() + 2);
            for (String role : roleSet) {
                // Example: modules {"5", "7"} with branches "3,4" give "5:*:3,4" and "7:*:3,4";
                // with a branch-agnostic module they give "5:*:*" and "7:*:*".
                StringBuilder sb = new StringBuilder(role).append(":*:")
                        .append(branchesString);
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
     * Reads the user's selected branch ids on the caller's connection and returns them
     * comma-separated. Ids 3 and 4 are appended as "3,4," and the trailing comma is cut to "3,4".
     * On a SQL error it logs at error level and returns the ids gathered before the failure; with
     * no rows it returns "". Only the statement and result set are closed here.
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
                // getInt returns 0 for a SQL NULL, so a null branch id appears as 0.
                Integer branchId = rs.getInt(1);
                branchIds.append(branchId).append(',');
            }
        } catch (SQLException sqle) {
            log.error("Could not retrieve branches for user with database id [{}] : {}", userDbId,
                    sqle.getMessage());
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcUtils.closeStatement(ps);
        }

        // If we have created a comma-separated list of ids, the last comma must be removed
        if (branchIds.length() > 0 && branchIds.charAt(branchIds.length() - 1) == ',') {
            branchIds.deleteCharAt(branchIds.length() - 1);
        }

        return branchIds.toString();
    }

    /**
     * Collects the ids of modules whose application has branch_app false. It uses the caller's
     * connection without closing it.
     */
    protected void setupBranchAgnosticModules(Connection c) {
        Set<String> modules = new HashSet<String>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = c.prepareStatement(centralGetBranchModulesQuery);

            rs = ps.executeQuery();
            while (rs.next()) {
                // JDBC getBoolean returns false for SQL NULL, so a module with no flag counts as
                // branch agnostic.
                boolean branchApp = rs.getBoolean(2);
                if (!branchApp) {
                    modules.add(rs.getString(1));
                }
            }
        } catch (SQLException sqle) {
            log.error("Could not retrieve branch agnostic modules : {}", sqle.getMessage());
            // The finally block still runs before this return, so the field gets the modules read
            // before the error. It is never null after this call, and the lookup is not retried on
            // later calls.
            return;
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcUtils.closeStatement(ps);

            // Store the modules found, also when the query failed
            branchAgnosticModules = modules;
        }
    }

    /**
     * Retrieves the connection that Shiro uses for its own purpose with access to the DB.
     *
     * @return the connection that Shiro uses for its own purpose
     * @throws SQLException on error.
     */
    protected final Connection getConnection() throws SQLException {
        // Always opens a connection on the agent data source, whichever database the current
        // request targets.
        return getDataSource().getConnection();
    }

    /**
     * Get the Agent database.
     *
     * @return the agent database
     */
    public DataSource getDataSource() {
        return agentDataSource;
    }

    /**
     * Set the Agent datasource.
     *
     * @param dataSource database to set
     */
    public void setDataSource(DataSource dataSource) {
        // Sets the agent database used for agent authentication and for both agent authorization
        // queries.
        this.agentDataSource = dataSource;
    }

    /**
     * Set the Central datasource.
     *
     * @param dataSource central database to set
     */
    public void setCentralDataSource(DataSource dataSource) {
        // Replaces the data source taken from QPShiroUtil in the constructor; passing null turns
        // off the central path.
        this.centralDataSource = dataSource;
    }

}
