/*
 * Exposes authentication and authorization lookups over Hessian. authenticate hands the
 * credentials to the Shiro security manager. It then builds an Account from the LDAP directory
 * when the LDAP realm supplied a principal, and from the database user manager otherwise. LDAP
 * accounts are built on every call: a context is opened, the user is loaded, and its directory
 * groups are turned into modules, permissions and branch ids through group mappings. The LDAP
 * configuration (the "aaa.ldap" parameter group) and the group mappings are cached in fields and
 * reloaded when older than updateInterval or still null; useLDAP reads its enabled flag from that
 * cached configuration.
 */
package com.raltarel.qp.api.connectors.rest;

import com.caucho.hessian.server.HessianServlet;
import com.raltarel.qp.cfm.api.BranchManager;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.aaa.LdapGroupManager;
import com.raltarel.qp.core.aaa.UserManager;
import com.raltarel.qp.core.aaa.dto.Account;
import com.raltarel.qp.core.aaa.dto.LdapGroupMapping;
import com.raltarel.qp.core.aaa.dto.LdapUser;
import com.raltarel.qp.core.aaa.util.LdapConfigurationUtil;
import com.raltarel.qp.core.aaa.util.LdapUtil;
import com.raltarel.qp.core.api.SystemManager;
import com.raltarel.qp.core.domain.aaa.SystemParameter;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.exception.QRuntimeException;
import com.raltarel.qp.usermgmt.api.UserManagerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AccountException;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.ExcessiveAttemptsException;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AAAServiceBean extends HessianServlet implements AAAService {

	private static final long serialVersionUID = 1L;
	private final Logger log = LoggerFactory.getLogger(getClass().getName());
	@EJB
	UserManager userManager;
	@EJB
	BranchManager branchManager;
	@EJB
	CentralSystemManager systemManager;
	
    @EJB
    private LdapGroupManager ldapGroupManager;

	/**
	 * Keyed by LDAP group name; each list holds every mapping for that group, so one directory
	 * group can grant several entries.
	 */
	private Map<String, List<LdapGroupMapping>> ldapGroupMappings;
	private Map<String, String> ldapConfiguration;
    /**
     * Both timestamps start at construction, so the first load of each cache is triggered by its
     * field being null, not by elapsed time.
     */
    private long lastLdapConfigurationUpdate = System.currentTimeMillis();
    private long lastLdapGroupMappingsUpdate = System.currentTimeMillis();
    /**
     * 3 * 60 * 1000 = 180000 ms, shared by both caches.
     */
    private long updateInterval = 3 * 60 * 1000; // 3 mins update interval

	@Override
	public Account authenticate(String username, String password) throws QException {
		try {
			if (username == null || password == null) {
				throw new QException("AAAService", QExceptionCode.E1101, new String[] { "Invalid input parameters (username/password)" });
			}

			// Shiro signals every failed login by throwing; a lookup failure inside
			// getAuthorizationInfo surfaces as AccountException, which is also an
			// AuthenticationException and is rewrapped below.
			org.apache.shiro.authc.AuthenticationInfo auth = SecurityUtils.getSecurityManager().authenticate(
					new UsernamePasswordToken(username, password));

			return getAuthorizationInfo(auth);
		}
		catch (UnknownAccountException uae) {
			throw new QException("AAAService", QExceptionCode.E1101, new String[] { uae.getMessage() });
		}
		catch (IncorrectCredentialsException ice) {
			throw new QException("AAAService", QExceptionCode.E1101, new String[] { ice.getMessage() });
		}
		catch (LockedAccountException lae) {
			throw new QException("AAAService", QExceptionCode.E1101, new String[] { lae.getMessage() });
		}
		catch (ExcessiveAttemptsException eae) {
			throw new QException("AAAService", QExceptionCode.E1101, new String[] { eae.getMessage() });
		}
		catch (AuthenticationException ae) {
			throw new QException("AAAService", QExceptionCode.E1101, new String[] { ae.getMessage() });
		}
	}

	private Account getAuthorizationInfo(org.apache.shiro.authc.AuthenticationInfo auth) throws UnknownAccountException {
		String userName = getUserName(auth.getPrincipals().getPrimaryPrincipal());

		// The data source follows the realm that accepted the login, unlike hasModule and
		// hasBranch, which follow the configured useLDAP flag.
		if (isLdapUser(auth)) {
			return getLdapAuthorizationInfo(userName);
		}
		else {
			return getDbAuthorizationInfo(userName);
		}
	}

	/**
	 * Returns null for any other principal type, and that null is then passed on as the user name
	 * to look up.
	 */
	private String getUserName(Object principal) {
		if (principal instanceof PrincipalCollection) {
			return ((PrincipalCollection) principal).oneByType(String.class);
		}
		if (principal instanceof String) {
			return (String) principal;
		}
		return null;
	}

	/**
	 * Converts the checked QException into Shiro's unchecked AccountException so that the query
	 * methods need no throws clause.
	 */
	private Account getDbAuthorizationInfo(String username) {
		try {
			return userManager.getAccount(username);
		}
		catch (QException e) {
			throw new AccountException(e.getMessage());
		}
	}

	private Account getLdapAuthorizationInfo(String username) {
		LdapContext context = null;
		try {
			context = getLdapContext();
			Map<String, String> ldapConfiguration = getLdapConfiguration();

			// An empty attribute array is passed; the groups read afterwards come from the
			// returned LdapUser.
			LdapUser ldapUser = LdapUtil.getUser(username, context, ldapConfiguration, new String[0]);
			if (ldapUser == null) {
				throw new UnknownAccountException("No such user defined in LDAP");
			}

			Map<String, List<LdapGroupMapping>> ldapGroupMappings = getLdapGroupMappings();
			Set<Integer> branchIds = new HashSet<>();
			// roles reaches transformToAccount as an empty set; performLdapGroupMappings fills
			// only modules, permissions and branchIds.
			Set<String> roles = new HashSet<>();
			Set<String> modules = new HashSet<>();
	        Set<String> permissions = new HashSet<>();

	        LdapConfigurationUtil.performLdapGroupMappings(ldapUser.getLdapGroups(), ldapGroupMappings, modules, permissions, branchIds);

			Account account = UserManagerUtil.transformToAccount(ldapUser, branchIds, roles, modules, permissions);

			return account;
		}
		catch (QException e) {
			throw new AccountException(e.getMessage());
		}
		finally {
			if (context != null) {
				try {
					context.close();
				}
				catch (NamingException e) {
					log.warn("Could not close LDAP context [{}]", e.getMessage());
				}
			}
		}
	}

	private boolean isLdapUser(org.apache.shiro.authc.AuthenticationInfo auth) {
		// True when at least one principal came from the realm named by getLdapRealmName,
		// "ldapRealm" by default.
		Collection principals = auth.getPrincipals().fromRealm(getLdapRealmName());
		return principals.size() > 0;
	}

	@Override
	public boolean hasModule(String username, String module) {
		// An unknown user is not caught here: the AccountException propagates to the caller
		// instead of returning false.
		if (useLDAP()) {
			Account a = getLdapAuthorizationInfo(username);

			if (a.getModules().contains(module)) {
				return true;
			}
		}
		else {
			Account a = getDbAuthorizationInfo(username);

			if (a.getModules().contains(module)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean hasPermission(String username, String permission) {
		throw new QRuntimeException("Method not implemented.");
	}

	@Override
	public boolean hasBranch(String username, Integer branchId) {
		// If the LDAP account lacks the branch, control falls through to the database account too.
		// For example, LDAP branches {1,2} and branchId 3 lead to a database lookup. An unknown
		// LDAP user throws instead.
		if (useLDAP()) {
			Account a = getLdapAuthorizationInfo(username);

			if (a.getBranchIds().contains(branchId)) {
				return true;
			}
		}

		Account a = getDbAuthorizationInfo(username);

		if (a.getBranchIds().contains(branchId)) {
			return true;
		}

		return false;
	}

	@Override
	public Set<Integer> getBranches(String username) {
		if (useLDAP()) {
			// Only UnknownAccountException falls back to branchManager; other AccountExceptions,
			// such as a failed LDAP connection, propagate.
			try {
				Account a = getLdapAuthorizationInfo(username);
				return a.getBranchIds();
			}
			catch (UnknownAccountException e) {
				// fall through
			}
		}

		return this.branchManager.getBranches(username);
	}

	@Override
	public String getLocale(String username) {
		String locale = "en";
		try {
			// useLDAP() tells the user manager which store holds the user; any QException leaves
			// the "en" default.
			locale = userManager.getUserLocale(username, useLDAP());
		}
		catch (QException qe) {
			// ignore .. leave it to default "en" locale
		}

		return locale;
	}

	@Override
	public String[] getUsers() {
		List<String> userNames = userManager.getUserNames();
		String[] array = new String[userNames.size()];
		int i = 0;
		for (String userName : userNames) {
			array[i++] = userName;
		}
		return array;
	}

	/**
	 * Open LDAP context. (transform checked naming exception into QException)
	 * 
	 * @return context
	 */
	public LdapContext getLdapContext() throws QException {
		try {
			// Opening the context reads the cached configuration, so a reload may happen here
			// first.
			return LdapUtil.openDefaultContext(getLdapConfiguration());
		}
		catch (NamingException e) {
			throw new QException("AAAService", QExceptionCode.E1101, new String[] { e.getMessage() });
		}
	}

	/**
	 * Get ldap configuration
	 * 
	 * @return ldap configuration
	 */
	public Map<String, String> getLdapConfiguration() {

		long now = System.currentTimeMillis();

		// With the default interval, a call 200000 ms after the last load reloads and one after
		// 100000 ms does not. The timestamp is set before fetching, so if reading fails the empty
		// map from getConfiguration stays cached until the next interval.
		if (((now - lastLdapConfigurationUpdate) > updateInterval) || (this.ldapConfiguration == null)) {

			lastLdapConfigurationUpdate = now;
			this.ldapConfiguration = getConfiguration(systemManager);
		}

		return this.ldapConfiguration;
	}
	/**
	 * Get ldap group mappings
	 * 
	 * @return ldap group mappings
	 */
	private Map<String, List<LdapGroupMapping>> getLdapGroupMappings() throws QException {

		long now = System.currentTimeMillis();

		// The timestamp is updated before loading; if ldapGroupManager throws, the old map (or
		// null, which forces a retry on the next call) stays in place.
		if (((now - lastLdapGroupMappingsUpdate) > updateInterval) || (this.ldapGroupMappings == null)) {
		
			lastLdapGroupMappingsUpdate = now;
			HashMap<String, List<LdapGroupMapping>> tempMap = new HashMap();
	
			// Create mappings for faster lookup
			for (LdapGroupMapping mapping : ldapGroupManager.getLdapGroupMappings()) {	
				// Groups the flat list by group name: mappings for "admins", "admins", "users"
				// give two keys, with "admins" holding a list of two.
				List<LdapGroupMapping> existing = tempMap.get(mapping.getLdapGroup());
		
				if (existing == null) {
					existing = new ArrayList<>(3);
				}
		
				existing.add(mapping);
				// Needed to store newly created lists; for an existing list it stores the same
				// reference again.
				tempMap.put(mapping.getLdapGroup(), existing);
			}
	
			// The finished map replaces the field in one assignment, so readers never see it
			// partly built.
			this.ldapGroupMappings =  tempMap;
		}
				
		return this.ldapGroupMappings;
	}
	/**
	 * Use ldap?
	 * 
	 * @return true/false
	 */
	protected boolean useLDAP() {
		Boolean enabled = false;

		try {
			// parseBoolean yields false for null and for anything but "true" in any case, so a
			// missing key or an empty configuration selects database mode.
			enabled = Boolean.parseBoolean(getLdapConfiguration().get("aaa.ldap.enabled"));
		}
		catch (Exception e) {
			log.error("Configuration error. Could not parse required application parameter [{}]", "aaa.ldap.enabled");
		}

		return enabled;
	}
	/**
	 * Get configuration from systemmanager
	 * 
	 * @param systemManager systemManager
	 * @return configuration
	 */
	private Map<String, String> getConfiguration( SystemManager systemManager ) {

		// With no system manager, or on a read error, an empty map is returned and then cached
		// like a real configuration.
		if (systemManager != null) {
			try {
				List<SystemParameter> parameters = systemManager.getApplicationParametersByGroup("aaa.ldap");
				Map<String, String> config = new HashMap<>(parameters.size());

				for (SystemParameter parameter : parameters) {
					// Keys are the parameter ids, for example "aaa.ldap.enabled"; if an id
					// repeats, the later value wins.
					config.put(parameter.getId(), parameter.getValue());
				}

				return config;
			}
			catch (QException e) {
				log.error("Could not read LDAP configuration [{}]", e.getMessage());
			}
		}

		return Collections.<String, String> emptyMap();
	}

	protected void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	protected void setBranchManager(BranchManager branchManager) {
		this.branchManager = branchManager;
	}
	
	/**
	 * Set update interval for the cached LDAP configuration and group mappings
	 * 
	 * @param updateInterval interval in milliseconds
	 */
	protected void setUpdateInterval(long updateInterval) {
		// Applies to both caches; with 0, any call at least 1 ms after the last load reloads.
		this.updateInterval = updateInterval;
	}

	protected void setLdapConfiguration(Map<String, String> ldapConfiguration) {
		// A non-null map set here skips the null-triggered load, so it is used until the interval
		// since construction or the last reload has passed.
		this.ldapConfiguration = ldapConfiguration;
	}

	protected void setLdapGroupMappings(Map<String, List<LdapGroupMapping>> ldapGroupMappings) {
		this.ldapGroupMappings = ldapGroupMappings;
	}
	/**
	 * Must match the name under which the LDAP realm is registered with Shiro, or isLdapUser never
	 * returns true.
	 */
	private String ldapRealmName = "ldapRealm";

	protected String getLdapRealmName() {
		return ldapRealmName;
	}
	
	protected void setLdapRealmName(String ldapRealmName) {
		this.ldapRealmName = ldapRealmName;
	}	
}
