/*
 * Static helpers that connect to an LDAP or Active Directory server, authenticate users, look up
 * user attributes and group memberships, and log naming errors in detail. All behaviour is driven
 * by a settings map of "aaa.ldap.*" keys, which every public method receives from its caller.
 * Authentication binds with a service account through openDefaultContext, locates the user's entry
 * with findUserDN, then binds again as that entry through openContext. getUser runs a search whose
 * returned attributes come from the configured user-attribute and role-attribute settings, then
 * parseLDAPQueryResult sorts each attribute into either a group list or a mapped LdapUser field.
 * Every context and enumeration opened here is closed through closeContext or closeEnumeration,
 * which log close failures instead of throwing.
 */
package com.raltarel.qp.core.aaa.util;

import com.raltarel.qp.core.aaa.dto.Account;
import com.raltarel.qp.core.aaa.dto.LdapGroup;
import com.raltarel.qp.core.aaa.dto.LdapUser;
import com.raltarel.qp.core.aaa.exception.AuthenticationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.AuthenticationNotSupportedException;
import javax.naming.CannotProceedException;
import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.ContextNotEmptyException;
import javax.naming.InsufficientResourcesException;
import javax.naming.InterruptedNamingException;
import javax.naming.InvalidNameException;
import javax.naming.LimitExceededException;
import javax.naming.LinkException;
import javax.naming.LinkLoopException;
import javax.naming.MalformedLinkException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NamingSecurityException;
import javax.naming.NoInitialContextException;
import javax.naming.NoPermissionException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.PartialResultException;
import javax.naming.ReferralException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InvalidSearchControlsException;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.NoSuchAttributeException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for handling LDAP settings and user
 */

public class LdapUtil {
  private static final Logger log = LoggerFactory.getLogger(LdapUtil.class);
  /**
   * Class name of the JDK's built-in JNDI LDAP provider factory; openContext uses the same literal
   * when "java.naming.factory.initial" is not set.
   */
  private static final String DEFAULT_CONTEXT_FACTORY_CLASSNAME = "com.sun.jndi.ldap.LdapCtxFactory";

  /**
   * Opens a context bound as the configured service account ("aaa.ldap.bindDn"), which
   * authenticate uses for the user lookup before it binds as the user.
   */
  public static LdapContext openDefaultContext(Map<String, String> settings) throws NamingException {
    String user = settings.get("aaa.ldap.bindDn");
    String pass = null;
    // The bind credential is expected to be stored encrypted; if SecurityUtil.decrypt throws for
    // any reason, the raw setting value is used as the password instead, so a plain-text value
    // still works.
    try {
      pass = SecurityUtil.decrypt(settings.get("aaa.ldap.bindCredential"));
    } catch (Exception e) {
      log.warn("Could not decrypt LDAP/AD bind user password.");
      pass = settings.get("aaa.ldap.bindCredential");
    }
    return openContext(user, pass, settings);
  }

  /**
   * Returns the directory's account-name value for the user, not the typed userName, and throws
   * AuthenticationException for every failure (empty password, unknown user, failed bind,
   * connection error); no failure path returns null.
   */
  public static String authenticate(String userName, String password, Map settings) throws AuthenticationException {
    if (log.isTraceEnabled()) {
      log.trace("Authenticating user " + userName);
    }
    // An empty password is refused before any server contact: under simple authentication a bind
    // with a DN but no password is an unauthenticated bind, which a server may accept, and
    // openContext would also omit the empty credential.
    if (password == null || password.isEmpty()) {
      if (log.isTraceEnabled()) {
        log.trace("No password given for user " + userName);
      }
      throw new AuthenticationException("Could not authenticate user " + userName);
    }
    LdapContext context = null;
    try {
      context = openDefaultContext(settings);
      // Element 0 is the entry name relative to the base context and element 1 is the account-name
      // attribute; both stay null when the search finds nothing or fails.
      String[] userData = findUserDN(userName, context, settings);
      String userDN = userData[0];
      if (userDN == null) {
        if (log.isTraceEnabled()) {
          log.trace("UserDN is null for user " + userName);
        }
      } else {
        String baseCtxDn = (String)settings.get("aaa.ldap.baseContext");
        // The search returns a name relative to the search base, so the base DN is appended to
        // build the full bind DN, e.g. "cn=jdoe,ou=people" plus "dc=example,dc=com" gives
        // "cn=jdoe,ou=people,dc=example,dc=com". userName is reused, so later log and error
        // messages show this DN.
        userName = userDN + "," + baseCtxDn;
        if (log.isTraceEnabled()) {
          log.trace("Attempting to authenticate for userName:{} and DN:{}", userName, userDN);
        }

        // A successful second bind with the user's own DN and password is the actual credential
        // check; the context itself is not needed afterwards, so it is closed straight away.
        LdapContext userContext = openContext(userName, password, settings);
        if (userContext != null) {
          closeContext(userContext);
          if (log.isTraceEnabled()) {
            log.trace("Successful authentication for user {} with DN {}", userName, userDN);
          }

          return userData[1];
        }
      }
    } catch (Exception e) {
      String message = "Failed to authenticate LDAP user " + userName;
      logException(e, message);
    } finally {
      closeContext(context);
    }

    throw new AuthenticationException("Could not authenticate user " + userName);
  }

