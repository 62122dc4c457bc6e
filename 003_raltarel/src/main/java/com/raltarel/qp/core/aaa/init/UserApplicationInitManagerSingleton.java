/*
 * Seeds the user-administration application with its starting data when the container starts this
 * singleton bean. The post-construct hook passes DefaultApplication.USER_ADMIN to the inherited
 * initApplication, and createInitData, the overridden hook, runs four steps in a fixed order:
 * system parameter definitions with their default values, languages, user data fields, and finally
 * the super admin user. The user step comes after the languages because it looks up the default
 * language by locale code, and that language is stored by createLanguages. Every write goes
 * through the injected DAOs or CentralSystemManager, and password hashing uses a lazily created
 * Shiro PasswordService.
 */
package com.raltarel.qp.core.aaa.init;

import com.raltarel.qp.api.util.UserUtil;
import com.raltarel.qp.constants.QPConstants;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.aaa.exception.AAAException;
import com.raltarel.qp.core.aaa.util.SecurityUtil;
import com.raltarel.qp.core.api.SystemManager;
import com.raltarel.qp.core.domain.aaa.Application;
import com.raltarel.qp.core.domain.aaa.ApplicationModuleDao;
import com.raltarel.qp.core.domain.aaa.CentralLanguage;
import com.raltarel.qp.core.domain.aaa.DefaultApplication;
import com.raltarel.qp.core.domain.aaa.DefaultUserDataField;
import com.raltarel.qp.core.domain.aaa.Language;
import com.raltarel.qp.core.domain.aaa.LanguageJpa;
import com.raltarel.qp.core.domain.aaa.PermissionDao;
import com.raltarel.qp.core.domain.aaa.RoleCacheManagerBean;
import com.raltarel.qp.core.domain.aaa.RoleJpa;
import com.raltarel.qp.core.domain.aaa.SystemUserJpa;
import com.raltarel.qp.core.domain.aaa.UserDao;
import com.raltarel.qp.core.domain.aaa.UserData;
import com.raltarel.qp.core.domain.aaa.UserDataJpa;
import com.raltarel.qp.core.domain.lang.LanguageDao;
import com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa;
import com.raltarel.qp.core.domain.param.SystemParameterDefinitionJpa.ValueType;
import com.raltarel.qp.core.domain.param.SystemParameterJpa;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.ApplicationInitManager;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.ejb.Startup;

import org.apache.shiro.authc.credential.DefaultPasswordService;
import org.apache.shiro.authc.credential.PasswordService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Startup makes the container build the single instance at deployment, so init runs without any
 * client call.
 */
@Singleton
@Startup
public class UserApplicationInitManagerSingleton extends ApplicationInitManager {

	private static final Logger log = LoggerFactory.getLogger(UserApplicationInitManagerSingleton.class);

	/**
	 * CentralSystemManager is both the manager handed to the base class and the store for every
	 * parameter definition and value.
	 */
	@EJB CentralSystemManager centralSystemManager;
	@EJB UserDao userDao;
	@EJB RoleCacheManagerBean roleCacheManagerBean;
	@EJB ApplicationModuleDao applicationModuleDao;
	@EJB PermissionDao permissionDao;
	@EJB LanguageDao languageDao;

	/**
	 * Null until getPasswordService first runs, then reused for later hashes.
	 */
	private PasswordService passwordService;

	/**
	 * Only a QException is caught and logged, so deployment goes on even if seeding stops partway;
	 * runtime exceptions are not caught here.
	 */
	@PostConstruct
	public void init() {
		try {
			super.initApplication(DefaultApplication.USER_ADMIN);
		} catch (QException e) {
			log.error("Init failed", QException.getQPStackTrace(e));
		}
	}

	/**
	 * The order matters: createSuperAdminUser resolves the language that createLanguages has just
	 * written.
	 */
	@Override
	public void createInitData(Application application) throws QException {
		createSystemParametersAndDefinitions();
		createLanguages();
		createUserDataFields();
		createSuperAdminUser();
	}

	/**
	 * Gives the base class the injected central manager.
	 */
	@Override
	protected SystemManager getSystemManager() {
		return centralSystemManager;
	}

	private void createUserDataFields() throws QException {
		createUserDataField(DefaultUserDataField.EMAIL);
		createUserDataField(DefaultUserDataField.PHONE);
	}

