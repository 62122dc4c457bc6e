/*
 * Wraps JNDI LDAP access for login and user lookup, driven by a settings map with keys like
 * aaa.ldap.urls. openDefaultContext binds as the configured service account through openContext,
 * which tries each configured URL in turn. authenticate finds the user with findUserDN and then
 * binds again as that user to check the password. getUser and findLdapGroups search under the
 * configured contexts, building SearchControls with getSearchControls and reducing group DNs to
 * short names with parseGroupName. getUser depends on the static attributeNameMap, which
 * getDefaultUserAttributes fills during each getUser call, to map LDAP attribute ids back to
 * LdapUser fields.
 */
package com.raltarel.qp.core.util;

import com.raltarel.qp.api.connectors.dto.Account;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.core.aaa.LdapGroup;
import com.raltarel.qp.core.aaa.LdapUser;
import com.raltarel.qp.core.domain.aaa.SystemParameter;
import com.raltarel.qp.exception.QException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.realm.ldap.LdapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapUtil {

    private static final Logger log = LoggerFactory.getLogger(LdapUtil.class);

    private static final String DEFAULT_CONTEXT_FACTORY_CLASSNAME = "com.sun.jndi.ldap.LdapCtxFactory";

    /**
     * Reverse lookup from LDAP attribute id to LdapUser field name, shared by all callers and
     * threads; entries are only ever added or overwritten, never removed.
     */
    private static Map<String, String> attributeNameMap = new ConcurrentHashMap<>();

    /**
     * Binds as the service account named by aaa.ldap.bindDn; the caller owns the returned context
     * and must close it.
     */
    public static final LdapContext openDefaultContext(final Map<String, String> settings) throws NamingException {
        final String user = settings.get("aaa.ldap.bindDn");
        String pass = null;
        try {
            // If decryption throws QException, the stored credential is used unchanged, so a
            // plain-text password in the settings still works.
            pass = SecurityUtil.decrypt(settings.get("aaa.ldap.bindCredential"));
        } catch (QException qe) {
            log.warn("Could not decrypt LDAP/AD bind user password.");
            pass = settings.get("aaa.ldap.bindCredential");
        }
        return openContext(user, pass, settings);
    }

    /**
     * A later parameter with the same id overwrites an earlier one, because HashMap.put replaces
     * the value.
     */
    public static final HashMap<String, String> convertToMap(final List<SystemParameter> parameters) {
        final HashMap<String, String> settings = new HashMap<String, String>(parameters.size());
        for (final SystemParameter parameter : parameters) {
            settings.put(parameter.getId(), parameter.getValue());
        }
        return settings;
    }

    /**
     * Returns the user's account-name value on success and throws AuthenticationException in every
     * other case, including an empty or null password, no matching user, or a failed bind.
     */
    public static final String authenticate(String userName, final String credentials, final Map settings)
                    throws AuthenticationException {
        LdapContext context = null;
        try {
            context = openDefaultContext(settings);
            final String[] userData = findUserDN(userName, context, settings);
            final String userDN = userData != null ? userData[0] : null;
            if (userDN != null && credentials != null && credentials.length() > 0) {
                final String baseCtxDn = (String) settings.get("aaa.ldap.baseContext");
                // findUserDN returns a name relative to the search base, so the base context is
                // appended to form the full bind DN; after this point the exception message
                // carries that full DN instead of the login name.
                userName = userDN + "," + baseCtxDn;
                final LdapContext userContext = openContext(userName, credentials, settings);
                // The context exists only to prove the bind succeeded, so it is closed at once,
                // before the result is checked.
                closeContext(userContext);
                if (userContext != null) {
                    return userData[1];
                }
            }
        } catch (final NamingException e) {
            if (log.isDebugEnabled()) {
                log.debug("Could not authenticate user", e.getMessage());
            }
        } finally {
            // Closes the service-account context whether the user bind succeeded, failed or threw.
            closeContext(context);
        }
        throw new AuthenticationException("Could not authenticate user " + userName);
    }

    /**
     * Builds a fresh JNDI environment on every call from the principal, the credentials and the
     * settings; an empty principal or password is left out of the environment rather than put in
     * as an empty string.
     */
    public static final LdapContext openContext(final String principal, final String credentials, final Map settings)
                    throws NamingException {
        final Hashtable<String, String> env = new Hashtable<String, String>();

        final String factory = (String) settings.get("java.naming.factory.initial");
        env.put(Context.INITIAL_CONTEXT_FACTORY, (factory != null) ? factory : DEFAULT_CONTEXT_FACTORY_CLASSNAME);

        if (principal != null && principal.length() > 0) {
            env.put(Context.SECURITY_PRINCIPAL, principal);
        }
        if (credentials != null && credentials.length() > 0) {
            env.put(Context.SECURITY_CREDENTIALS, credentials);
        }

        final String authentication = (String) settings.get("aaa.ldap.securityAuthentication");
        env.put(Context.SECURITY_AUTHENTICATION,
                        (authentication == null || authentication.length() == 0) ? "simple" : authentication);

        final String followReferrals = (String) settings.get("aaa.ldap.referral");
        // Referrals are followed only when aaa.ldap.referral parses as true, which
        // Boolean.parseBoolean accepts in any letter case; anything else, including a missing
        // value, gives "ignore".
        env.put(Context.REFERRAL,
                        (followReferrals != null && Boolean.parseBoolean(followReferrals)) ? "follow" : "ignore");

        final String urlsString = (String) settings.get("aaa.ldap.urls");
        String[] urls = urlsString.split("\\s+");
        LdapContext context = null;
        NamingException namingException = null;

        for (String url : urls) {
            try {
                env.put(Context.PROVIDER_URL, url);
                if (url.startsWith("ldaps://")) {
                    env.put(Context.SECURITY_PROTOCOL, "ssl");
                } else {
                    // The same env table is reused on each pass, so the SSL flag set for an
                    // earlier ldaps URL has to be removed for a plain ldap URL.
                    env.remove(Context.SECURITY_PROTOCOL);
                }
                context = new InitialLdapContext(env, null);
                if (context != null) {
                    break;
                }
            } catch (NamingException ne) {
                namingException = ne;
                if (log.isDebugEnabled()) {
                    log.debug("LDAP : Failed to open context : " + ne.getMessage(), ne);
                }
            }
        }
        // The context from the first URL that connects is returned; if none connects, the
        // exception from the last URL tried is rethrown.
        if (context == null && namingException != null) {
            throw namingException;
        }
        return context;
    }

    /**
     * Collects groups under aaa.ldap.roleContextDn that match roleSearchFilter with roleFilter as
     * its single argument; any NamingException is logged and gives an empty list.
     */
    public static final List<LdapGroup> findLdapGroups(final String roleFilter, final LdapContext ldapContext,
                    final Map<String, String> settings) {
        // No attribute ids are passed, so the returned attributes array is empty and JNDI returns
        // no attributes; only entry names are used below.
        final SearchControls searchControls = getSearchControls(settings);
        final String roleCtxDn = settings.get("aaa.ldap.roleContextDn");
        final String roleSearchFilter = settings.get("aaa.ldap.roleSearchFilter");

        final Object[] filterArgs = {roleFilter};
        try {
            List<LdapGroup> groups = new ArrayList<>();
            final NamingEnumeration<SearchResult> results =
                            ldapContext.search(roleCtxDn, roleSearchFilter, filterArgs, searchControls);
            while (results.hasMore()) {
                final SearchResult result = results.next();
                String name = result.getName();
                final String fullName = result.getNameInNamespace();

                // Short name example: a result named "cn=Admins,ou=Groups" with
                // roleAttributeIdName "cn" gives "Admins"; the DN below is the full name in the
                // namespace.
                String strippedName = parseGroupName(name, settings.get("aaa.ldap.roleAttributeIdName"));
                final LdapGroup group = new LdapGroup();
                group.setName(strippedName);
                group.setDN(fullName);
                groups.add(group);
            }
            closeEnumeration(results);
            return groups;
        } catch (final NamingException e) {
            log.error(e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Returns the value of the first comma-separated component whose key exactly matches
     * groupAttributeId, compared with case; if no component matches, it returns null.
     */
    private static String parseGroupName(String name, String groupAttributeId) {
        String[] parts = name.split(",");
        for (String part : parts) {
            String[] tuple = part.split("=");
            if (tuple[0].equals(groupAttributeId)) {
                return tuple[1];
            }
        }
        return null;
    }

    /**
     * Defaults are subtree scope and a 10000 ms time limit; an unrecognised scope value keeps
     * subtree, and a non-numeric time limit makes Integer.parseInt throw NumberFormatException.
     */
    public static final SearchControls getSearchControls(final Map<String, String> settings,
                    final String... attributes) {

        int searchTimeLimit = 10000;
        int searchScope = SearchControls.SUBTREE_SCOPE;
        String param = settings.get("aaa.ldap.searchScope");
        if (param != null) {
            if ("SUBTREE_SCOPE".equalsIgnoreCase(param)) {
                searchScope = SearchControls.SUBTREE_SCOPE;
            } else if ("OBJECT_SCOPE".equalsIgnoreCase(param)) {
                searchScope = SearchControls.OBJECT_SCOPE;
            } else if ("ONELEVEL_SCOPE".equalsIgnoreCase(param)) {
                searchScope = SearchControls.ONELEVEL_SCOPE;
            }
        }

        param = settings.get("aaa.ldap.searchTimeLimit");
        if (param != null) {
            searchTimeLimit = Integer.parseInt(param);
        }

        final SearchControls controls = new SearchControls();
        controls.setReturningAttributes(attributes);
        controls.setSearchScope(searchScope);
        controls.setTimeLimit(searchTimeLimit);
        return controls;
    }

    /**
     * Returns {name relative to the base context, account-name value} for the first match only, or
     * null when nothing matches, the match has no account name, or on NamingException.
     */
    public static final String[] findUserDN(final String username, final LdapContext context,
                    final Map<String, String> settings) {
        String accountNameAttributeId = settings.get("aaa.ldap.ua.accountName");
        // Only the account-name attribute is requested, since that is the single attribute read
        // from the match.
        final SearchControls searchCtls = getSearchControls(settings, accountNameAttributeId);
        final String baseCtxDn = settings.get("aaa.ldap.baseContext");
        final String userSearchFilter = settings.get("aaa.ldap.baseFilter");
        final Object[] filterArgs = {username};

        NamingEnumeration<SearchResult> results = null;
        try {
            results = context.search(baseCtxDn, userSearchFilter, filterArgs, searchCtls);
            if (!results.hasMore()) {
                return null;
            }
            final SearchResult result = results.next();
            String dn = result.getName();
            final Attribute accountName = result.getAttributes().get(accountNameAttributeId);
            if (accountName == null || accountName.get() == null) {
                return null;
            }
            String[] resultArray = {dn, accountName.get().toString()};
            return resultArray;
        } catch (final NamingException ne) {
            return null;
        } finally {
            closeEnumeration(results);
        }
    }

    public static final LdapUser getUser(final String username, final LdapContext context,
                    final Map<String, String> settings, final String... filterAttributes) {
        // The request list must include the mapped user attributes and the role attribute,
        // otherwise the directory would not return the values the loop below reads.
        String[] searchAttributes = addDefaultAttributeIdToSearchAttributes(settings, filterAttributes);
        final SearchControls searchCtls = getSearchControls(settings, searchAttributes);

        final String baseCtxDn = settings.get("aaa.ldap.baseContext");
        final String userSearchFilter = settings.get("aaa.ldap.baseFilter");
        final Object[] filterArgs = {username};

        LdapUser ldapUser = null;
        NamingEnumeration<SearchResult> results = null;
        try {
            results = context.search(baseCtxDn, userSearchFilter, filterArgs, searchCtls);

            // Each result builds a new LdapUser that replaces the one before, so with several
            // matches the last one is returned, and null is returned when nothing matches.
            while (results.hasMore()) {
                final SearchResult result = results.next();
                ldapUser = new LdapUser();
                Attributes attributes = result.getAttributes();
                NamingEnumeration<? extends Attribute> attributesEnumeration = attributes.getAll();
                while (attributesEnumeration.hasMoreElements()) {
                    Attribute attribute = attributesEnumeration.nextElement();
                    String attributeId = attribute.getID();
                    // The role attribute becomes an LdapGroup list; other attributes are set only
                    // if attributeNameMap maps them, and only their first value is stored.
                    if (settings.get("aaa.ldap.roleAttributeId").equals(attributeId)) {
                        ldapUser.setLdapGroups(getLdapGroups(attribute, context, settings));
                    } else {
                        String mappedField = attributeNameMap.get(attributeId);
                        if (mappedField != null) {
                            ldapUser.setField(mappedField, (Serializable) attribute.get());
                        }
                    }
                }
            }

        } catch (PartialResultException pre) {
            log.debug("PartialResultException : Follow referrals required", pre);
        } catch (NamingException e) {
            log.warn("LDAP configuration error : Could not map all user attributes [{}]", ldapUser);
        } catch (Exception e) {
            log.error("Failed to get user : " + username, e);
        } finally {
            closeEnumeration(results);
        }
        return ldapUser;
    }

    private static List<LdapGroup> getLdapGroups(Attribute attribute, LdapContext context,
                    final Map<String, String> settings) throws NamingException {
        // Each value is expected to be a group DN string, for example "cn=Admins,ou=Groups", which
        // becomes an LdapGroup with name "Admins" and that DN.
        Collection groupDNs = getAllAttributeValues(attribute);

        List<LdapGroup> groups = new ArrayList<>(groupDNs.size());

        for (Object group : groupDNs) {
            String groupName = (String) group;
            String simpleName = parseGroupName(groupName.toString(),
                            settings.get("aaa.ldap.roleAttributeIdName"));
            LdapGroup ldapGroup = new LdapGroup(simpleName, groupName);
            groups.add(ldapGroup);
        }
        return groups;
    }

    /**
     * Example: default ids [givenName, sn] plus attributes [mail] with role id memberOf give
     * [givenName, sn, mail, memberOf]; the extra slot from the +1 holds the role id.
     */
    private static final String[] addDefaultAttributeIdToSearchAttributes(final Map<String, String> settings,
                    String[] attributes) {
        if (attributes == null) {
            attributes = new String[0];
        }

        String[] defaultUserAttributes = getDefaultUserAttributes(settings);
        String[] searchAttributes = Arrays.copyOf(defaultUserAttributes, attributes.length + defaultUserAttributes.length + 1);
        
        //Filling in the rest of the collection with entries from attributes argument
        int i = defaultUserAttributes.length;
        for (String attribute : attributes) {
            searchAttributes[i++] = attribute;
        }
        
        //Adding the role attribute id in the last entry
        searchAttributes[i] = settings.get("aaa.ldap.roleAttributeId");
        return searchAttributes;
    }
    
    /**
     * Based on aaa.ldap.userAttributes as a CSV and on associated LDAP name in for ex. aaa.ldap.ua.firstName this function returns the LDAP names
     * into the search attribute array used for searching using the LDAPContext.
     * 
     * @param settings
     * @return
     */
    private static String[] getDefaultUserAttributes(Map<String, String> settings) {
        // Names are split on commas without trimming, so each one, spaces included, must have a
        // matching aaa.ldap.ua.<name> entry; a missing entry gives a null id, which
        // ConcurrentHashMap.put rejects with NullPointerException.
        String[] userAttributes = settings.get("aaa.ldap.userAttributes").split(",");
        for (int i = 0; i < userAttributes.length; i++) {
            String attribute = userAttributes[i];
            String key = "aaa.ldap.ua." + attribute;
            String value = settings.get(key);
            userAttributes[i] = value;
            // Filling the shared map here is what lets getUser translate the returned attribute
            // ids back into field names.
            attributeNameMap.put(value, attribute);
        }
        return userAttributes;
    }

    public static final void closeContext(final LdapContext context) {
        LdapUtils.closeContext(context);
    }

    public static final Collection<String> getAllAttributeValues(final Attribute attr) throws NamingException {
        return LdapUtils.getAllAttributeValues(attr);
    }

    public static final void closeEnumeration(final NamingEnumeration ne) {
        LdapUtils.closeEnumeration(ne);
    }

    /**
     * Non-LDAP users get the same list instance back; LDAP users get a new list holding only the
     * branches whose id they have permission for in the given module.
     */
    public static final List<TinyBranch> getFilteredBranches(final String module, final List<TinyBranch> allBranches) {
        if (SecurityUtil.isLdapUser()) {
            final List<TinyBranch> filteredBranches = new ArrayList<TinyBranch>();
            for (final TinyBranch branch : allBranches) {
                if (SecurityUtil.hasPermission(module, branch.getId())) {
                    filteredBranches.add(branch);
                }
            }
            return filteredBranches;
        } else {
            return allBranches;
        }
    }

    /**
     * The sets are assigned to the Account as passed, without copying, so later changes made
     * through the caller's references show up in the account.
     */
    public static final Account transformToAccount(LdapUser user, Set<Integer> branchIds, Set<String> roles,
                    Set<String> modules, Set<String> permissions) {

        final Account account = new Account();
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

}