  /**
   * Builds a JNDI environment from the settings and tries each URL from getLDAPServerUrls in
   * order, returning the first context that opens; the last NamingException is rethrown when all
   * fail, and null is returned only when the URL list is empty.
   */
  public static LdapContext openContext(String principal, String password, Map settings) throws NamingException {
    Hashtable<String, String> env = new Hashtable();
    String factory = (String)settings.get("java.naming.factory.initial");
    env.put("java.naming.factory.initial", factory != null ? factory : "com.sun.jndi.ldap.LdapCtxFactory");
    // Principal and credentials are added only when non-empty, so a null or empty principal leaves
    // them out of the environment entirely.
    if (principal != null && principal.length() > 0) {
      env.put("java.naming.security.principal", principal);
    }

    String authentication = (String)settings.get("aaa.ldap.securityAuthentication");
    // Authentication mechanism defaults to "simple" when the setting is missing or empty.
    env.put("java.naming.security.authentication", authentication != null && authentication.length() != 0 ? authentication : "simple");
    if (password != null && !password.isEmpty()) {
      env.put("java.naming.security.credentials", password);
    }

    String followReferrals = (String)settings.get("aaa.ldap.referral");
    // Referrals are followed only when the setting parses as true (case-insensitive "true"); any
    // other value, or none, sets "ignore".
    env.put("java.naming.referral", followReferrals != null && Boolean.parseBoolean(followReferrals) ? "follow" : "ignore");
    String[] urls = getLDAPServerUrls(settings);
    LdapContext context = null;
    NamingException namingException = null;

    // Try each configured server in turn until one accepts the connection
    for (String url : urls) {
      try {
        env.put("java.naming.provider.url", url);
        if (url.startsWith("ldaps://")) {
          env.put("java.naming.security.protocol", "ssl");
        } else {
          env.remove("java.naming.security.protocol");
        }

        if (log.isTraceEnabled()) {
          log.trace("Attempting to open LDAP initial context with configuration {}", filterContextConfiguration(env));
        }

        context = getInitialLdapContext(env);
        break;
      } catch (NamingException ne) {
        namingException = ne;
        if (log.isDebugEnabled()) {
          log.debug("LDAP : Failed to open context : " + ne.getMessage(), ne);
        }
      }
    }

    if (context == null && namingException != null) {
      String message = "Unable to connect to any LDAP context from list of LDAP URLs";
      logException(namingException, message);
      throw namingException;
    } else {
      return context;
    }
  }

  /**
   * Splits the space- or newline-separated "aaa.ldap.urls" setting into individual server URLs;
   * the setting must be present, as split is called on it directly.
   */
  public static String[] getLDAPServerUrls(Map settings) {
    String urlsString = (String)settings.get("aaa.ldap.urls");
    return urlsString.split("\\s+");
  }

  /**
   * Constructing the context makes the connection and, when env carries a principal and
   * credentials, performs the bind, so connection and authentication failures both surface here as
   * NamingException.
   */
  public static InitialLdapContext getInitialLdapContext(Hashtable<String, String> env) throws NamingException {
    return new InitialLdapContext(env, null);
  }

  /**
   * Walks the comma-separated components of a group name and returns the first usable short name.
   * For "CN=Admins,OU=Groups" with configured type "CN", the first component splits into
   * ["CN","Admins"] and "Admins" is returned. A component without "=" is returned as is. A
   * component with several "=" matches neither rule. null is returned when nothing matches.
   */
  private static String getGroupSimpleName(String groupFQDN, String configuredX500DirectoryAttributeTypeToMatchAgainst) {
    String[] x500AttributesOrPlainStringAttributes = splitAndTrimCSV(groupFQDN);

    for (String x500ElementOrPlainStringAttribute : x500AttributesOrPlainStringAttributes) {
      String[] x500TypeAndValue = x500ElementOrPlainStringAttribute.split("=");
      if (isX500GroupThatIsConfiguredInOrchestra(configuredX500DirectoryAttributeTypeToMatchAgainst, x500TypeAndValue)) {
        return x500TypeAndValue[1];
      }

      if (isAttributeThatShouldBeUsedAsAGroup(x500TypeAndValue)) {
        return x500TypeAndValue[0];
      }
    }

    return null;
  }

  private static boolean isX500GroupThatIsConfiguredInOrchestra(String configuredX500DirectoryAttributeTypeToMatchAgainst, String[] x500TypeAndValue) {
    // The type comparison uses equals, so it is case-sensitive: a configured "CN" does not match
    // "cn=Admins".
    return isX500TypeGroup(x500TypeAndValue) && configuredX500DirectoryAttributeTypeToMatchAgainst.equals(x500TypeAndValue[0]);
  }

