package com.raltarel.qp.core.util;

/**
 * Shared code for Admin to other user application (NC, WEB).
 *
 */
public class UserApplicationConstants {

    /**
     * Application group: LDAP.
     */
    public static final String APPLICATION_AAA_GROUP_LDAP = "aaa.ldap";

    /**
     * Application group: LDAP user Attribute Mapping.
     */
    public static final String APPLICATION_AAA_GROUP_LDAP_USER_ATTRIBUTE = "aaa.ldap.ua";

    /**
     * Application group: SSO.
     */
    public static final String APPLICATION_AAA_GROUP_SSO = "aaa.sso";

    /**
     * First Name field in LDAP user account.
     */
    public static final String USER_ATTR_FIRST_NAME = "firstName";

    /**
     * Last Name field in LDAP user account.
     */
    public static final String USER_ATTR_LAST_NAME = "lastName";

    /**
     * Account Name field in LDAP user account.
     */
    public static final String USER_ATTR_ACCOUNT_NAME = "accountName";

    /**
     * Locale attribute to read stored in LDAP.
     */
    public static final String USER_ATTR_LOCALE = "locale";

    /**
     * Text direction (rtl or ltr).
     */
    public static final String USER_ATTR_RTL = "rtl";

    /**
     * Personal number read from LDAP account.
     */
    public static final String USER_ATTR_LOGIN_CODE = "loginCode";

    /**
     * Service configuration property to specify location of SSO krb5.conf.
     */
    public static final String APP_PARAM_AAA_SSO_KRB5_CONF = "aaa.sso.spnego.krb5.conf";

    /**
     * Service configuration property to specify location of SSO login.conf.
     */
    public static final String APP_PARAM_AAA_SSO_LOGIN_CONF = "aaa.sso.spnego.login.conf";

    /**
     * Event sent to other application tier to notify that LDAP groups has be updated.
     */
    public static final String EVT_LDAP_GROUP_UPDATE = "LDAP_GROUP_UPDATE";
}
