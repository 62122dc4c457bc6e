/*
 * Holds string keys for system parameters as public static final constants, grouped by comments
 * into areas such as security and users, agent runtime, appointments, CFM, faults, media,
 * statistics upload, mobile and content paths. There are no methods or state; each constant only
 * supplies key text, and reading the matching value happens in other code. Every field is a String
 * constant initialized with a literal, so the Java compiler inlines its text into classes that
 * reference it, and a changed key text reaches those classes only after they are recompiled.
 */
package com.raltarel.qp.constants;

/**
 * Has only static fields and the implicit public no-argument constructor, so an instance carries
 * no data and code refers to the constants through the class name.
 */
public class SystemParameterConstants {

    //AAA, Security and Users
    public static final String AAA_LDAP_BASE_CONTEXT           = "aaa.ldap.baseContext";
    /**
     * The LDAP keys share the prefix aaa.ldap. followed by one camelCase segment, for example
     * aaa.ldap.baseFilter, and the exact case is part of the key text.
     */
    public static final String AAA_LDAP_BASE_FILTER            = "aaa.ldap.baseFilter";
    public static final String AAA_LDAP_BIND_CREDENTIAL        = "aaa.ldap.bindCredential";
    public static final String AAA_LDAP_BIND_DN                = "aaa.ldap.bindDn";
    public static final String AAA_LDAP_ENABLED                = "aaa.ldap.enabled";
    public static final String AAA_LDAP_RECURSION              = "aaa.ldap.recursion";
    public static final String AAA_LDAP_ROLE_ATTRIBUTE_ID      = "aaa.ldap.roleAttributeId";
    public static final String AAA_LDAP_ROLE_ATTRIBUTE_ID_NAME = "aaa.ldap.roleAttributeIdName";
    /**
     * Differs from AAA_LDAP_ROLE_ATTRIBUTE_ID and AAA_LDAP_ROLE_ATTRIBUTE_ID_NAME only in its last
     * segment, so the three are separate keys and a value stored under one is not found through
     * another.
     */
    public static final String AAA_LDAP_ROLE_ATTRIBUTE_IS_DN   = "aaa.ldap.roleAttributeIsDn";
    public static final String AAA_LDAP_ROLE_CONTEXT_DN        = "aaa.ldap.roleContextDn";
    public static final String AAA_LDAP_ROLE_FILTER            = "aaa.ldap.roleFilter";
    public static final String AAA_LDAP_ROLE_SEARCH_FILTER     = "aaa.ldap.roleSearchFilter";
    public static final String AAA_LDAP_SEARCH_SCOPE           = "aaa.ldap.searchScope";
    public static final String AAA_LDAP_SEARCH_TIME_LIMIT      = "aaa.ldap.searchTimeLimit";
    public static final String AAA_LDAP_SECURITY_PROTOCOL      = "aaa.ldap.securityProtocol";
    /**
     * The user-attribute keys nest one level deeper under aaa.ldap.ua., giving four-segment keys
     * such as aaa.ldap.ua.accountName against the three segments of aaa.ldap.baseContext.
     */
    public static final String AAA_LDAP_UA_ACCOUNT_NAME        = "aaa.ldap.ua.accountName";
    public static final String AAA_LDAP_UA_LASTNAME            = "aaa.ldap.ua.lastName";
    public static final String AAA_LDAP_UA_FIRSTNAME           = "aaa.ldap.ua.firstName";
    public static final String AAA_LDAP_UA_LOCALE              = "aaa.ldap.ua.locale";
    public static final String AAA_LDAP_UA_LOGIN_CODE          = "aaa.ldap.ua.loginCode";
    public static final String AAA_LDAP_UA_RTL                 = "aaa.ldap.ua.rtl";
    public static final String AAA_LDAP_URLS                   = "aaa.ldap.urls";
    public static final String AAA_LDAP_USER_ATTRIBUTES        = "aaa.ldap.userAttributes";
    /**
     * A separate key from aaa.ldap.securityProtocol, so the two settings are stored and looked up
     * independently despite their similar names.
     */
    public static final String AAA_LDAP_SECURITY_AUTHENTICATION = "aaa.ldap.securityAuthentication";
    public static final String AAA_LDAP_REFERRAL = "aaa.ldap.referral";