  private static boolean isX500TypeGroup(String[] x500TypeAndValue) {
    return x500TypeAndValue.length == 2;
  }

  private static boolean isAttributeThatShouldBeUsedAsAGroup(String[] x500TypeAndValue) {
    return x500TypeAndValue.length == 1;
  }

  /**
   * Searches the role context using "aaa.ldap.roleSearchFilter", with roleFilter supplied as
   * filter argument {0}; JNDI escapes filter arguments, so roleFilter is not parsed as filter
   * syntax.
   */
  public static List<LdapGroup> findLdapGroups(String roleFilter, LdapContext ldapContext, Map<String, String> settings) {
    SearchControls searchControls = getSearchControls(settings);
    String roleCtxDn = settings.get("aaa.ldap.roleContextDn");
    String roleSearchFilter = settings.get("aaa.ldap.roleSearchFilter");
    Object[] filterArgs = new Object[]{roleFilter};
    try {
      List<LdapGroup> groups = new ArrayList();
      NamingEnumeration<SearchResult> results = ldapContext.search(roleCtxDn, roleSearchFilter, filterArgs, searchControls);
      while (results.hasMore()) {
        SearchResult result = results.next();
        String fullName = result.getNameInNamespace();
        // Each group keeps its full name from getNameInNamespace, plus a short name derived by
        // getGroupSimpleName; the short name may be null.
        groups.add(new LdapGroup(getGroupSimpleName(fullName, settings.get("aaa.ldap.roleAttributeIdName")), fullName));
      }
      closeEnumeration(results);
      return groups;
    } catch (NamingException e) {
      // Search failures yield an empty immutable list rather than an exception, so callers cannot
      // tell "no groups" from "lookup failed".
      logException(e, "Failed to find LDAP groups for " + roleFilter);
      return Collections.emptyList();
    }
  }

  public static String[] findUserDN(String username, LdapContext context, Map<String, String> settings) {
    String[] resultArray = new String[2];
    String accountNameAttributeId = settings.get("aaa.ldap.ua.accountName");
    // Only the account-name attribute is requested, since that attribute and the entry name are
    // all this lookup returns.
    SearchControls searchCtls = getSearchControls(settings, accountNameAttributeId);
    String baseCtxDn = settings.get("aaa.ldap.baseContext");
    String userSearchFilter = settings.get("aaa.ldap.baseFilter");
    Object[] filterArgs = new Object[]{username};
    NamingEnumeration<SearchResult> results = null;

    try {
      if (log.isTraceEnabled()) {
        log.trace("Attempting to find user DN for user {}, account name attribute:{}, baseDN:{}, filter:{}, username:{}, searchControls:{}", new Object[]{username, accountNameAttributeId, baseCtxDn, userSearchFilter, username, searchControlsToString(searchCtls)});
      }

      results = context.search(baseCtxDn, userSearchFilter, filterArgs, searchCtls);
      // Only the first match is used; any further entries matched by the filter are ignored.
      if (results.hasMore()) {
        log.trace("Search succeeded.");
        SearchResult result = results.next();
        String dn = result.getName();
        // The account name is assigned before the DN. If the attribute is missing, the resulting
        // exception leaves both elements null, so authenticate treats the user as not found rather
        // than binding with a DN but no account name.
        resultArray[1] = result.getAttributes().get(accountNameAttributeId).get().toString();
        resultArray[0] = dn;
        if (log.isTraceEnabled()) {
          log.trace("Located user, dn:{}, accountName:{}", resultArray[0], resultArray[1]);
        }
      } else {
        log.trace("Failed to locate user {}, search returned no matches.", username);
      }
    } catch (Exception e) {
      logException(e, "Failed to find LDAP user DN for user " + username, true);
    } finally {
      closeEnumeration(results);
    }

    return resultArray;
  }

  /**
   * Builds search controls from the settings, defaulting to subtree scope (2) and a 10000 ms time
   * limit. An unrecognised scope name keeps the subtree default, and a non-numeric time limit
   * makes Integer.parseInt throw NumberFormatException to the caller. The values 0, 1 and 2 are
   * the SearchControls object, one-level and subtree constants.
   */
  public static SearchControls getSearchControls(Map<String, String> ldapSettings, String... attributes) {
    int searchTimeLimit = 10000;
    int searchScope = 2;
    String param = ldapSettings.get("aaa.ldap.searchScope");
    if (param != null) {
      if ("SUBTREE_SCOPE".equalsIgnoreCase(param)) {
        searchScope = 2;
      } else if ("OBJECT_SCOPE".equalsIgnoreCase(param)) {
        searchScope = 0;
      } else if ("ONELEVEL_SCOPE".equalsIgnoreCase(param)) {
        searchScope = 1;
      }
    }

    param = ldapSettings.get("aaa.ldap.searchTimeLimit");
    if (param != null) {
      searchTimeLimit = Integer.parseInt(param);
    }

    SearchControls controls = new SearchControls();
    controls.setReturningAttributes(attributes);
    controls.setSearchScope(searchScope);
    controls.setTimeLimit(searchTimeLimit);
    return controls;
  }