	/**
	 * The SystemUserJpa built here only carries values; createUser copies them into a fresh entity
	 * with a fixed id from UserUtil.SUPERADMIN_ID.
	 */
	private void createSuperAdminUser() throws QException {
		log.info("Creating default installation user");
		SystemUserJpa superAdmin = new SystemUserJpa();
		superAdmin.setId(UserUtil.SUPERADMIN_ID);
		superAdmin.setUsername("superadmin");
		// This is the plain value; createUser stores only the PasswordService hash of it. It comes
		// from the system property central.superadmin.password; without it a random one is made.
		String initialPassword = System.getProperty("central.superadmin.password");
		if (initialPassword == null || initialPassword.isEmpty()) {
			// 130 random bits written in base 32 give at most 26 digits (130 / 5); leading zero
			// digits are dropped, so the value can be shorter.
			initialPassword = new BigInteger(130, new SecureRandom()).toString(32);
			// The generated value can only be read back from this log line, since only its hash is
			// stored.
			log.info("Initial password for user [superadmin]: {}", initialPassword);
		}
		superAdmin.setPassword(initialPassword);
		superAdmin.setFirstName("Super");
		superAdmin.setLastName("Administrator");
		superAdmin.setPrivilegeLevel(1);
		superAdmin.setLanguage(CentralLanguage.DEFAULT_LANGUAGE);
		createUser(superAdmin);
	}


	private void createLanguages() throws QException {
		createLanguage(CentralLanguage.DEFAULT_LANGUAGE);
		createLanguage(CentralLanguage.ENGLISH);
	}


	/**
	 * Copies key, validation pattern and view index from the UserData constant into a new entity
	 * and stores it.
	 */
	private void createUserDataField(UserData userData) throws QException {
		log.info("Creating user data field [{}]", userData.getParameterKey());
		UserDataJpa userDataJpa = new UserDataJpa();
		userDataJpa.setParameterKey(userData.getParameterKey());
		userDataJpa.setValidationPattern(userData.getValidationPattern());
		userDataJpa.setViewIndex(userData.getViewIndex());
		userDao.createUserDataField(userDataJpa);
	}

	/**
	 * Builds a new entity rather than storing the passed one, always sets status ACTIVE, and swaps
	 * the plain password for its hash.
	 */
	private void createUser(SystemUserJpa user) throws QException {
		SystemUserJpa userJpa = new SystemUserJpa();
		userJpa.setId(user.getId());
		userJpa.setUsername(user.getUsername());
		userJpa.setFirstName(user.getFirstName());
		userJpa.setLastName(user.getLastName());
		userJpa.setStatus(UserUtil.UserStatus.ACTIVE);
		// Only this PasswordService hash reaches the stored entity; the plain value stays on the
		// carrier object.
		String encryptedPassword = getPasswordService().encryptPassword(user.getPassword());
		userJpa.setPassword(encryptedPassword);
		userJpa.setRoles(getRolesFromCache(userJpa));
		userJpa.setPrivilegeLevel(user.getPrivilegeLevel());
		// Fetches the Language again by locale code so the user refers to the row returned by
		// LanguageDao rather than the constant.
		Language language = languageDao.getByLocaleCode(user.getLanguage().getLocaleCode());
		userJpa.setLanguage(language);
		userDao.updateUser(userJpa);
	}


	/**
	 * Resolves each role by id through the role cache; ids the cache returns null for are dropped,
	 * and a null role set yields an empty set, never null. Roles {1, 7} with only 1 cached give a
	 * set holding role 1.
	 */
	private Set<RoleJpa> getRolesFromCache(SystemUserJpa user) throws QException {
		Set<RoleJpa> userRoles = new HashSet<RoleJpa>();
		if (user.getRoles() != null) {
			for (RoleJpa role : user.getRoles()) {
				RoleJpa roleJpa = roleCacheManagerBean.getRole(role.getId());
				if (roleJpa != null) {
					userRoles.add(roleJpa);
				}
			}
		}
		return userRoles;
	}

	/**
	 * Copies id, locale code, description and right-to-left flag from the constant and writes it
	 * with languageDao.update.
	 */
	private void createLanguage(Language language) throws QException {
		LanguageJpa languageJpa = new LanguageJpa();
		languageJpa.setId(language.getId());
		languageJpa.setLocaleCode(language.getLocaleCode());
		languageJpa.setDescription(language.getDescription());
		languageJpa.setRtl(language.isRtl());
		log.info("Creating " + languageJpa.getDescription());
		languageDao.update(languageJpa);
		log.info("Done");
	}


	/**
	 * Creates the DefaultPasswordService on first call and reuses it afterwards.
	 */
	private PasswordService getPasswordService() {
		if (passwordService == null) {
			passwordService = new DefaultPasswordService();
		}
		return passwordService;
	}