    /**
     * Sits at aaa.sso.enabled, one level above the aaa.sso.spnego. keys that follow.
     */
    public static final String AAA_SSO_ENABLED = "aaa.sso.enabled";

    /**
     * Unlike the camelCase LDAP keys, the SSO keys split words with dots;
     * aaa.sso.spnego.allow.unsecure.basic, for example, has six segments.
     */
    public static final String AAA_SSO_SPNEGO_ALLOW_BASIC = "aaa.sso.spnego.allow.basic";

    public static final String AAA_SSO_SPNEGO_ALLOW_DELEGATION = "aaa.sso.spnego.allow.delegation";

    public static final String AAA_SSO_SPNEGO_ALLOW_LOCALHOST = "aaa.sso.spnego.allow.localhost";

    public static final String AAA_SSO_SPNEGO_ALLOW_UNSECURE_BASIC = "aaa.sso.spnego.allow.unsecure.basic";

    public static final String AAA_SSO_SPNEGO_LOGGER_LEVEL = "aaa.sso.spnego.logger.level";

    public static final String AAA_SSO_SPNEGO_LOGIN_CLIENT_MODULE = "aaa.sso.spnego.login.client.module";

    public static final String AAA_SSO_SPNEGO_LOGIN_SERVER_MODULE = "aaa.sso.spnego.login.server.module";

    public static final String AAA_SSO_SPNEGO_PREAUTH_PASSWORD = "aaa.sso.spnego.preauth.password";

    public static final String AAA_SSO_SPNEGO_PREAUTH_USERNAME = "aaa.sso.spnego.preauth.username";

    public static final String AAA_SSO_SPNEGO_PROMPT_NTLM = "aaa.sso.spnego.prompt.ntlm";

    /**
     * Min and Max end the camelCase segment, giving aaa.user.loginCodeMax and
     * aaa.user.loginCodeMin as two distinct keys.
     */
    public static final String AAA_USER_LOGIN_CODE_MAX    = "aaa.user.loginCodeMax";

    public static final String AAA_USER_LOGIN_CODE_MIN    = "aaa.user.loginCodeMin";

    public static final String AAA_USER_MAX_LOGIN_RETRIES = "aaa.user.maxLoginRetries";

    /**
     * The two validation-pattern keys share the aaa.user. prefix with the login-code and retry
     * keys; this class fixes only their text, not the form of their values.
     */
    public static final String AAA_USER_PASSWORD_VALIDATION_PATTERN = "aaa.user.passwordValidationPattern";

    public static final String AAA_USER_USERNAME_VALIDATION_PATTERN = "aaa.user.usernameValidationPattern";

    //Agent Runtime
    public static final String AGENT_RUNTIME_APPLICATIONS_HIDE_CENTRAL_APPLICATIONS = "agent.runtime.applications.hideCentralApplications";

    /**
     * The port and protocol keys both sit under agent.runtime.central.http., beside the key under
     * agent.runtime.applications. above.
     */
    public static final String AGENT_RUNTIME_CENTRAL_HTTP_PORT     = "agent.runtime.central.http.port";

    public static final String AGENT_RUNTIME_CENTRAL_HTTP_PROTOCOL = "agent.runtime.central.http.protocol";

    //Appointment Engine
    public static final String APPOINTMENT_DELETE_OLDER_THAN_NO_OF_DAYS = "appointment.sync.delete.older.than.noofdays";

    /**
     * The Java names start with APPOINTMENT_DELETE, while the key texts lie under
     * appointment.sync.delete., so a search by key text finds both delete keys under the sync
     * prefix.
     */
    public static final String APPOINTMENT_DELETE_TIME                  = "appointment.sync.delete.time";

    public static final String APPOINTMENT_SYNC_FETCH                   = "appointment.sync.fetch";

    public static final String APPOINTMENT_SYNC_DELETE                  = "appointment.sync.delete";

