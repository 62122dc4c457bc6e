package com.raltarel.qp.core.aaa.constants;

/**
 * A set of constants used by the AAA.
 * The constants include configuration property keys, session parameter
 * names and related values.
 * 
 * The constant names refer to: <modulename>_<static constant type name_<name>
 */
public interface AAAConstants {
	   
    /**
     * Every LDAP key below begins with this prefix, so a new LDAP key must start with it too.
     */
    String AAA_LDAP_PREFIX="aaa.ldap.";
	String AAA_LDAP_BASE_CONTEXT="aaa.ldap.baseContext";
	/**
	 * Ldap user filter
	 */
	String AAA_LDAP_BASE_FILTER="aaa.ldap.baseFilter";
	String AAA_LDAP_BIND_CREDENTIAL="aaa.ldap.bindCredential";
	/** 
	 * ldap bind user
	 */
	String AAA_LDAP_BIND_DN="aaa.ldap.bindDn";
	String AAA_LDAP_ENABLED="aaa.ldap.enabled";
	String AAA_LDAP_RECURSION="aaa.ldap.recursion";
	String AAA_LDAP_ROLE_ATTRIBUTE_ID="aaa.ldap.roleAttributeId";
	String AAA_LDAP_ROLE_ATTRIBUTE_ID_NAME="aaa.ldap.roleAttributeIdName";
	String AAA_LDAP_ROLE_ATTRIBUTE_IS_DN="aaa.ldap.roleAttributeIsDn";
	String AAA_LDAP_ROLE_CONTEXT_DN="aaa.ldap.roleContextDn";
	String AAA_LDAP_ROLE_FILTER="aaa.ldap.roleFilter";
	String AAA_LDAP_ROLE_SEARCH_FILTER="aaa.ldap.roleSearchFilter";
	String AAA_LDAP_SEARCH_SCOPE="aaa.ldap.searchScope";
	String AAA_LDAP_SEARCH_TIME_LIMIT="aaa.ldap.searchTimeLimit";
	/**
	 * The ldap security protocol.
	 */
	String AAA_LDAP_SECURITY_PROTOCOL="aaa.ldap.securityProtocol";
    /**
     * The last segment of the ua keys matches the names LdapUser.setField routes to User
     * properties (accountName, firstName, lastName, locale, rtl). loginCode has no such case, so
     * it ends up in the generic fields map.
     */
    String AAA_LDAP_UA_ACCOUNT_NAME="aaa.ldap.ua.accountName";
    String AAA_LDAP_UA_LASTNAME="aaa.ldap.ua.lastName";
    String AAA_LDAP_UA_FIRSTNAME="aaa.ldap.ua.firstName";
    String AAA_LDAP_UA_LOCALE="aaa.ldap.ua.locale";
    String AAA_LDAP_UA_LOGIN_CODE="aaa.ldap.ua.loginCode";
    String AAA_LDAP_UA_RTL="aaa.ldap.ua.rtl";
    String AAA_LDAP_URLS="aaa.ldap.urls";
    /**
     * Additional user attributes included in the ldap request. 
     */
    String AAA_LDAP_USER_ATTRIBUTES="aaa.ldap.userAttributes";
    String AAA_LDAP_SECURITY_AUTHENTICATION="aaa.ldap.securityAuthentication";
    String AAA_LDAP_REFERRAL="aaa.ldap.referral";
    String AAA_LDAP_VALIDATION_ENABLED="aaa.ldap.validation.enabled";
    /**
	 * Indicates whether pre-authentication is enabled 
	 */
	String AAA_PRE_AUTH_ENABLED="aaa.preauth.enabled";
	/**
	 * The name of the header field containing the username
	 */
	String AAA_PRE_AUTH_USERNAME_HEADER="aaa.preauth.header.username";
	
	/**
	 * The name of the header field containing a list of group IDs from the client 
	 * separated by comma.
	 */
	String AAA_PRE_AUTH_GROUP_MAPPING_IDS_HEADER="aaa.preauth.header.group_mapping_ids";
	
	/**
	 * The name of the header field containing a list of branch IDs from the client 
	 * separated by comma.
	 */
	String AAA_PRE_AUTH_BRANCH_MAPPING_IDS_HEADER="aaa.preauth.header.branch_mapping_ids";
	/**
	 * The name of the header field containing the first name of the user
	 */
	String AAA_PRE_AUTH_FIRST_NAME_HEADER="aaa.preauth.header.first_name";
	/**
	 * The name of the header field containing the last name of the user
	 */
	String AAA_PRE_AUTH_LAST_NAME_HEADER="aaa.preauth.header.last_name";
    /**
	 * Whether or not to allow SSO
	 */
    String AAA_SSO_ENABLED="aaa.sso.enabled";
    