	private void createSystemParametersAndDefinitions() throws QException {
		// key is the view index handed to each definition; the aaa block takes 2 through 6. The
		// last two arguments are central and isVisible, both true here except maxLoginRetries,
		// which is central but hidden.
		int key = 2;
		// aaa
		createDefinitionAndParam("aaa.user.maxLoginRetries", true,
				ValueType.INTEGER, key++, "3", "", null, true, false);
		createDefinitionAndParam("aaa.user.loginCodeMin", true,
				ValueType.INTEGER, key++, "1000", "", null, true, true);
		createDefinitionAndParam("aaa.user.loginCodeMax", true,
				ValueType.INTEGER, key++, "9999", "", null, true, true);
		createDefinitionAndParam("aaa.user.usernameValidationPattern", true,
				ValueType.STRING, key++, "^[a-z]+[a-z,0-9]*$", "", null, true, true);
		createDefinitionAndParam("aaa.user.passwordValidationPattern", true,
				ValueType.STRING, key++, "^.*(?=.{8,})(?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).*$", "", null, true, true);


		// --- LDAP ----
		key = 300;
		// The LDAP block starts at 300 and is not central; after enabled (300) and urls (301), the
		// skip below leaves 302 empty so bindDn gets 303.
		createDefinitionAndParam("aaa.ldap.enabled", true,
				ValueType.BOOLEAN, key++, "false", "^(true|false)$", null, false, true);
		createDefinitionAndParam("aaa.ldap.urls", true,
				ValueType.STRING, key++, "ldap://localhost:389", "", null, false, true);
		key++; // index not used
		createDefinitionAndParam("aaa.ldap.bindDn", true,
				ValueType.STRING, key++, "addEntryUser@domainName.se", "", null, false, true);
		String bindUserCredential = "";

		// If SecurityUtil.encrypt throws AAAException, seeding continues and bindCredential is
		// stored with an empty default.
		try {
			bindUserCredential = SecurityUtil.encrypt("<bind user secret password>");
		} catch (AAAException e1) {
			// fall back to an empty credential
		}
		createDefinitionAndParam("aaa.ldap.bindCredential", true,
				ValueType.PASSWORD, key++, bindUserCredential, "", null, false, true);
		createDefinitionAndParam("aaa.ldap.baseContext", true,
				ValueType.STRING, key++, "CN=Users,DC=your_domain,DC=com", "", null, false, true);
		createDefinitionAndParam("aaa.ldap.baseFilter", true,
				ValueType.STRING, key++, "(&(objectClass=user)(sAMAccountName={0}))", "", null, false, true);
		key++; // index not used
		// The skip above leaves 307 unused, so searchTimeLimit gets 308; the next skip leaves 309,
		// giving roleAttributeId 310.
		createDefinitionAndParam("aaa.ldap.searchTimeLimit", true,
				ValueType.INTEGER, key++, "10000", "^\\d+$", null, false, true);
		key++; // index not used
		createDefinitionAndParam("aaa.ldap.roleAttributeId", true,
				ValueType.STRING, key++, "memberOf", "", null, false, true);
		// userAttributes uses 315 without incrementing, since the next setting resets key to 320.
		key = 315;
		createDefinitionAndParam("aaa.ldap.userAttributes", true,
				ValueType.STRING, key, "accountName,firstName,lastName,locale,rtl,loginCode", "", null, false, true);
		key = 320;
		// Security protocol and authentication take 320 and 321, searchScope 330,
		// roleAttributeIsDn 340 and recursion 345; these and the role search settings at 350 to
		// 353 are created hidden.
		createDefinitionAndParam("aaa.ldap.securityProtocol", true,
				ValueType.OPTION, key++, "null", "^(null|none|ssl)$", null, false, false);
		createDefinitionAndParam("aaa.ldap.securityAuthentication", true,
				ValueType.OPTION, key++, "simple", "^(simple|none|strong)$", null, false, false);
		key = 330;
		createDefinitionAndParam("aaa.ldap.searchScope", true, ValueType.OPTION, key++,
				"SUBTREE_SCOPE", "^(SUBTREE_SCOPE|OBJECT|ONELEVEL)$", null, false, false);
		key = 340;
		createDefinitionAndParam("aaa.ldap.roleAttributeIsDn", true,
				ValueType.BOOLEAN, key++, "true", "^(true|false)$", null, false, false);
		key = 345;
		// The pattern accepts exactly -1 or any non-negative whole number.
		createDefinitionAndParam("aaa.ldap.recursion", true,
				ValueType.STRING, key++, "-1", "^(-1|\\d+)$", null, false, false);

		key = 350;
		createDefinitionAndParam("aaa.ldap.roleContextDn", true,
				ValueType.STRING, key++, "CN=Users,DC=your_domain,DC=com", "", null, false, false);
		createDefinitionAndParam("aaa.ldap.roleSearchFilter", true,
				ValueType.STRING, key++, "(&(objectClass=group)(cn={0}*))", "", null, false, false);
		createDefinitionAndParam("aaa.ldap.roleFilter", true,
				ValueType.STRING, key++, "(member={1})", "", null, false, false);
		createDefinitionAndParam("aaa.ldap.roleAttributeIdName", true,
				ValueType.STRING, key++, "CN", "", null, false, false);


		//User attributes
		key = 401;
		// The user attribute settings take view indexes 401 through 406.
		createDefinitionAndParam("aaa.ldap.ua.accountName", true,
				ValueType.STRING, key++, "sAMAccountName", "", null, false, true);
		createDefinitionAndParam("aaa.ldap.ua.firstName", true,
				ValueType.STRING, key++, "givenName", "", null, false, true);
		createDefinitionAndParam("aaa.ldap.ua.lastName", true,
				ValueType.STRING, key++, "sn", "", null, false, true);
		createDefinitionAndParam("aaa.ldap.ua.locale", true,
				ValueType.STRING, key++, "msExchUserCulture", "", null, false, true);
		createDefinitionAndParam("aaa.ldap.ua.rtl", true,
				ValueType.STRING, key++, "rtl", "", null, false, true);
		createDefinitionAndParam("aaa.ldap.ua.loginCode", true,
				ValueType.STRING, key++, "loginCode", "", null, false, true);

		// --- SPNEGO ----
		key = 206;
		// The SPNEGO settings sit at 206 onward, between the aaa block and LDAP even though they
		// are written last: 206 to 210 here, then two skips leave 211 and 212 empty.
		createDefinitionAndParam("aaa.sso.enabled", true,
				ValueType.BOOLEAN, key++, "false", "^(true|false)$", null, false, true);
		createDefinitionAndParam("aaa.sso.spnego.allow.basic", true,
				ValueType.BOOLEAN, key++, "false", "^(true|false)$", null, false, true);
		createDefinitionAndParam("aaa.sso.spnego.allow.localhost", true,
				ValueType.BOOLEAN, key++, "true", "^(true|false)$", null, false, true);
		createDefinitionAndParam("aaa.sso.spnego.allow.unsecure.basic", true,
				ValueType.BOOLEAN, key++, "false", "^(true|false)$", null, false, true);
		createDefinitionAndParam("aaa.sso.spnego.login.client.module", true,
				ValueType.STRING, key++, "spnego-client", "", null, false, true);

		key++; // index not used
		key++; // index not used
		// preauth.username gets 213, so this block ends with logger.level at 218.
		createDefinitionAndParam("aaa.sso.spnego.preauth.username", true,
				ValueType.STRING, key++, "preauthuser", "", null, false, true);
		createDefinitionAndParam("aaa.sso.spnego.preauth.password", true,
				ValueType.PASSWORD, key++, "somethingsecret", "", null, false, true);
		createDefinitionAndParam("aaa.sso.spnego.login.server.module", true,
				ValueType.STRING, key++, "spnego-server", "", null, false, true);
		createDefinitionAndParam("aaa.sso.spnego.prompt.ntlm", true,
				ValueType.BOOLEAN, key++, "false", "^(true|false)$", null, false, true);
		createDefinitionAndParam("aaa.sso.spnego.allow.delegation", true,
				ValueType.BOOLEAN, key++, "true", "^(true|false)$", null, false, true);
		createDefinitionAndParam("aaa.sso.spnego.logger.level", true,
				ValueType.STRING, key++, "1", "", null, false, true);
	}

	/**
	 * Stores a definition and then one parameter holding its default value; the parameter always
	 * gets QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID.
	 */
	private void createDefinitionAndParam(String key, boolean override, ValueType type, int viewIndex,
			String defaultValue, String validation, String extra, boolean central, boolean isVisible)
					throws QException {
		SystemParameterDefinitionJpa paramDef = new SystemParameterDefinitionJpa(key, override, type, viewIndex,
				defaultValue, validation, extra, central);
		paramDef.setVisible(isVisible);
		// The parameter is built on the definition returned by createSystemParameterDefinitionJpa,
		// not on the local object built above.
		paramDef = centralSystemManager.createSystemParameterDefinitionJpa(paramDef);
		SystemParameterJpa param = new SystemParameterJpa(QPConstants.QAGENT_DEFAULT_SYSTEM_PARAMETER_ID, defaultValue,
				paramDef);
		centralSystemManager.createSystemParameterJpa(param);
	}

}
