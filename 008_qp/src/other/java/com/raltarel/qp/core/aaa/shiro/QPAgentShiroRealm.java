/*
 * Acts as a Shiro realm that authenticates users against a users table and builds their roles and
 * permissions from columns on that row. Authentication lowercases the name, looks up the id and
 * stored password, and returns both as principals. Shiro's credential matcher then checks the
 * password. Authorization reads the name back from those principals; superadmin gets everything,
 * while others get permissions expanded with their branches and workgroups. The data source must
 * be set before either lookup runs.
 */
package com.raltarel.qp.core.aaa.shiro;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import javax.naming.InitialContext;
import javax.naming.NamingException;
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
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.util.JdbcUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shiro realm used to authenticate Agent web and QP Agent GUI. 
 */
public class QPAgentShiroRealm extends AuthorizingRealm
{
	private static final Logger log = LoggerFactory.getLogger(QPAgentShiroRealm.class);

    /**
     * The name is exposed as a constant so other code can refer to this realm.
     */
    public static final String REALM_NAME = "agentRealm";

    /**
     * Both queries take the user name as their only parameter and can be replaced through the
     * setters. Any replacement must keep the same column order.
     */
    private static final String SQL_DEFAULT_USER_QUERY = "select id, password from users where username = ?";
    private static final String SQL_DEFAULT_PERMISSION_QUERY = "select permissions, branches, branch_workgroups from users where username = ?";

    private DataSource dataSource;
    /**
     * The constructor probes with this default JNDI name, because a setter cannot run before the
     * constructor body does.
     */
    private String centralJndi = "jdbc/qp_central";
    /**
     * Set once at construction from the probe result and never changed afterwards.
     */
    private final boolean centralDatasourceAccessible;

    private String authenticationQuery = SQL_DEFAULT_USER_QUERY;
    private String authorizationQuery = SQL_DEFAULT_PERMISSION_QUERY;

