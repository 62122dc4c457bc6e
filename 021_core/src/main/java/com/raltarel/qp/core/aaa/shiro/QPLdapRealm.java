package com.raltarel.qp.core.aaa.shiro;

import com.raltarel.qp.core.aaa.LdapConfigurationUtil;
import com.raltarel.qp.core.aaa.LdapGroup;
import com.raltarel.qp.core.aaa.LdapGroupMapping;
import com.raltarel.qp.core.aaa.LdapUser;
import com.raltarel.qp.core.util.LdapUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;
import javax.sql.DataSource;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.util.JdbcUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keep a synchronized LDAP configuration. Implements the {@code AuthorizingRealm} interface for configured LDAP authorization.
 * Read of configuration via {@code LdapConfigurationUtil}
 */
public class QPLdapRealm extends AuthorizingRealm {

  private static final Logger log = LoggerFactory.getLogger(QPLdapRealm.class);

  /**
   * Rows whose BRANCH_APP is false give the module IDs collected as branch agnostic.
   */
  private static final String SQL_GET_BRANCH_AGNOSTIC_APPS = "" //
                                                             + "SELECT M.ID, A.BRANCH_APP "
                                                             + " FROM APPLICATIONS A " // 
                                                             + "JOIN APPLICATION_MODULES M ON M.APPLICATION_ID = A.ID";
  /**
   * This Realms name.
   */
  public static final String REALM_NAME = "ldapRealm";

  /**
   * Default interval to wait between time checks to update the configuration. This is to make sure not to read the configuration
   * from the database every call.
   * <p/>
   * The actual re-read of the configuration will occur on the next realm request after the interval has passed and the system is
   * asked for config.
   */
  private static final int DEFAULT_UPDATE_INTERVAL_MILLIS = 15 * 1000; // 15 sec

  /**
   * Time of last read from DB
   */
  private long lastUpdate = 0;

  /**
   * The interval in millis to wait between time checks to update the configuration.
   */
  private long updateInterval = DEFAULT_UPDATE_INTERVAL_MILLIS;

  private DataSource dataSource;

  /**
   * Both maps are loaded lazily by their getters and replaced together by updateConfig once the
   * interval has passed. Values set through the setters last only until the next reload.
   */
  private Map<String, LdapGroupMapping> groupMappingMap;
  private Map<String, String> ldapConfiguration;

  /**
   * This stays null until updateConfig has run. buildAuthorizationInfo depends on
   * doGetAuthorizationInfo calling updateConfig first.
   */
  private Set<String> branchAgnosticModules;

  /**
   * @see AuthorizingRealm.onInit()
   */
  @Override
  protected void onInit() {
    super.onInit();
    if (log.isDebugEnabled()) {
      log.debug("Initialized Shiro LDAP Security realm");
    }
  }

  /**
   * Authenticates the subject against LDAP.
   */
  @Override
  protected AuthenticationInfo doGetAuthenticationInfo(final AuthenticationToken token) throws AuthenticationException {

    // Update config
    updateConfig();

    // Arguments
    UsernamePasswordToken upToken = (UsernamePasswordToken) token;

    String accountName = null;

    // Authenticate the user
    if (isLdapEnabled()) {
      // LDAP sees the username as typed. The principal stored in buildAuthenticationInfo is the
      // lowercased form.
      accountName = LdapUtil.authenticate(upToken.getUsername(), String.valueOf(upToken.getPassword()), getLdapConfiguration());

      if (accountName != null) {
        return buildAuthenticationInfo(upToken.getUsername(), upToken.getPassword());
      }
    }
    // This is reached both when LDAP is disabled and when authenticate returns null, so callers
    // get the same exception in either case.
    throw new AuthenticationException("LDAP not enabled.");
  }

  /**
   * Create an {@link AuthenticationInfo} object using the given username and password.
   * 
   * @param username
   * @param password
   * @return an {@link AuthenticationInfo} object using the given username and password.
   */
  protected AuthenticationInfo buildAuthenticationInfo(String username, char[] password) {

    // Convert the username to all lowercase
    username = username.toLowerCase();

    // Build an authentication object
    return new SimpleAuthenticationInfo(username, password, getName());
  }

  /**
   * Authorizes the primary principal
   */
  @Override
  protected AuthorizationInfo doGetAuthorizationInfo(final PrincipalCollection principals) {

    // Update config
    updateConfig();

    // Arguments
    Object primaryPrincipal = principals.getPrimaryPrincipal();
    // userName stays null unless the primary principal is itself a PrincipalCollection. A null
    // name never equals "superadmin", so the LDAP lookup still runs.
    String userName = null;
    if (primaryPrincipal instanceof PrincipalCollection) {
      userName = ((PrincipalCollection) primaryPrincipal).byType(String.class).iterator().next();
    }

    // Load the Ldap user info
    if (isLdapEnabled() && !"superadmin".equalsIgnoreCase(userName)) {
      LdapContext ctx = null;
      try {
        ctx = LdapUtil.openDefaultContext(getLdapConfiguration());
        // The lookup uses the primary principal's toString, not userName. It reads the
        // ldapConfiguration field, which getLdapConfiguration on the previous line has already
        // loaded.
        LdapUser user = LdapUtil.getUser(principals.getPrimaryPrincipal().toString(), ctx, ldapConfiguration);

        // Build the authorization object
        if (user != null) {
          return buildAuthorizationInfo(user.getLdapGroups());
        }
      } catch (NamingException e) {
        // A naming failure is only logged, and the method falls through to the empty role set.
        log.warn("LDAP realm is not configured correctly : {}", e.getMessage());
      } finally {
        // The context is closed on every path, including the early return above.
        LdapUtil.closeContext(ctx);
      }
    }

    // No roles by default
    Set<String> empty = Collections.<String> emptySet();
    // Reached when LDAP is disabled, the user is superadmin or not found, or the lookup failed;
    // all of these yield no roles or permissions.
    return new SimpleAuthorizationInfo(empty);
  }

