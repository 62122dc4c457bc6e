/*
 * Talks to an LDAP directory through JNDI, reading every setting from a string map keyed by
 * "aaa.ldap." names. openContext builds the JNDI environment and binds; openDefaultContext binds
 * as the configured service account. authenticate uses that bind to find the user's entry name
 * with findUserDN, then binds a second time as the user. getUser searches for a user and copies
 * attributes into an LdapUser, translating LDAP attribute names back to system names through the
 * static attributeNameMap, which getDefaultUserAttributes fills earlier in the same call. Group
 * entries become LdapGroup objects whose short names come from parseGroupName.
 */
package com.raltarel.qp.core.util;

import com.raltarel.qp.core.aaa.LdapGroup;
import com.raltarel.qp.core.aaa.LdapUser;
import com.raltarel.qp.core.domain.aaa.SystemParameter;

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
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.shiro.realm.ldap.LdapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class intended to provide methods for handling LDAP connection and user handling. <br>
 * Uses the Apache Shiro LDAP utilities for closing contexts and enumerations and reading attribute values.
 * All LDAP settings are passed in a "settings" map.
 */
public class LdapUtil {

    private static final Logger log = LoggerFactory.getLogger(LdapUtil.class);

    private static final String DEFAULT_CONTEXT_FACTORY_CLASSNAME = "com.sun.jndi.ldap.LdapCtxFactory";

    
    // Map used for converting LDAP user attribute names to system attribute names.
    // Properties for configuring custom LDAP AAA have a fixed name,
    // but the LDAP user attribute to map to a system attribute has a dynamic name.
    // Example: Property ID=aaa.ldap.ua.displayName -> Property value="sAMAccountName".
    // The attributeNameMap maps the LDAP attribute name back to the system attribute name.
    private static Map<String, String> attributeNameMap = new ConcurrentHashMap<String, String>();
    
    /**
     * Open a new LDAP context using the specified settings and default principal and credentials. <br>
     * Either open a LDAPContext or NamingException is thrown.
     * 
     * @param settings
     * @return
     * @throws NamingException
     */
    public static final LdapContext openDefaultContext(Map<String, String> settings) throws NamingException {

        // The bind credential is stored encrypted in the settings and decrypted only for this
        // bind. openContext leaves either value out of the environment when it is null or empty.
        String user = settings.get("aaa.ldap.bindDn");
        String pass = SecurityUtil.decrypt(settings.get("aaa.ldap.bindCredential"));

        return openContext(user, pass, settings);
    }

    /**
     * Convert a set of {@link SystemParameter} to a {@link HashMap}.
     * 
     * @param parameters
     * @return
     */
    public static final HashMap<String, String> convertToMap(Set<SystemParameter> parameters) {
        // Keyed by parameter id. If two parameters share an id, the one iterated later overwrites
        // the earlier, and which one that is depends on the set's iteration order.
        HashMap<String, String> settings = new HashMap<String, String>(parameters.size());
        for (SystemParameter parameter : parameters) {
            settings.put(parameter.getId(), parameter.getValue());
        }
        return settings;
    }

    /**
     * Authenticate a user towards the LDAP directory using the specific LDAP settings.
     * 
     * @param userName
     * @param credentials
     * @param settings
     * @return
     */
    public static final boolean authenticate(String userName, String credentials, Map settings) {
        // An empty password would result in an anonymous bind
        if (credentials == null || credentials.length() == 0) {
            return false;
        }

        LdapContext context = null;

        try {
            // The service-account context is used only to search for the user's entry; the finally
            // block closes it on every path.
            context = openDefaultContext(settings);

            // Get the corresponding user DN...
            String userDN = findUserDN(userName, context, settings);
            
            // Sanity check
            if (userDN == null) {
                return false;
            }
            
            // ...and replace the user name with the DN for LDAP authentication
            String baseCtxDn = (String)settings.get("aaa.ldap.baseContext");
            // SearchResult.getName is relative to the search base, so the base DN is appended to
            // form the full DN: "cn=jdoe,ou=People" plus "dc=example,dc=com" gives
            // "cn=jdoe,ou=People,dc=example,dc=com".
            userName = userDN + "," + baseCtxDn;

            // Binding as that DN with the given password is the actual credential check; a
            // rejected bind throws NamingException and returns false below. openContext never
            // returns null, so reaching the return means the bind succeeded.
            LdapContext userContext = openContext(userName, credentials, settings);
            closeContext(userContext);
            return userContext != null;

        }
        catch (NamingException e) {
            if (log.isDebugEnabled()) {
                log.debug("Could not authenticate user: {}", e.getMessage());
            }
            return false;
        }
        finally {
            closeContext(context);
        }
    }