    /**
     * Opening the central connection is used only as a reachability test. A lookup or connection
     * failure just records false.
     */
    public QPAgentShiroRealm()
	{
        super();
        log.debug("Creating QP Agent Realm");

        // Only probes accessibility; the connection is released right away
        Connection central = getCentralConnection();
        if(central!=null)
        {
            centralDatasourceAccessible = true;
            JdbcUtils.closeConnection(central);
        }
        else
            centralDatasourceAccessible = false;
	}

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken authenticationToken) throws AuthenticationException {
        // Any token type other than UsernamePasswordToken fails here with a ClassCastException.
        UsernamePasswordToken token = (UsernamePasswordToken) authenticationToken;
        String username = token.getUsername();

        if (username == null) {
            throw new AccountException("error.login.nullUserName");
        }

        // The lowercased name is both the query value and the principal, so later authorization
        // queries also use lowercase.
        username = username.toLowerCase();
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        Integer userId = 0;
        String credentials = null;

        try {
        	c = getConnection();
            ps = c.prepareStatement(authenticationQuery);
            ps.setString(1, username);
            rs = ps.executeQuery();

            boolean found = false;
            // When several rows match, the id and password from the last row are used.
            while (rs.next()) {
                found = true;
                userId = rs.getInt(1);
                credentials = rs.getString(2);
            }

            if (found == false) {
                throw new UnknownAccountException("error.login.noSuchUser:" + username);
            }

            // Rows whose password is null can never log in, even though the user exists.
            if (credentials == null) {
                log.info("User [{}] is not allowed to logon; password is not set.", username);
                throw new AuthenticationException("error.login.noPasswordSet");
            }
            // The user name is added first so it is the primary principal, and the numeric user id
            // follows it. Both are recorded under this realm's name.
            SimplePrincipalCollection principals = new SimplePrincipalCollection(username, super.getName());
	        principals.add(userId, super.getName());
            SimpleAuthenticationInfo info = new SimpleAuthenticationInfo(principals, credentials, super.getName());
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
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals)
	{
		if (principals == null)
		{
			throw new AuthorizationException("PrincipalCollection method argument cannot be null.");
		}
		SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
		String username = QPShiroUtil.getUserName(principals);

		//first check if it is a superadmin, if so no permissions are read from the database
		if("superadmin".equalsIgnoreCase(username)){
			info.addRole("admin");
			//grant all permissions
			info.addStringPermission("*");
		}else{
			info = getAuthorizationInfoFromDb(username, info);
		}

		return info;
	}

	/**
	 * For the permissions "queue:view;report", branches "1,2" and workgroups "7", the roles become
	 * queue and report. Only "queue:view" has exactly two colon parts, so it becomes
	 * "queue:view:1,2,7", while "report" stays as is. A null or empty permissions column yields no
	 * roles or permissions.
	 */
	private SimpleAuthorizationInfo getAuthorizationInfoFromDb(String username, SimpleAuthorizationInfo info) {
		Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
        	c = getConnection();
            ps = c.prepareStatement(authorizationQuery);
            ps.setString(1, username);
            rs = ps.executeQuery();

            String branchesString = null;
            String workGroupsString = null;
            String permissionsString = null;

            // If several rows match, the last row's columns are used.
            while (rs.next()) {
                permissionsString = rs.getString(1);
                branchesString = rs.getString(2);
                workGroupsString = rs.getString(3);
            }

            Set<String> roleSet = new HashSet<String>();
            Set<String> permissionSet = new HashSet<String>();

            if (permissionsString != null && permissionsString.length() > 0)
            {
            	String[] permissions = permissionsString.split(";");
            	for (String permission : permissions)
            	{
            		String[] permissionParts = permission.split(":");
            		
            		roleSet.add(permissionParts[0]);
            		
            		StringBuilder sb = new StringBuilder(permission);
                    if (permissionParts.length == 2)
                    {
                        // Null branches are appended as the text "null".
                        sb.append(":").append(branchesString);
                        if (workGroupsString != null)
                        {
                            sb.append(",").append(workGroupsString);
                        }
                    }
                    permissionSet.add(sb.toString());
            	}
            }

            info.setRoles(roleSet);
            info.setStringPermissions(permissionSet);

        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                String message = "Encountered a database error while authorizing user [" + username +
                                 "]. The user may still be authorized in other security realms.";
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
     * Returns null when the JNDI name cannot be resolved or the connection cannot be opened. A
     * returned connection belongs to the caller, who must close it.
     */
    private Connection getCentralConnection(){
    	Connection c;
		try {
			InitialContext ic = new InitialContext();
			DataSource ds = (DataSource) ic.lookup(centralJndi);

			c = ds.getConnection();
		} catch (NamingException e) {
			if(log.isDebugEnabled())
				log.debug("Central database {} not accessible. Probably running distributed.",centralJndi);
			return null;
		}
		catch (SQLException e) {
			if(log.isDebugEnabled())
				log.debug("Could not get backup central database connection [{}]",e.getMessage());
			return null;
		}
		return c;
    }

    
	/**
	 * Returns a connection from the provided data source
	 */
	private Connection getConnection() throws SQLException
	{
		// Throws NullPointerException if no data source has been set.
		return getDataSource().getConnection();
	}
	

	public DataSource getDataSource()
	{
		return dataSource;
	}

	public void setDataSource(DataSource dataSource)
	{
		this.dataSource = dataSource;
	}

    public String getAuthenticationQuery()
    {
        return authenticationQuery;
    }

    public void setAuthenticationQuery(String authenticationQuery)
    {
        this.authenticationQuery = authenticationQuery;
    }

    public String getAuthorizationQuery()
    {
        return authorizationQuery;
    }

    public void setAuthorizationQuery(String authorizationQuery)
    {
        this.authorizationQuery = authorizationQuery;
    }


	public void setCentralDataSourceJndi(String jndi) {
		this.centralJndi = jndi;
	}

}