    /**
     * The Java name includes UPDATE, but the key is appointment.sync.callback.enabled with no
     * update segment.
     */
    public static final String APPOINTMENT_UPDATE_CALLBACK_ENABLED      = "appointment.sync.callback.enabled";

    /**
     * Sits beside the enabled key under appointment.sync.callback. and ends in a plural segment.
     */
    public static final String APPOINTMENT_CALLBACK_URLS      = "appointment.sync.callback.urls";

    //CFM
    /**
     * Whether CFM shall upload its event messages to central.
     */
    public static final String CFM_EVENTS_UPLOAD_TO_CENTRAL = "cfm.events.uploadToCentral";
    /**
     * Delay before a recycled ticket is inserted again.
     */
    public static final String CFM_RECYCLE_INSERT_DELAY = "cfm.recycle.insert.delay";
    /**
     * The maximum number of times to recycle a ticket.
     */
    public static final String CFM_RECYCLE_MAX_NO_RECYCLES = "cfm.recycle.max.no.recycles";

    //Fault
    public static final String FAULT_UPLOAD_LEVEL = "fault.upload.level";

    /**
     * The fault upload keys mix camelCase, as in resendIntervalMinutes, with single words such as
     * schedule and enabled, all under fault.upload.
     */
    public static final String FAULT_UPLOAD_RESEND_INTERVAL_MINUTES = "fault.upload.resendIntervalMinutes";

    public static final String FAULT_UPLOAD_SCHEDULE                = "fault.upload.schedule";

    public static final String FAULT_UPLOAD_ENABLED                = "fault.upload.enabled";

    //General
    public static final String GENERAL_BEAT_ENABLED = "general.beat.enabled";
    /**
     * The connector keys keep the general. prefix and split words with dots, giving
     * general.connector.customer.external.jndi.name.
     */
    public static final String GENERAL_CONNECTOR_CUSTOMER_EXTERNAL_JNDI_NAME = "general.connector.customer.external.jndi.name";
    public static final String GENERAL_CONNECTOR_DATE_TIME_FORMAT = "general.connector.date.time.format";
    /**
     * Although grouped under General, the three license keys start with license. rather than
     * general., for example license.serial.number.
     */
    public static final String GENERAL_LICENSE_LICENSEE = "license.licensee.name";
    public static final String GENERAL_LICENSE_PRODUCT_NAME = "license.product.name";
    public static final String GENERAL_LICENSE_SERIAL_NUMBER = "license.serial.number";
    /**
     * The key here is widgets.init.installed, also outside the general. prefix, while
     * GENERAL_SYSTEM_LOCALE below does use it.
     */
    public static final String GENERAL_WIDGETS_INSTALLED = "widgets.init.installed";
    public static final String GENERAL_SYSTEM_LOCALE                             = "general.system.locale";

    //Media
    public static final String MEDIA_AGENT_CONTENTSERVLET_MAX_OPEN_CONNECTIONS = "media.agent.contentServlet.maxOpenConnections";

    /**
     * Both content-servlet keys share media.agent.contentServlet., while the maximum download size
     * key sits directly under media.agent.
     */
    public static final String MEDIA_AGENT_CONTENTSERVLET_RETRY_INTERVAL       = "media.agent.contentServlet.retryInterval";

    public static final String MEDIA_AGENT_MAX_DOWNLOAD_SIZE_BYTES             = "media.agent.maxDownloadSizeBytes";

    /**
     * The constant names from here drop the AGENT word, but the keys keep it, as in
     * media.agent.delete.schedule.
     */
    public static final String MEDIA_DELETE_SCHEDULE                           = "media.agent.delete.schedule";

    public static final String MEDIA_DOWNLOAD_INTERVAL                         = "media.agent.download.interval";

    /**
     * The name ends in NO_OF_DAYS while the key ends preDownload.noDays, unlike the appointment
     * key ending noofdays.
     */
    public static final String MEDIA_DOWNLOAD_PREDOWNLOAD_NO_OF_DAYS           = "media.agent.download.preDownload.noDays";

    public static final String MEDIA_DOWNLOAD_SCHEDULE                         = "media.agent.download.schedule";

