/*
 * Authenticates username/password tokens against LDAP and derives roles and permissions from the
 * user's LDAP groups. The LDAP settings and the group-to-role mappings are read from the data
 * source through LdapConfigurationUtil and cached in fields. Authentication reloads them once they
 * are older than the update interval, while authorization reuses whatever is cached. The
 * "aaa.ldap.enabled" setting decides whether LDAP is used at all, so until the settings are loaded
 * (by authentication, getLdapConfiguration or the setter) authorization returns no roles.
 */
package com.raltarel.qp.core.aaa.shiro;

import com.raltarel.qp.core.aaa.LdapConfigurationUtil;
import com.raltarel.qp.core.aaa.LdapGroup;
import com.raltarel.qp.core.aaa.LdapGroupMapping;
import com.raltarel.qp.core.aaa.LdapUser;
import com.raltarel.qp.core.util.LdapUtil;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QPLdapRealm extends AuthorizingRealm {

  private static final Logger log = LoggerFactory.getLogger(QPLdapRealm.class);

  public static final String REALM_NAME = "ldapRealm";

  /**
   * 300000 ms, i.e. five minutes between configuration reloads.
   */
  private static final int DEFAULT_UPDATE_INTERVAL_MILLIS = 300000;

  /**
   * Starts at 0, so the first authentication always loads the configuration.
   */
  private long lastUpdate = 0;

  private long updateInterval = DEFAULT_UPDATE_INTERVAL_MILLIS;

  private DataSource dataSource;

  private Map<String, LdapGroupMapping> groupMappingMap;

  private Map<String, String> ldapConfiguration;

  @Override
  protected void onInit() {
    super.onInit();
    if (log.isDebugEnabled()) {
      log.debug("Initialized Shiro LDAP Security realm");
    }
  }

  @Override
  protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
    updateConfig();
    final UsernamePasswordToken upToken = (UsernamePasswordToken) token;
    // A failed LDAP check and disabled LDAP both end in the same AuthenticationException below.
    if (isLdapEnabled()) {
      if (LdapUtil.authenticate(upToken.getUsername(), String.valueOf(upToken.getPassword()), getLdapConfiguration())) {
        return buildAuthenticationInfo(upToken.getUsername(), upToken.getPassword());

      }
    }
    throw new AuthenticationException("LDAP not enabled.");
  }

  protected AuthenticationInfo buildAuthenticationInfo(String username, char[] password) {
    // Stores the submitted password as the credentials, so a matcher that compares token and
    // stored credentials finds them equal once the LDAP check has passed.
    return new SimpleAuthenticationInfo(username, password, getName());
  }

  @Override
  protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
    Object primaryPrincipal = principals.getPrimaryPrincipal();
    String userName = null;
    if (primaryPrincipal instanceof PrincipalCollection) {
      // Takes the first String principal from a nested principal collection; for other principal
      // types userName stays null and the superadmin check below does not exclude the user.
      userName = (String) ((PrincipalCollection) primaryPrincipal).byType(String.class).iterator().next();
    }
    LdapContext ctx = null;
    // The "superadmin" account is never looked up in LDAP and gets the empty role set.
    if (isLdapEnabled() && !"superadmin".equalsIgnoreCase(userName)) {
      try {
        ctx = LdapUtil.openDefaultContext(getLdapConfiguration());
        final LdapUser user =
            LdapUtil.getUser(principals.getPrimaryPrincipal().toString(), ctx, ldapConfiguration);
        if (user != null) {
          return buildAuthorizationInfo(user.getLdapGroups());
        }
      } catch (NamingException e) {
        log.warn("LDAP realm is not configured correctly : {}", e.getMessage());
      } finally {
        // Runs on every path, including when the lookup returns null or throws.
        LdapUtil.closeContext(ctx);
      }
    }
    // If not returned from ldap then return empty set
    final Set<String> empty = Collections.emptySet();
    return new SimpleAuthorizationInfo(empty);
  }

  /**
   * The mapping step fills the role, permission and instance-id sets from the configured group
   * mappings; addInstancesToPermissions then builds the final permission set from the permissions
   * and instance ids.
   */
  private AuthorizationInfo buildAuthorizationInfo(List<LdapGroup> groups) {
    Set<String> roleSet = new HashSet<String>();
    Set<String> permissionSet = new HashSet<String>();
    Set<Integer> instanceSet = new HashSet<Integer>();
    LdapConfigurationUtil.performLdapGroupMappings(groups, getMappingConfiguration(), roleSet,
        permissionSet, instanceSet);
    permissionSet =
        LdapConfigurationUtil.addInstancesToPermissions(permissionSet, instanceSet);
    SimpleAuthorizationInfo info = new SimpleAuthorizationInfo(roleSet);
    info.addStringPermissions(permissionSet);
    return info;

  }

  /**
   * Loads the mappings lazily the first time; after that only updateConfig refreshes them.
   */
  public Map<String, LdapGroupMapping> getMappingConfiguration() {
    if (groupMappingMap == null) {
      groupMappingMap = LdapConfigurationUtil.getMappingConfiguration(dataSource);
    }
    return groupMappingMap;
  }

  public Map<String, String> getLdapConfiguration() {
    if (ldapConfiguration == null) {
      ldapConfiguration = LdapConfigurationUtil.getConfiguration(dataSource);
    }
    return ldapConfiguration;
  }

  private boolean isLdapEnabled() {
    Boolean enabled = Boolean.FALSE;
    // A missing key parses as false, as does any value other than "true" (case ignored).
    if (ldapConfiguration != null) {
      enabled = Boolean.parseBoolean(ldapConfiguration.get("aaa.ldap.enabled"));
    }
    return enabled;
  }

  private void updateConfig() {
    long now = System.currentTimeMillis();
    // With lastUpdate 0 any current clock value passes, so configuration loads; a call within
    // 300000 ms of the last reload keeps the cached maps.
    if (now - lastUpdate > updateInterval) {
      groupMappingMap = LdapConfigurationUtil.getMappingConfiguration(dataSource);
      ldapConfiguration = LdapConfigurationUtil.getConfiguration(dataSource);
      lastUpdate = now;
    }
  }

  public DataSource getDataSource() {
    return dataSource;
  }

  public void setDataSource(DataSource dataSource) {
    this.dataSource = dataSource;
  }

  protected void setGroupMappingMap(Map<String, LdapGroupMapping> groupMappingMap) {
    this.groupMappingMap = groupMappingMap;
  }

  protected void setLdapConfiguration(Map<String, String> ldapConfiguration) {
    this.ldapConfiguration = ldapConfiguration;
  }
}