  /**
   * Returns null if the search itself throws. If parsing fails partway, the partly filled LdapUser
   * from parseLDAPQueryResult is returned. Extra filterAttributes are requested in addition to the
   * configured ones.
   */
  public static LdapUser getUser(String username, LdapContext context, Map<String, String> ldapSettings, String... filterAttributes) {
    LdapUser ldapUser = null;
    NamingEnumeration<SearchResult> results = null;

    try {
      results = queryLDAPForUser(username, context, ldapSettings, filterAttributes);
      ldapUser = parseLDAPQueryResult(results, ldapSettings);
    } catch (Exception e) {
      if (log.isDebugEnabled()) {
        String message = "Failed to get user : " + username;
        logException(e, message);
      }
    } finally {
      closeEnumeration(results);
    }

    return ldapUser;
  }

  private static NamingEnumeration<SearchResult> queryLDAPForUser(String username, LdapContext context, Map<String, String> ldapSettings, String... filterAttributes) throws NamingException {
    BidiMap userAttributesToSearchFor = getUserAttributesToSearchFor(ldapSettings);
    // The requested attributes are the mapped user attributes and the role attributes, followed by
    // any caller-supplied extras.
    String[] searchAttributes = (String[])ArrayUtils.addAll(convertToSearchAttributes(userAttributesToSearchFor), filterAttributes);
    SearchControls searchCtls = getSearchControls(ldapSettings, searchAttributes);
    String baseCtxDn = ldapSettings.get("aaa.ldap.baseContext");
    String userSearchFilter = ldapSettings.get("aaa.ldap.baseFilter");
    Object[] filterArgs = new Object[]{username};
    if (log.isTraceEnabled()) {
      log.trace("Querying LDAP for user {}, baseDN:{}, filter:{}, attributes:{}, searchControls:{}", new Object[]{username, baseCtxDn, userSearchFilter, arrayToString(searchAttributes), searchControlsToString(searchCtls)});
    }

    NamingEnumeration<SearchResult> result = context.search(baseCtxDn, userSearchFilter, filterArgs, searchCtls);
    if (log.isTraceEnabled()) {
      log.trace("Query for user {}, baseDN:{}, filter:{}, attributes:{}, searchControls:{} successful. Result:{}", new Object[]{username, baseCtxDn, userSearchFilter, arrayToString(searchAttributes), searchControlsToString(searchCtls), result});
    }

    return result;
  }

  /**
   * Turns the attribute map into the list of directory attribute names to request. For example,
   * user attributes "firstName,lastName" mapped to "givenName" and "sn", plus role setting
   * "memberOf, department", give givenName, sn, memberOf and department. The order follows the
   * hash map's iteration, not the settings.
   */
  private static String[] convertToSearchAttributes(BidiMap userAttributesToSearchFor) {
    List<String> attributesToQueryLDAPWith = new ArrayList();

    for (Object attributeToSearchFor : userAttributesToSearchFor.entrySet()) {
      Map.Entry attributeEntry = (Map.Entry)attributeToSearchFor;
      String orchestraLDAPSystemParameterSearchSettingKey = (String)attributeEntry.getKey();
      String orchestraLDAPSystemParameterSearchSettingValue = (String)attributeEntry.getValue();
      // The role entry holds a comma-separated list, so it is split into separate attribute names;
      // every other entry holds exactly one attribute name.
      if (orchestraLDAPSystemParameterSearchSettingKey.equals("aaa.ldap.roleAttributeId")) {
        Collections.addAll(attributesToQueryLDAPWith, splitAndTrimCSV(orchestraLDAPSystemParameterSearchSettingValue));
      } else {
        attributesToQueryLDAPWith.add(orchestraLDAPSystemParameterSearchSettingValue);
      }
    }

    return attributesToQueryLDAPWith.toArray(new String[0]);
  }