    /**
     * Open a new LDAP context using the specified settings, principal and credentials
     * 
     * @param principal
     * @param credentials
     * @param settings
     * @return the context
     * @throws NamingException
     */
    public static final LdapContext openContext(String principal, String credentials, Map settings) throws NamingException {

        try {
            // Create the LDAP context properties instance
            Hashtable<String, String> env = new Hashtable<String, String>();

            // If no factory class is specified the default is used
            String factory = (String)settings.get(Context.INITIAL_CONTEXT_FACTORY);
            // The factory class is looked up under the JNDI key name itself,
            // Context.INITIAL_CONTEXT_FACTORY, rather than under an aaa.ldap setting.
            env.put(Context.INITIAL_CONTEXT_FACTORY, factory != null ? factory : DEFAULT_CONTEXT_FACTORY_CLASSNAME);

            // An empty principal or empty credentials are left out of the environment rather than
            // stored as empty strings.
            if (principal != null && principal.length() > 0) {
                env.put(Context.SECURITY_PRINCIPAL, principal);
            }
            
            if (credentials != null && credentials.length() > 0) {
                env.put(Context.SECURITY_CREDENTIALS, credentials);
            }

            String protocol = (String) settings.get("aaa.ldap.securityProtocol");
            // Hashtable refuses null values, so a missing protocol, URL or authentication setting
            // is stored as an empty string instead.
            env.put(Context.SECURITY_PROTOCOL, protocol == null ? "" : protocol);

            // Null value is not allowed for these parameters
            // Can be one or several urls
            String urls = (String) settings.get("aaa.ldap.urls");
            env.put(Context.PROVIDER_URL, urls == null ? "" : urls);

            String authentication = (String) settings.get("aaa.ldap.securityAuthentication");
            env.put(Context.SECURITY_AUTHENTICATION, authentication == null ? "" : authentication);

            String followReferrals = (String)settings.get("aaa.ldap.referral");
            // Referrals are followed only when the setting parses as true, ignoring case; a
            // missing value or any other value selects "ignore".
            env.put(Context.REFERRAL, followReferrals != null && Boolean.parseBoolean(followReferrals) ? "follow" : "ignore");

            // The context binds on construction with this environment, so bad credentials or an
            // unreachable server throw NamingException here, which reaches the caller unchanged.
            LdapContext context = new InitialLdapContext(env, null);
            return context;
        }
        catch (NamingException e) {
            throw e;
        }
    }

