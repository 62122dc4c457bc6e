/*
 * Authenticates PreAuthAuthenticationToken logins by username alone and authorizes from groups
 * kept in the session. Authentication succeeds only when the "aaa.preauth.enabled" parameter is
 * true and the user is not superadmin. The stored principal is the lowercased name, and the inner
 * matcher compares the lowercased token name against it. Authorization reads the group set the
 * filter placed in the session and maps it to roles, permissions and branch ids. The mapping table
 * is reloaded from the central data source at most every 15 seconds, and permissions are widened
 * when any role is a branch-agnostic module.
 */
package com.raltarel.qp.core.aaa.shiro.preauth;

import com.raltarel.qp.core.aaa.CentralSystemParamUtil;
import com.raltarel.qp.core.aaa.dto.AuthorizationGroupMapping;
import com.raltarel.qp.core.aaa.dto.LdapGroup;
import com.raltarel.qp.core.aaa.shiro.QPRealmUtil;
import com.raltarel.qp.core.aaa.shiro.QPShiroUtil;
import com.raltarel.qp.core.aaa.util.DbUtil;
import com.raltarel.qp.core.aaa.util.MappedAuthorizationConfigurationUtil;
import com.raltarel.qp.core.aaa.util.PreAuthConfigurationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.credential.CredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreAuthRealm extends AuthorizingRealm {

  private static final Logger log = LoggerFactory.getLogger(PreAuthRealm.class);

  public static final String REALM_NAME = "preAuthRealm";
  private static final int DEFAULT_UPDATE_INTERVAL_MILLIS = 15000;

  /**
   * Starting at 0 makes the first updateConfig call always reload.
   */
  private long lastUpdate = 0;
  private long updateInterval = DEFAULT_UPDATE_INTERVAL_MILLIS;

  private DataSource groupsDataSource;
  private Map<String, List<AuthorizationGroupMapping>> groupNameToMappingInformation;
  /**
   * Set only by updateConfig. buildAuthorizationInfo relies on it, which holds because
   * doGetAuthorizationInfo calls updateConfig first.
   */
  private Set<String> branchAgnosticModules;
  private DbUtil dbUtil;
  private QPRealmUtil qpRealmUtil = new QPRealmUtil();

  private Boolean enabled;

  public PreAuthRealm() {
    setDbUtil(new DbUtil());
    groupsDataSource = QPShiroUtil.getCentralDataSource();
    // Restricts the realm to PreAuthAuthenticationToken, so Shiro never passes it other token
    // types.
    setAuthenticationTokenClass(PreAuthAuthenticationToken.class);
    setCredentialsMatcher(new PreAuthCredentialsMatcher());
  }

  @Override
  protected void onInit() {
    super.onInit();
    if (log.isDebugEnabled()) {
      log.debug("Initialized Shiro PreAuth Security realm");
    }
  }

  @Override
  protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token)
      throws AuthenticationException {

    updateConfig();

    PreAuthAuthenticationToken authenticationToken = (PreAuthAuthenticationToken) token;

    // The comparison ignores case, so SuperAdmin is also rejected. Every rejection throws the same
    // exception.
    if (isEnabled() && !"superadmin".equalsIgnoreCase(authenticationToken.getUserName())) {
      String accountName = authenticationToken.getUserName();

      // A null username gets past the superadmin check, because equalsIgnoreCase(null) is false,
      // and is stopped here.
      if (accountName != null) {
        return buildAuthenticationInfo(authenticationToken.getUserName());
      }
    }
    throw new AuthenticationException("PreAuth not enabled.");
  }

  private AuthenticationInfo buildAuthenticationInfo(String username) {

    // For example, JDoe becomes jdoe. This matches the lowercasing done in the matcher, so logins
    // succeed regardless of the header's case.
    username = username.toLowerCase();
    return new SimpleAuthenticationInfo(username, "dummy", getName());
  }

  @Override
  protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
    updateConfig();
    if (isEnabled()) {
      ArrayList<LdapGroup> groups = getGroupsFromSession();
      return buildAuthorizationInfo(groups);
    } else {
      Set<String> empty = Collections.emptySet();
      return new SimpleAuthorizationInfo(empty);
    }
  }

  private ArrayList<LdapGroup> getGroupsFromSession() {
    // Uses the current subject's session, not the given principals. If no groups were stored, the
    // result is an empty list and no roles are granted.
    Session session = SecurityUtils.getSubject().getSession();
    Object attribute = session.getAttribute(PreAuthSessionAttributes.GROUPS);
    if (attribute != null) {
      // The filter stores a LinkedHashSet, which is a HashSet, so the cast holds for values it
      // wrote.
      return new ArrayList<>((HashSet) attribute);

    } else {
      return new ArrayList<>();
    }
  }

  private AuthorizationInfo buildAuthorizationInfo(List<LdapGroup> groups) {
    Set<String> roles = new HashSet<>();
    Set<String> permissions = new HashSet<>();
    Set<Integer> branchIds = new HashSet<>();

    MappedAuthorizationConfigurationUtil.performGroupMappings(groups, getMappingConfiguration(),
        roles, permissions, branchIds);

    // A single branch-agnostic role is enough to switch the permission expansion for all branch
    // ids.
    boolean branchAgnostic = false;
    for (String role : roles) {
      if (branchAgnosticModules.contains(role)) {
        branchAgnostic = true;
        break;
      }
    }

    permissions = MappedAuthorizationConfigurationUtil.addInstancesToPermissions(permissions,
        branchIds, branchAgnostic);

    logPermissionSets(roles, permissions, branchIds);

    SimpleAuthorizationInfo info = new SimpleAuthorizationInfo(roles);
    info.addStringPermissions(permissions);
    return info;
  }

  private void logPermissionSets(Set<String> roleSet,
      Set<String> permissionSet, Set<Integer> instanceSet) {
    log.debug("Role set: {}", roleSet);
    log.debug("Permissions set: {}", permissionSet);
    log.debug("Branch ids: {}", instanceSet);
  }

  /**
   * Loads the mapping once if no load has happened yet. Otherwise it returns whatever updateConfig
   * last stored.
   */
  public Map<String, List<AuthorizationGroupMapping>> getMappingConfiguration() {
    if (groupNameToMappingInformation == null) {
      groupNameToMappingInformation = PreAuthConfigurationUtil.getMappingConfiguration(groupsDataSource, dbUtil);
    }
    return groupNameToMappingInformation;
  }

  private void updateConfig() {
    long now = System.currentTimeMillis();
    // For example, after a reload at t=100000, a call at 110000 differs by 10000, which is not
    // more than 15000, so no reload happens. A call at 115001 reloads.
    if (now - lastUpdate > updateInterval) {
      groupNameToMappingInformation = PreAuthConfigurationUtil.getMappingConfiguration(groupsDataSource, dbUtil);
      branchAgnosticModules = qpRealmUtil.getBranchAgnosticModules(groupsDataSource, dbUtil);
      lastUpdate = now;
    }
  }

  private boolean isEnabled() {
    if (enabled == null) {
      enabled =
          Boolean.parseBoolean(CentralSystemParamUtil.getParameterValue(groupsDataSource, "aaa.preauth.enabled"));
      log.debug("Pre Auth Realm is enabled: {}", enabled);
    }
    return enabled;
  }

  private class PreAuthCredentialsMatcher implements CredentialsMatcher {

    @Override
    public boolean doCredentialsMatch(AuthenticationToken token, AuthenticationInfo info) {
      boolean tokenIsOfCorrectType = token instanceof PreAuthAuthenticationToken;

      if (tokenIsOfCorrectType) {
        String username = getUserNameFromToken((PreAuthAuthenticationToken) token);
        return userNameFoundAmongPrincipals(username, info);
      } else {
        return false;
      }
    }

    private boolean userNameFoundAmongPrincipals(String username, AuthenticationInfo info) {
      // No principals means no match.
      if (info.getPrincipals() != null) {
        for (Object principal : info.getPrincipals()) {
          // Exact, case-sensitive comparison. Both sides are lowercased, because
          // buildAuthenticationInfo stores the lowercased name.
          if (username.equals(principal)) {
            return true;
          }
        }
      }
      return false;
    }

    private String getUserNameFromToken(PreAuthAuthenticationToken token) {
      return token.getUserName().toLowerCase();
    }
  }

  public void setDbUtil(DbUtil dbUtil) {
    this.dbUtil = dbUtil;
  }
}