  /**
   * Walks every attribute of every search result. Role attributes become LdapGroup entries; other
   * attributes are mapped back to user fields through the bidirectional map. When several entries
   * match, later values overwrite earlier fields while groups accumulate.
   */
  private static LdapUser parseLDAPQueryResult(NamingEnumeration<SearchResult> results, Map<String, String> ldapSettings) {
    BidiMap userAttributes = getUserAttributesToSearchFor(ldapSettings);
    LdapUser ldapUser = new LdapUser();
    String configuredX500SecurityGroupsAndCustomAttributesToMatchAgainst = getX500SecurityGroupsAndCustomAttributes(ldapSettings);
    String[] configuredLDAPSecurityGroupDefinitionsToMatchAgainst = splitAndTrimCSV(configuredX500SecurityGroupsAndCustomAttributesToMatchAgainst);
    String configuredX500DirectoryAttributeTypeToMatchAgainst = ldapSettings.get("aaa.ldap.roleAttributeIdName");

    try {
      // The outer loop runs exactly once, ending at the break after the results are drained.
      while(true) {
        while(results.hasMore()) {
          SearchResult result = results.next();
          log.trace("Parsing LDAP query result {}", result);
          Attributes resultAttributes = result.getAttributes();
          NamingEnumeration resultGroupsOrUserAttributes = resultAttributes.getAll();

          while(resultGroupsOrUserAttributes.hasMoreElements()) {
            Attribute resultGroupOrUserAttribute = (Attribute)resultGroupsOrUserAttributes.nextElement();
            String resultGroupOrUserAttributeId = resultGroupOrUserAttribute.getID();
            log.trace("Checking LDAP attribute {}", resultGroupOrUserAttributeId);
            // Group matching is an exact, case-sensitive comparison with the trimmed role
            // attribute IDs; an attribute matched here never reaches the field lookup below.
            if (isAttributeAGroup(resultGroupOrUserAttributeId, configuredLDAPSecurityGroupDefinitionsToMatchAgainst)) {
              log.trace("Attribute {} matches group setting.", resultGroupOrUserAttributeId);
              List<LdapGroup> ldapGroups = createLdapGroups(resultGroupOrUserAttribute, configuredX500DirectoryAttributeTypeToMatchAgainst);
              ldapUser.addLdapGroups(ldapGroups);
            } else {
              // Reverse lookup from directory attribute name to user field ID; for example,
              // "givenName" maps back to "firstName" when "aaa.ldap.ua.firstName" is "givenName".
              String mappedField = (String)userAttributes.getKey(resultGroupOrUserAttributeId);
              if (mappedField != null) {
                // Attribute.get returns only the first value, so multi-valued user attributes keep
                // just that value.
                Serializable value = (Serializable)resultGroupOrUserAttribute.get();
                log.trace("Attribute {} matches known field {}, value:{}", new Object[]{resultGroupOrUserAttributeId, mappedField, value});
                ldapUser.setField(mappedField, value);
              } else {
                log.trace("Ignoring attribute {}", resultGroupOrUserAttributeId);
              }
            }
          }
        }

        if (log.isTraceEnabled()) {
          log.trace("Constructed LDAP user: {}", ldapUser.toString());
        }
        break;
      }
    } catch (Exception e) {
      if (log.isDebugEnabled()) {
        String message = "Continuation error.";
        logException(e, message);
      }
    }

    return ldapUser;
  }

  private static boolean isAttributeAGroup(String attributeId, String[] configuredLDAPSecurityGroupDefinitionsToMatchAgainst) {
    boolean isAsGroup = false;

    for (String configuredGroupDefinition : configuredLDAPSecurityGroupDefinitionsToMatchAgainst) {
      if (configuredGroupDefinition.equals(attributeId)) {
        isAsGroup = true;
        break;
      }
    }

    return isAsGroup;
  }

  /**
   * Builds one LdapGroup per distinct value of the attribute. Values pass through a HashSet, so
   * duplicates collapse and their order is not kept. Every value must be a String or the cast
   * throws.
   */
  private static List<LdapGroup> createLdapGroups(Attribute attributeWithGroupsAsValue, String configuredX500DirectoryAttributeTypeToMatchAgainst) throws NamingException {
    Collection resultMemberships = getAllGroupMemberships(attributeWithGroupsAsValue);
    List<LdapGroup> membershipsThatMatch = new ArrayList(resultMemberships.size());

    for (Object membership : resultMemberships) {
      String groupFQDN = (String)membership;
      String simpleName = getGroupSimpleName(groupFQDN, configuredX500DirectoryAttributeTypeToMatchAgainst);
      LdapGroup ldapGroup = new LdapGroup(simpleName, groupFQDN);
      log.trace("Constructed LDAP Group, simpleName:{}, groupName:{}", simpleName, groupFQDN);
      membershipsThatMatch.add(ldapGroup);
    }

    return membershipsThatMatch;
  }

  /**
   * Maps each short user-field ID listed in "aaa.ldap.userAttributes" to its directory attribute
   * name from "aaa.ldap.ua.<id>", then adds the role attribute list under its own setting key.
   * DualHashBidiMap keeps values unique: putting a value that is already present removes the
   * earlier key, so two fields mapped to one attribute leave only the last.
   */
  private static BidiMap getUserAttributesToSearchFor(Map<String, String> ldapSettings) {
    DualHashBidiMap map = new DualHashBidiMap();
    String[] selectedLDAPUserAttributeParameterIds = getSelectedLDAPUserParameterIdsFromCSVInputField(ldapSettings);

    for (String ldapUserAttributeParameterDefinitionId : selectedLDAPUserAttributeParameterIds) {
      String fqdnLdapUserAttributeParameterDefinitionId = getLDAPUserAttributeSystemParameterDefinitionFQDN(ldapUserAttributeParameterDefinitionId);
      String userAttributeParameterValue = ldapSettings.get(fqdnLdapUserAttributeParameterDefinitionId);
      map.put(ldapUserAttributeParameterDefinitionId, userAttributeParameterValue);
    }

    String X500SecurityGroupsAndCustomAttributes = getX500SecurityGroupsAndCustomAttributes(ldapSettings);
    map.put("aaa.ldap.roleAttributeId", X500SecurityGroupsAndCustomAttributes);
    return map;
  }