    /**
     * Named as a sync setting, but the key is media.agent.download.maxConcurrentThreads under the
     * download prefix.
     */
    public static final String MEDIA_SYNC_MAX_CONCURRENT_THREADS               = "media.agent.download.maxConcurrentThreads";

    //Service Engine
    /**
     * Browser Setting - Allow Google Chrome Frame
     */
    public static final String SE_BROWSER_ALLOW_CHROME_FRAME                         = "se.browser.allow.chrome.frame";

    //Specify system level weekend days that will be used unless any other week schedule is found to be more specific.
    public static final String WEEKEND_DAYS                                          = "general.weekend.days";

    //Statistics upload
    public static final String STAT_MANAGER_ADDRESS_HOST = "stat.upload.address.host";
    /**
     * The STAT_MANAGER constants map to keys under stat.upload., so the word manager appears only
     * in the Java names; host, port and resource are three separate keys under
     * stat.upload.address.
     */
    public static final String STAT_MANAGER_ADDRESS_PORT = "stat.upload.address.port";
    public static final String STAT_MANAGER_ADDRESS_RESOURCE = "stat.upload.address.resource";
    public static final String STAT_MANAGER_ENABLED = "stat.upload.enabled";
    /**
     * The batch size and resend interval share stat.upload.resend., while the schedule key at
     * stat.upload.schedule sits one level higher.
     */
    public static final String STAT_UPLOAD_BATCH_SIZE = "stat.upload.resend.batchSize";
    public static final String STAT_UPLOAD_RESEND_INTERVAL_MINUTES = "stat.upload.resend.intervalMinutes";
    public static final String STAT_UPLOAD_SCHEDULE = "stat.upload.schedule";

    //Mobile
    public static final String MOBILE_API_USER = "mobile.api.user";
    /**
     * The constant name ends in PWD but the key text ends in pass, giving mobile.api.pass beside
     * mobile.api.user.
     */
    public static final String MOBILE_API_PWD = "mobile.api.pass";

    /**
     * Contains the (physical) root path for unit content.
     */
    public static final String CONTENT_PATH            = "com.raltarel.qp.content.path";

    /**
     * Image types of binary content.
     */
    public static final String CONTENT_IMAGE_TYPES     = "com.raltarel.qp.content.imagetypes";

    /**
     * Image types of binary content used as ticket images.
     */
    public static final String CONTENT_IMAGE_TYPES_TICKET = "com.raltarel.qp.content.imagetypesticket";

    /**
     * Video types of binary content.
     */
    public static final String CONTENT_VIDEO_TYPES     = "com.raltarel.qp.content.videotypes";

    /**
     * Audio types of binary content.
     */
    public static final String CONTENT_AUDIO_TYPES     = "com.raltarel.qp.content.audiotypes";

    /**
     * Font types of binary content.
     */
    public static final String CONTENT_FONT_TYPES      = "com.raltarel.qp.content.fonttypes";

    /**
     * Media element paths using Content servlet.
     */
    public static final String CONTENT_SERVLET_ROOT    = "media.content.contentServletRoot";

    /**
     * Media element paths using Thumbnail servlet.
     */
    public static final String THUMBNAIL_SERVLET_ROOT  = "media.content.thumbnailServletRoot";

    /**
     * Content path for customer journey media.
     */
    public static final String CUSTOMER_JOURNEY_CONTENT_PATH  = "media.content.customerJourneyContentPath";

    /**
     * Content path for surface application media.
     */
    public static final String SURFACE_APPLICATION_CONTENT_PATH  = "media.content.surfaceApplicationContentPath";

    /**
     * Content path for surface application sounds.
     */
    public static final String SURFACE_APPLICATION_SOUND_CONTENT_PATH  = "media.content.surfaceApplicationSoundContentPath";

    /**
     * Content path for customer journey icons.
     */
    public static final String CUSTOMER_JOURNEY_ICON_PATH  = "media.content.customerJourneyIconPath";

    /**
     * Content path for unit templates.
     */
    public static final String UNIT_TEMPLATES_CONTENT_PATH  = "media.content.unitTemplatesContentPath";

    /**
     * Content path for fonts.
     */
    public static final String FONTS_PATH  = "media.content.fontsPath";

}