  /**
   * Translate a list of LdapGroups into a {@link AuthorizationInfo} object.
   * 
   * @param groups
   * @return an {@link AuthorizationInfo} object built from the given list of groups.
   */
  private AuthorizationInfo buildAuthorizationInfo(List<LdapGroup> groups) {

    // Initialize the returneable
    Set<String> roleSet = new HashSet<String>();
    Set<String> permissionSet = new HashSet<String>();
    Set<Integer> instanceSet = new HashSet<Integer>();

    // Compute roles and permissions based on the mappings
    LdapConfigurationUtil.performLdapGroupMappings(groups, getMappingConfiguration(), roleSet, permissionSet, instanceSet);

    // check whether branch agnostic app should be present
    boolean branchAgnostic = false;
    // One matching role is enough to mark the subject branch agnostic.
    for (String role : roleSet) {
      if (branchAgnosticModules.contains(role)) {
        branchAgnostic = true;
        break;
      }
    }

    // final adjustment to permissions with received instances
    permissionSet = LdapConfigurationUtil.addInstancesToPermissions(permissionSet, instanceSet, branchAgnostic);

    // Build authorization info
    SimpleAuthorizationInfo info = new SimpleAuthorizationInfo(roleSet);
    info.addStringPermissions(permissionSet);

    return info;
  }

  /**
   * Returns the mapping configurations for LDAP groups to roles and permissions.
   * 
   * @return the mapping configurations for LDAP groups to roles and permissions.
   */
  public Map<String, LdapGroupMapping> getMappingConfiguration() {
    if (groupMappingMap == null) {
      groupMappingMap = LdapConfigurationUtil.getMappingConfiguration(dataSource);
    }
    return groupMappingMap;
  }

  /**
   * Returns the LDAP system configuration map.
   * 
   * @return the LDAP configuration map.
   */
  public Map<String, String> getLdapConfiguration() {
    if (ldapConfiguration == null) {
      ldapConfiguration = LdapConfigurationUtil.getConfiguration(dataSource);
    }
    return ldapConfiguration;
  }

  /**
   * This only reads the current field and never loads it, so it returns false until updateConfig
   * or a getter has filled the map. A missing key, or any value other than "true"
   * (case-insensitive), also gives false.
   */
  private boolean isLdapEnabled() {
    Boolean enabled = false;
    if (ldapConfiguration != null) {
      enabled = Boolean.parseBoolean(ldapConfiguration.get("aaa.ldap.enabled"));
    }
    return enabled;
  }

  /**
   * Updates the configuration only if the wait interval has passed.
   * Forces an update of all configuration.
   */
  private void updateConfig() {
    long now = System.currentTimeMillis();

    // lastUpdate starts at 0, so the first call always loads. With the default 15000 ms interval
    // and a load at 100000, a call at 115000 does not reload, but one at 115001 does.
    if (now - lastUpdate > updateInterval) {
      groupMappingMap = LdapConfigurationUtil.getMappingConfiguration(dataSource);
      ldapConfiguration = LdapConfigurationUtil.getConfiguration(dataSource);
      branchAgnosticModules = getBranchAgnosticModules(dataSource);
      lastUpdate = now;
    }
  }

  /**
   * Gets set of branch agnostic module applications - those that doesn't use branchId in qActivity - using simple and dirty jdbc
   * call
   * 
   * @param dataSource
   *          where to search
   * @return set of branch agnostic module applications ids
   */
  private Set<String> getBranchAgnosticModules(DataSource dataSource) {
    Set<String> results = new HashSet<String>();
    Connection c = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      c = dataSource.getConnection();
      ps = c.prepareStatement(SQL_GET_BRANCH_AGNOSTIC_APPS);
      rs = ps.executeQuery();
      while (rs.next()) {
        // For SQL NULL, JDBC getBoolean returns false, so a module with a null BRANCH_APP is
        // counted as branch agnostic.
        if (!rs.getBoolean(2)) {
          results.add(rs.getString(1));
        }
      }
    } catch (SQLException e) {
      // cannot get meaningful information from db, return what was found so far
      return results;
    } finally {
      JdbcUtils.closeResultSet(rs);
      JdbcUtils.closeStatement(ps);
      JdbcUtils.closeConnection(c);
    }

    return results;
  }

  /**
   * Returns the dataSource.
   * 
   * @return the dataSource.
   */
  public DataSource getDataSource() {
    return dataSource;
  }

  /**
   * Sets the dataSource.
   * 
   * @param dataSource
   *          the dataSource to set.
   */
  public void setDataSource(DataSource dataSource) {
    this.dataSource = dataSource;
  }

  /**
   * Sets the groupMappingMap.
   * 
   * @param groupMappingMap
   *          the groupMappingMap to set.
   */
  protected void setGroupMappingMap(Map<String, LdapGroupMapping> groupMappingMap) {
    this.groupMappingMap = groupMappingMap;
  }

  /**
   * Sets the ldapConfiguration.
   * 
   * @param ldapConfiguration
   *          the ldapConfiguration to set.
   */
  protected void setLdapConfiguration(Map<String, String> ldapConfiguration) {
    this.ldapConfiguration = ldapConfiguration;
  }

}