  private static String getX500SecurityGroupsAndCustomAttributes(Map<String, String> ldapSettings) {
    return ldapSettings.get("aaa.ldap.roleAttributeId");
  }

  private static String getLDAPUserAttributeSystemParameterDefinitionFQDN(String ldapUserAttributeParameterDefinitionId) {
    return "aaa.ldap.ua." + ldapUserAttributeParameterDefinitionId;
  }

  private static String[] getSelectedLDAPUserParameterIdsFromCSVInputField(Map<String, String> settings) {
    String userAttributes = settings.get("aaa.ldap.userAttributes");
    return splitAndTrimCSV(userAttributes);
  }

  /**
   * Splits on commas and trims each piece, keeping empty pieces as "" ("a, ,b" gives
   * ["a","","b"]). String.split drops trailing empty pieces, so "a,b," gives ["a","b"]. The input
   * must be non-null.
   */
  private static String[] splitAndTrimCSV(String stringToSplit) {
    List<String> splitAndTrimmed = new ArrayList();
    String[] splits = stringToSplit.split(",");

    for (String split : splits) {
      String trimmed = StringUtils.trimToEmpty(split);
      splitAndTrimmed.add(trimmed);
    }

    return splitAndTrimmed.toArray(new String[0]);
  }

  /**
   * Null-tolerant close that logs a NamingException instead of throwing, so it can be called from
   * finally blocks without masking the original exception.
   */
  public static final void closeContext(LdapContext context) {
    try {
      if (context != null) {
        context.close();
      }
    } catch (NamingException e) {
      log.error("Exception while closing LDAP context. ", e);
    }

  }

  /**
   * Collects every value of a multi-valued attribute into a set, so duplicate values appear once.
   * The value enumeration is closed even when reading a value fails.
   */
  public static Collection<String> getAllGroupMemberships(Attribute attr) throws NamingException {
    Set<String> groupMemberships = new HashSet();
    NamingEnumeration attributeValues = null;

    try {
      attributeValues = attr.getAll();

      while(attributeValues.hasMore()) {
        String groupMembership = (String)attributeValues.next();
        groupMemberships.add(groupMembership);
      }
    } finally {
      closeEnumeration(attributeValues);
    }

    return groupMemberships;
  }

  public static void closeEnumeration(NamingEnumeration ne) {
    try {
      if (ne != null) {
        ne.close();
      }
    } catch (NamingException e) {
      log.error("Exception while closing NamingEnumeration: ", e);
    }

  }

  /**
   * Users who are neither LDAP nor pre-authenticated get the input list itself back unfiltered.
   * Otherwise a new list keeps, in their original order, only the branches for which the current
   * user has permission on the module.
   */
  public static List<Integer> getFilteredBranches(String module, List<Integer> allBranches) {
    if (!SecurityUtil.isLdapUser() && !SecurityUtil.isPreAuthUser()) {
      return allBranches;
    } else {
      List<Integer> filteredBranches = new ArrayList();

      for (Integer branchId : allBranches) {
        if (SecurityUtil.hasPermission(module, branchId)) {
          filteredBranches.add(branchId);
        }
      }

      return filteredBranches;
    }
  }

  /**
   * Copies identity and display fields from the directory user and attaches the given branch,
   * role, module and permission sets as passed.
   */
  public static Account transformToAccount(LdapUser user, Set<Integer> branchIds, Set<String> roles, Set<String> modules, Set<String> permissions) {
    Account account = new Account();
    account.setId(user.getId());
    account.setUserName(user.getUserName());
    account.setFirstName(user.getFirstName());
    account.setLastName(user.getLastName());
    account.setLocale(user.getLocale());
    account.setDirection(user.getDirection());
    account.setBranchIds(branchIds);
    account.setRoles(roles);
    account.setModules(modules);
    account.setPermissions(permissions);
    return account;
  }

  private static void logException(Exception e, String message) {
    logException(e, message, false);
  }

  /**
   * The debug flag only lowers the headline of a NamingException from warn to debug. The stack
   * trace is always written at debug level after the type-specific message.
   */
  private static void logException(Exception e, String message, boolean debug) {
    if (e instanceof NamingException) {
      logNamingException((NamingException)e, message, debug);
    } else {
      log.debug(message + ", error=" + e.getMessage());
    }

    log.debug(message, e);
  }