    /**
	 * Sets spnego.allow.basic
	 */
    String AAA_SSO_SPNEGO_ALLOW_BASIC="aaa.sso.spnego.allow.basic";
    /**
	 * Specifies spnego.allow.delegation
	 */
    String AAA_SSO_SPNEGO_ALLOW_DELEGATION="aaa.sso.spnego.allow.delegation";
    /**
	 * Indicates spnego.allow.localhost
	 */
    String AAA_SSO_SPNEGO_ALLOW_LOCALHOST="aaa.sso.spnego.allow.localhost";
    /**
	 * Indicates spnego.allow.unsecure.basic
	 */
    String AAA_SSO_SPNEGO_ALLOW_UNSECURE_BASIC="aaa.sso.spnego.allow.unsecure.basic";
    /**
	 * Indicates spnego.logger.level
	 */
    String AAA_SSO_SPNEGO_LOGGER_LEVEL="aaa.sso.spnego.logger.level";
    /**
	 * Indicates spnego.login.client.module
	 */
    String AAA_SSO_SPNEGO_LOGIN_CLIENT_MODULE="aaa.sso.spnego.login.client.module";
    /**
	 * Indicates spnego.login.server.module
	 */
    String AAA_SSO_SPNEGO_LOGIN_SERVER_MODULE="aaa.sso.spnego.login.server.module";
    /**
	 * Indicates spnego.preauth.password
	 */
    String AAA_SSO_SPNEGO_PREAUTH_PASSWORD="aaa.sso.spnego.preauth.password";
    
    String AAA_SSO_SPNEGO_PREAUTH_USERNAME="aaa.sso.spnego.preauth.username";
    /**
	 * Indicates spnego.prompt.ntlm
	 */
    String AAA_SSO_SPNEGO_PROMPT_NTLM="aaa.sso.spnego.prompt.ntlm";
    
    
    String AAA_USER_LOGIN_CODE_MAX="aaa.user.loginCodeMax";
    String AAA_USER_LOGIN_CODE_MIN="aaa.user.loginCodeMin";
    /**
	 * Indicates maxLoginRetries
	 */
    String AAA_USER_MAX_LOGIN_RETRIES="aaa.user.maxLoginRetries";
    String AAA_USER_PASSWORD_VALIDATION_PATTERN="aaa.user.passwordValidationPattern";
    String AAA_USER_USERNAME_VALIDATION_PATTERN="aaa.user.usernameValidationPattern";
    
	String AUDIT_ENABLED = "audit.upload.enabled";
    /**
     * Differs from the -1 that LdapUser.getId returns for a user without a user name.
     */
    int ANONYMOUS_USER_ID = 0;
    String ANONYMOUS_USER = "anonymous";
    /**
     * These are lower-case session parameter names. They are not the upper-case direction values
     * RTL_IDENTIFIER and LTR_IDENTIFIER, so a case-sensitive comparison between the two sets never
     * matches.
     */
    String SESSION_PRM_RTL = "rtl";
    String SESSION_PRM_LTR = "ltr";
    String SESSION_PRM_FIRST_NAME = "fn";
    String SESSION_PRM_LAST_NAME = "ln";
    String SESSION_PRM_LOCALE = "lc";
    String SESSION_PRM_UNIT_ID = "uid";
    String SESSION_PRM_APPLICATION = "app";
    String SESSION_PRM_USER_ID = "userid";
    
    /**
     * These are the values LdapUser stores through setDirection.
     */
    String RTL_IDENTIFIER = "RTL";
    String LTR_IDENTIFIER = "LTR";
    
    Integer DEFAULT_SESSION_EXPIRE_HTTP_TIMEOUT = 30;
    String AGENT_HTTP_PORT = "agent.http.port";
    String AAA_SESSION_EXPIRE_HTTP_PORT = "aaa.session-expire.http.port";
    String AAA_SESSION_EXPIRE_HTTP_TIMEOUT = "aaa.session-expire.http.timeout";
    
    String IS_LDAP_PRINCIPAL="IS_LDAP_PRINCIPAL";
    /**
     * The same literal is repeated in CrossSiteRequestForgeryFilter.SSO_COOKIE_KEY, so the two
     * must be changed together.
     */
    String SSO_COOKIE_KEY = "SSOcookie";
    String SESSION_IS_BEING_REPLACED_AT_LOGIN="QPSessionIsBeingReplacedAtLogin";
    /**
     * These are indexes into a split X.500 type=value pair. For "cn=Admins", index 0 holds "cn"
     * and index 1 holds "Admins".
     */
    int X500_TYPE_POSITION = 0;
    int X500_VALUE_POSITION = 1;
}