    /**
     * Find the LDAP group attached to the role base.
     */
    public static final List<LdapGroup> findLdapGroups(String roleFilter, LdapContext ldapContext, Map<String, String> settings) {

        // Called without attribute names, getSearchControls receives an empty array, so the server
        // returns no attributes; only each entry's names are used below.
        SearchControls searchControls = getSearchControls(settings);

        String roleCtxDn = settings.get("aaa.ldap.roleContextDn");
        String roleSearchFilter = settings.get("aaa.ldap.roleSearchFilter");
        Object[] filterArgs = new Object[] { roleFilter };

        try {
            List<LdapGroup> groups = new ArrayList<LdapGroup>();

            // The filter-arguments form of search substitutes roleFilter for {0} in the configured
            // filter, so the value goes in as filter data rather than being concatenated into the
            // filter text.
            NamingEnumeration<SearchResult> results = ldapContext.search(roleCtxDn, roleSearchFilter, filterArgs, searchControls);
            while (results.hasMore()) {

                SearchResult result = results.next();
                String name = result.getName();
                String fullName = result.getNameInNamespace();

                // The short name comes from the entry's relative name, while the DN stored on the
                // group is its full name in the namespace.
                String strippedName = parseGroupName(name, settings.get("aaa.ldap.roleAttributeIdName"));

                LdapGroup group = new LdapGroup();
                group.setName(strippedName);
                group.setDN(fullName);
                groups.add(group);
            }
            closeEnumeration(results);

            return groups;
        }
        catch (NamingException e) {
            // A failure during the search or the iteration discards any groups already collected
            // and returns an empty list.
            log.error(e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Filter the ldap group name that will only contain the particular sub directory value, according to configuration. For example given "cn=Operators,ou=Groups,dc=example,dc=com"
     * and "cn" as search attribute, the parsed name will be "Operators"<br>
     * 
     * @param name
     * @param groupAttributeId
     * @return
     */
    private static String parseGroupName(String name, String groupAttributeId) {
        
        // Matching is exact and case-sensitive on the attribute id, with no trimming, so "
        // ou=Groups" or "CN=Operators" do not match "ou" or "cn". Null is returned when no
        // component matches.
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
     * Get the search controls for LDAP queries.
     * @param settings the LDAP configuration map
     * @param attributes the attributes list if we use specified attributes otherwise null will bring all
     * @return SearchControls the SearchControls to return back to JNDI
     */
    public static final SearchControls getSearchControls(Map<String, String> settings, String... attributes) {
        
        // The defaults are a whole-subtree search and a 10000 millisecond time limit; an
        // unrecognized scope name keeps the subtree default.
        int searchTimeLimit = 10000;
        int searchScope = SearchControls.SUBTREE_SCOPE;

        // Get special LDAP settings and apply defaults

        String param = settings.get("aaa.ldap.searchScope");
        if (param != null) {
            if ("SUBTREE_SCOPE".equalsIgnoreCase(param)) {
                searchScope = SearchControls.SUBTREE_SCOPE;
            }
            else if ("OBJECT_SCOPE".equalsIgnoreCase(param)) {
                searchScope = SearchControls.OBJECT_SCOPE;

            }
            else if ("ONELEVEL_SCOPE".equalsIgnoreCase(param)) {
                searchScope = SearchControls.ONELEVEL_SCOPE;
            }
        }

        param = settings.get("aaa.ldap.searchTimeLimit");
        if (param != null) {
            // A non-numeric time limit setting throws NumberFormatException out of this method and
            // out of every public search method that calls it.
            searchTimeLimit = Integer.parseInt(param);
        }

        SearchControls controls = new SearchControls();
        // Null asks for all attributes. An empty array, which is what varargs passes when no names
        // are given, asks for none.
        controls.setReturningAttributes(attributes);
        controls.setSearchScope(searchScope);
        controls.setTimeLimit(searchTimeLimit);
        return controls;
    }

    /**
     * Find the DN for a user given a user name (often equivalent with display name in LDAP server)
     * @param username the username
     * @param context the context for LDAP connection
     * @param settings the settings configurations
     * @return the DN of the specified user
     */
    public static final String findUserDN(String username, LdapContext context, Map<String, String> settings) {
        // Only the account-name attribute is requested, since just the entry name of the match is
        // used.
        SearchControls searchCtls = getSearchControls(settings, settings.get("aaa.ldap.ua.accountName"));
        String baseCtxDn = settings.get("aaa.ldap.baseContext");

        String userSearchFilter = settings.get("aaa.ldap.baseFilter");

        Object[] filterArgs = new Object[] { username };

        NamingEnumeration<SearchResult> results = null;
        try {
            results = context.search(baseCtxDn, userSearchFilter, filterArgs, searchCtls);

            // No match gives null, and with several matches only the first is used. Search errors
            // also give null, so callers cannot tell a missing user from a failed search.
            if (!results.hasMore()) {
                return null;
            }

            SearchResult result = results.next();
            // The name is relative to baseContext; authenticate appends the base DN itself before
            // binding.
            String dn = result.getName();
            
            return dn;
        }
        catch (NamingException ne) {
            return null;
        }
    }
    

    
    /**
     * Find the LdapUser based on a username, LdapContext already connected and populate the ldapUser object
     * @param username the username; if several entries match, the last one found is used
     * @param context the direct connection to the ldap server
     * @param settings the settings configuration making up the AAA ldap configurations
     * @param filterAttributes a list of information we want to get from the specified user
     * @return LdapUser returned entity with filled information
     */
    public static final LdapUser getUser(String username, LdapContext context, Map<String, String> settings, String... filterAttributes) {
        
        // We typically want the default user attributes and the role attribute.
        // The attributes can be configured from user interface.
        // The AAA specific needs the role attribute id for the LDAP server.
        String[] searchAttributes = addDefaultAttributeIdToSearchAttributes(settings, filterAttributes);

        // searchAttributes holds the mapped default attributes, then filterAttributes, then the
        // role attribute. Building it also filled attributeNameMap, which the loop below reads to
        // name fields.
        SearchControls searchCtls = getSearchControls(settings, searchAttributes);

        String baseCtxDn = settings.get("aaa.ldap.baseContext");
        String userSearchFilter = settings.get("aaa.ldap.baseFilter");

        Object[] filterArgs = new Object[] { username };

        LdapUser ldapUser = null;
        NamingEnumeration<SearchResult> results = null;
        try {
            results = context.search(baseCtxDn, userSearchFilter, filterArgs, searchCtls);
            
            while (results.hasMore()) {

                SearchResult result = results.next();
                // A fresh LdapUser is created for each result, so with several matches the last
                // entry wins, and null is returned when nothing matches.
                ldapUser = new LdapUser();

                Attributes attributes = result.getAttributes();

                NamingEnumeration<? extends Attribute> attributesEnumeration = attributes.getAll();

                while (attributesEnumeration.hasMoreElements()) {

                    Attribute attribute = attributesEnumeration.nextElement();
                    String attributeId = attribute.getID();

                    // Role attribute value, add it as groups
                    if (settings.get("aaa.ldap.roleAttributeId").equals(attributeId)) {
                        // settings must contain aaa.ldap.roleAttributeId, because its value is the
                        // receiver of equals. All of the role attribute's values become the user's
                        // group list.
                        ldapUser.setLdapGroups(getLdapGroups(attribute, context, settings));
                    }
                    // The attributeNameMap is built in getDefaultUserAttributes(settings)
                    else {
                        // Attribute.get returns a single value, the first one for a multi-valued
                        // attribute. The field name is the system name registered for this LDAP
                        // id, or null if the returned id was never registered.
                        ldapUser.setField(attributeNameMap.get(attributeId), (Serializable)attribute.get());
                    }
                }
            }
        }
        catch (NamingException e) {
            // After a lookup failure the warning is logged and the partly filled user, or null, is
            // still returned.
            log.warn("LDAP configuration error : Could not map all user attributes [{}]", ldapUser);
        }
        finally {
            closeEnumeration(results);
        }

        return ldapUser;
    }

    @SuppressWarnings({"unchecked"})
    private static List<LdapGroup> getLdapGroups(Attribute attribute, LdapContext context, Map<String, String> settings) throws NamingException {

        // Each value is treated as a group DN string; the cast below throws ClassCastException for
        // any other value type.
        Collection groupDNs = getAllAttributeValues(attribute);
        List<LdapGroup> groups = new ArrayList<LdapGroup>(groupDNs.size());

        // Populate clear group names to allow easy use of group names instead of knowing their group DN
        for (Object group : groupDNs) {
        	
        	String groupName = (String)group;
        	
        	// For "cn=Operators,ou=Groups,dc=example,dc=com" with roleAttributeIdName "cn", the
        	// group is named "Operators" and keeps the full DN.
        	String simpleName = parseGroupName(groupName.toString(),settings.get("aaa.ldap.roleAttributeIdName"));
        	LdapGroup ldapGroup = new LdapGroup(simpleName, groupName);
            groups.add(ldapGroup);
        }
        
        return groups;
    }


    /**
     * Include the AAA LDAP role attribute ID in the search attributes used for getting user information.
     * 
     * @param settings
     * @param attributes
     * @return the add default attribute in the return retrieving attributes
     */
    private static final String[] addDefaultAttributeIdToSearchAttributes(Map<String, String> settings, String[] attributes) {
        
        // A null varargs array is treated the same as no extra attributes.
        if (attributes == null) {
            attributes = new String[] {};
        }
        
        String[] defaultUserAttributes = getDefaultUserAttributes(settings);
        
        // Default user attributes increased for group attribute
        String[] searchAttributes = Arrays.copyOf(defaultUserAttributes, attributes.length + defaultUserAttributes.length + 1);
        
        int i = defaultUserAttributes.length;
        for(String attribute : attributes) {
            searchAttributes[i++] = attribute;
        }
        
        // Finally the role attribute is added
        searchAttributes[i] = settings.get("aaa.ldap.roleAttributeId");
        
        return searchAttributes;
    }

    /**
     * Resolve the configured user attributes to their LDAP attribute names, using the "aaa.ldap.ua." settings,
     * and register each mapping in the attribute name map.
     * @param settings 
     * 
     * @return the LDAP attribute names
     */
    private static String[] getDefaultUserAttributes(Map<String, String> settings) {
        
        // aaa.ldap.userAttributes must be present. Names are split on commas without trimming, so
        // "displayName, mail" looks up the key "aaa.ldap.ua. mail".
        String[] userAttributes = settings.get("aaa.ldap.userAttributes").split(",");
        
        // Every listed name needs an "aaa.ldap.ua." setting: a missing one yields a null value,
        // which ConcurrentHashMap refuses as a key with NullPointerException.
        for(int i = 0; i < userAttributes.length ; i++) {
            String attribute = userAttributes[i];
            
            String key = "aaa.ldap.ua." + attribute;
            
            // Use the LDAP value in the search request
            String value = settings.get(key);
            // Each system name is replaced in place by its LDAP name: displayName with
            // aaa.ldap.ua.displayName=sAMAccountName becomes sAMAccountName. The reverse pair is
            // then registered in the shared map, which this class only ever adds to, so pairs from
            // earlier settings stay visible to later calls.
            userAttributes[i] = value;
            
            // Add this user attribute to the attribute map to allow later the retrieved LDAP user to be converted to a system value
            attributeNameMap.put(value, attribute);
        }
        
        return userAttributes;
    }

    public static final void closeContext(LdapContext context) {
        // Delegates to Shiro's LdapUtils. authenticate calls this from a finally block, where
        // context is still null if opening the service-account context failed.
        LdapUtils.closeContext(context);
    }

    /**
     * @return all values of the attribute
     * @throws NamingException
     */
    public static final Collection<String> getAllAttributeValues(Attribute attr) throws NamingException {
        // Collects every value of the attribute, unlike Attribute.get; getLdapGroups uses it to
        // read all group DNs.
        return LdapUtils.getAllAttributeValues(attr);
    }

    public static final void closeEnumeration(NamingEnumeration ne) {
        // findLdapGroups and getUser use this to release their search result enumerations.
        LdapUtils.closeEnumeration(ne);
    }
}