  /**
   * Maps each NamingException subtype to a descriptive debug message; detail is built only when
   * debug logging is on. The order of the instanceof checks matters: LinkLoopException and
   * MalformedLinkException are subclasses of LinkException and are told apart inside its branch.
   * The authentication subtypes are likewise resolved inside the NamingSecurityException branch.
   */
  static void logNamingException(NamingException exception, String message, boolean debug) {
    if (debug) {
      log.debug("LDAP error: " + message);
    } else {
      log.warn("LDAP error: " + message);
    }

    if (exception != null && log.isDebugEnabled()) {
      String genericExceptionInformation = getGenericExceptionInformation(exception);
      String errorMessage;
      if (exception instanceof CannotProceedException) {
        CannotProceedException cpe = (CannotProceedException)exception;
        String altName = getStringFromName(cpe.getAltName());
        String remainingNewName = getStringFromName(cpe.getRemainingNewName());
        errorMessage = "Unable to proceed navigating the LDAP tree, altName={}, remainingNewName={}, generic information={}";
        log.debug(errorMessage, new Object[]{altName, remainingNewName, genericExceptionInformation});
      } else if (exception instanceof CommunicationException) {
        errorMessage = "Communication error when attempting to communicate with the LDAP server, error information={}";
        log.debug(errorMessage, genericExceptionInformation);
      } else if (exception instanceof ConfigurationException) {
        errorMessage = "Configuration towards LDAP server is incorrect, error information={}";
        log.debug(errorMessage, genericExceptionInformation);
      } else if (exception instanceof ContextNotEmptyException) {
        errorMessage = "Attempted to destroy a context that was not empty, error information={}";
        log.debug(errorMessage, genericExceptionInformation);
      } else if (exception instanceof InsufficientResourcesException) {
        errorMessage = "Insufficient resources to perform LDAP operation, error information={}";
        log.debug(errorMessage, genericExceptionInformation);
      } else if (exception instanceof InterruptedNamingException) {
        errorMessage = "LDAP search was interrupted, error information={}";
        log.debug(errorMessage, genericExceptionInformation);
      } else if (exception instanceof InvalidNameException) {
        errorMessage = "LDAP search encountered an invalid name, error information={}";
        log.debug(errorMessage, genericExceptionInformation);
      } else if (exception instanceof InvalidSearchControlsException) {
        errorMessage = "Search controls for LDAP search is invalid, error information={}";
        log.debug(errorMessage, genericExceptionInformation);
      } else if (exception instanceof InvalidSearchFilterException) {
        errorMessage = "Search filter for LDAP search is invalid, error information={}";
        log.debug(errorMessage, genericExceptionInformation);
      } else if (exception instanceof LimitExceededException) {
        errorMessage = "A limit was exceeded when performing ldap search, error information={}";
        log.debug(errorMessage, genericExceptionInformation);
      } else if (exception instanceof LinkException) {
        LinkException le = (LinkException)exception;
        errorMessage = "A problem was encountered when resolving a link, resolved name={}, remaining name={}, link error explanation={}, error information={}";
        if (!(exception instanceof LinkLoopException)) {
          if (exception instanceof MalformedLinkException) {
            errorMessage = "A malformed link was encountered when performing an LDAP search, resolved name={}, remaining name={}, link error explanation={}, error information={}";
          }
        } else {
          errorMessage = "A loop, or limit on max number of links, was encountered when resolving links during LDAP search, resolved name={}, remaining name={}, link error explanation={}, error information={}";
        }

        String resolvedName = getStringFromName(le.getLinkResolvedName());
        String remainingName = getStringFromName(le.getLinkRemainingName());
        String linkExplanation = le.getLinkExplanation();
        log.debug(errorMessage, new Object[]{resolvedName, remainingName, linkExplanation, genericExceptionInformation});
      } else if (exception instanceof NameAlreadyBoundException) {
        errorMessage = "A problem with a name that was already bound was encountered during LDAP search, error information={}";
        log.debug(errorMessage, genericExceptionInformation);
      } else if (exception instanceof NameNotFoundException) {
        errorMessage = "An object with the specified name was not found, error information={}";
        log.debug(errorMessage, genericExceptionInformation);
      } else if (exception instanceof NamingSecurityException) {
        errorMessage = "A security exception was encountered when performing an LDAP search, error information={}";
        // Fully qualified because the imported AuthenticationException is the project's own class,
        // not the JNDI one.
        if (exception instanceof javax.naming.AuthenticationException) {
          errorMessage = "Unable to authenticate towards the LDAP server, error information={}";
        } else if (exception instanceof AuthenticationNotSupportedException) {
          errorMessage = "The attempted authentication mechanism was not supported by the LDAP server, error information={}";
        } else if (exception instanceof NoPermissionException) {
          errorMessage = "Insufficient permissions when reading data from LDAP server, error information={}";
        }

        log.debug(errorMessage, genericExceptionInformation);
      } else if (exception instanceof NoInitialContextException) {
        errorMessage = "Unable to create an initial context implementation for communicating towards LDAP, error information={}";
        log.debug(errorMessage, genericExceptionInformation);
      } else if (exception instanceof NoSuchAttributeException) {
        errorMessage = "The requested attribute does not exist in LDAP, error information={}";
        log.debug(errorMessage, genericExceptionInformation);
      } else if (exception instanceof NotContextException) {
        errorMessage = "Unable to continue context resolution since the resolved object is not of the proper type, error information={}";
        log.debug(errorMessage, genericExceptionInformation);
      } else if (exception instanceof OperationNotSupportedException) {
        errorMessage = "The attempted operation is not supported, error information={}";
        log.debug(errorMessage, genericExceptionInformation);
      } else if (exception instanceof PartialResultException) {
        errorMessage = "A partial result was retrieved from LDAP, not all data is present, error information={}";
        log.debug(errorMessage, genericExceptionInformation);
      } else if (exception instanceof ReferralException) {
        ReferralException re = (ReferralException)exception;
        Object referralInfo = re.getReferralInfo();
        errorMessage = "Unable to follow LDAP referral, referral information={}, error information={}";
        log.debug(errorMessage, referralInfo, genericExceptionInformation);
      } else if (exception instanceof ServiceUnavailableException) {
        errorMessage = "LDAP service is unavailable, error information={}";
        log.debug(errorMessage, genericExceptionInformation);
      } else {
        log.debug("An unidentified LDAP error occurred. Error: {}", exception.getMessage());
      }
    } else {
      log.debug("An LDAP error occurred. Exception is null.");
    }

  }

  /**
   * Produces a single-line summary such as
   * "{resolvedName=[...],remainingName=[null],resolvedObject=[null],explanation=[...],exception
   * class=javax.naming.CommunicationException}", writing "null" for absent parts.
   */
  private static String getGenericExceptionInformation(NamingException exception) {
    StringBuilder builder = new StringBuilder(100);
    Name resolvedName = exception.getResolvedName();
    Object resolvedObject = exception.getResolvedObj();
    Name remainingName = exception.getRemainingName();
    String explanation = exception.getExplanation();
    builder.append("{resolvedName=[");
    builder.append(getStringFromName(resolvedName));
    builder.append("],remainingName=[");
    builder.append(getStringFromName(remainingName));
    builder.append("],resolvedObject=[");
    if (resolvedObject != null) {
      builder.append(resolvedObject.toString());
    } else {
      builder.append("null");
    }

    builder.append("],explanation=[");
    if (explanation != null) {
      builder.append(explanation);
    } else {
      builder.append("null");
    }

    builder.append("],exception class=");
    builder.append(exception.getClass().getCanonicalName());
    builder.append("}");
    return builder.toString();
  }

  /**
   * Returns null for a null or empty name. An LdapName is rendered with its own toString; other
   * names have their components joined with commas, with no comma added before an empty component,
   * so components "a", "", "b" give "a,b".
   */
  private static String getStringFromName(Name resolvedName) {
    if (resolvedName != null && !resolvedName.isEmpty()) {
      if (resolvedName instanceof LdapName) {
        return resolvedName.toString();
      }

      Enumeration<String> portions = resolvedName.getAll();
      if (portions == null || !portions.hasMoreElements()) {
        return null;
      }

      StringBuilder builder = new StringBuilder(100);

      while(portions.hasMoreElements()) {
        String portion = portions.nextElement();
        if (portion != null && !portion.isEmpty() && builder.length() > 0) {
          builder.append(",");
        }

        builder.append(portion);
      }

      return builder.toString();
    }

    return null;
  }

  /**
   * Renders the controls for trace logs, e.g. "{searchScope=2,timeLimit=10000,attributes=uid}".
   */
  private static String searchControlsToString(SearchControls searchControls) {
    StringBuilder builder = new StringBuilder();
    builder.append("{searchScope=");
    builder.append(searchControls.getSearchScope());
    builder.append(",timeLimit=");
    builder.append(searchControls.getTimeLimit());
    builder.append(",attributes=");
    String[] attributes = searchControls.getReturningAttributes();
    builder.append(arrayToString(attributes));
    builder.append("}");
    return builder.toString();
  }

  /**
   * Joins with commas and no spaces; a null or empty array gives "".
   */
  private static String arrayToString(String[] attributes) {
    StringBuilder builder = new StringBuilder();
    if (attributes != null && attributes.length != 0) {
      boolean first = true;

      for (String attribute : attributes) {
        if (!first) {
          builder.append(",");
        }

        builder.append(attribute);
        first = false;
      }
    }

    return builder.toString();
  }

  /**
   * Works on a copy so the trace log omits the bind password while the live environment keeps it
   * for the connection attempt.
   */
  private static Hashtable<String, String> filterContextConfiguration(Hashtable<String, String> env) {
    Hashtable<String, String> newEnv = new Hashtable();
    newEnv.putAll(env);
    newEnv.remove("java.naming.security.credentials");
    return newEnv;
  }
}
