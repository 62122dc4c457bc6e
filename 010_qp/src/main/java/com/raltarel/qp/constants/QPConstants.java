/*
 * Collects the shared constants that other code uses as application keys, directory and file
 * names, request and event parameter names, configuration property keys, screen resolutions and
 * validation regular expressions. The only code that runs here is the static initialisers, when
 * the class loads: SERVICE_TRANSLATION_KEY_FORMAT builds a MessageFormat, and the two Jetty path
 * constants are joined with File.separator. Several constants hold the same string value, so code
 * that looks values up by string cannot tell those constants apart.
 */
package com.raltarel.qp.constants;

import java.io.File;
import java.text.MessageFormat;

/**
 * Each String or primitive field set from a literal is a compile-time constant, so javac copies
 * its value into every class that reads it. Changing such a value takes effect in other classes
 * only after they are recompiled. The boxed Integer and Long fields, the MessageFormat and the
 * File.separator paths are not constant expressions, so they are read at run time instead.
 */
public class QPConstants {

    // product keys

    public static final String APPLICATION_CFM = "cfm";

    public static final String APPLICATION_AAA = "aaa";

    public static final String APPLICATION_BI = "bi";

    public static final String APPLICATION_WORKSTATION = "workstation";

    public static final String APPLICATION_RECEPTION = "reception";

    public static final String APPLICATION_USER_ADM = "userAdm";

    public static final String APPLICATION_SYSTEM_ADMIN = "sysAdm";

    public static final String APPLICATION_SYSTEM = "system";

    public static final String APPLICATION_STAT = "stat";

    public static final String APPLICATION_ANALYSIS = "analysis";

    public static final String APPLICATION_REPORT = "report";

    public static final String APPLICATION_DASHBOARD = "dashboard";

    public static final String APPLICATION_CMS = "cms";

    public static final String APPLICATION_SURFACE = "surface";

    /**
     * The value "journey" does not repeat the constant's name, and it is the same string as
     * PRM_JOURNEY.
     */
    public static final String APPLICATION_SURFACE_EXPLORER = "journey";

    public static final String APPLICATION_CONNECT_COUNTER = "connectcounter";

    /**
     * These pairs give names to the two values of a boolean flag. BRANCH_AGNOSTIC, CENTRAL and
     * DISABLED are all just false, and BRANCHAPP, DISTRIBUTED and ENABLED are all true, so passing
     * a constant meant for a different flag still compiles and produces the same boolean.
     */
    public static final boolean BRANCHAPP = true;

    public static final boolean BRANCH_AGNOSTIC = false;

    public static final boolean DISTRIBUTED = true;

    public static final boolean CENTRAL = false;

    public static final boolean DISABLED = false;

    public static final boolean ENABLED = true;

    public static final String QP_CORE = "QPCore";

    public static final String QP_AGENT = "QPAgent";

    public static final String QP_AGENT_PRODUCT_NAME = "QP Agent";

    public static final String QP_AGENT_WAR = "jiql.war";

    public static final String DAEMON = "daemon";

    public static final String ENTRY_POINT = "entryPoint";

    public static final String PRESENTATION_POINT = "presentationPoint";

    public static final String SERVICE_POINT = "servicePoint";

    public static final String MANAGEMENT_INFORMATION = "mi";

    public static final String APPOINTMENT = "appointment";

    public static final String APPOINTMENT_ADMIN = "appointmentAdmin";

    /**
     * Holds the same string as QP_HOME_ENV_PROPERTY, so either constant produces the same lookup
     * key.
     */
    public static final String USER_DIR = "QP_HOME";

    /**
     * These directory names carry no separator, unlike CMS_PATH, UNIT_TEMPLATE_PATH and
     * QSYSTEM_PATH further down, which begin with a forward slash. Code that builds paths must add
     * the separator itself for these, for example by resolving with java.io.File.
     */
    public static final String DEPLOY_PATH = "deploy";

    public static final String DB_PATH = "db";

    public static final String LOGS_PATH = "logs";

    public static final String SCHEMA = "schema";

    public static final String QSYSTEM_EAR = "qSystem.ear";

    public static final String QSYSTEM_PRODUCT_NAME = "QP Central";

    public static final String QSYSTEM_BASE_URL = "qsystem";

    public static final String SCRIPT_EVENT_VARIABLE_NAME = "event";

    public static final String SCRIPT_COMMAND_VARIABLE_NAME = "command";

    public static final String SCRIPT_RESULT_VARIABLE_NAME = "result";

    /**
     * Both are boxed Integers. Comparing them against an Integer variable that is null with ==
     * unboxes that variable and throws NullPointerException, while equals simply returns false.
     */
    public static final Integer QP_BSON = 0;

    public static final Integer QP_JSON = 1;

    public static final String NO_BRANCHES_CONFIGURED = "NO_BRANCHES_CONFIGURED";

    /**
     * This is the name of the standard system property, not the separator itself.
     * System.getProperty(FILE_SEPARATOR) returns "/" on Unix-like systems and "\" on Windows.
     */
    public static final String FILE_SEPARATOR = "file.separator";

    /**
     * The class is referred to only by its fully qualified name inside a string. The compiler
     * therefore cannot check it, and moving or renaming that class without editing this value
     * leaves a name that no longer resolves.
     */
    public static final String BASE_INIT_COMMAND_HANDLER_CLASS =  "com.raltarel.qp.jiql.core.dm.handlers.BaseInitCommandHandler";

    public static final String AGENT_HOME = "AGENT_HOME";

    public static final String AGENT_PATH = "agent";

    public static final String APP_PATH = "app";

    public static final String BIN_PATH = "bin";

    public static final String CONF_PATH = "conf";

    /**
     * This path uses a forward slash whatever the platform, whereas PATH_TO_JETTY further down
     * uses File.separator.
     */
    public static final String CMS_PATH = "/cms/content";

    public static final String UNIT_TEMPLATE_PATH = "/unit/templates";
    public static final String QSYSTEM_PATH = "/qsystem";

    public static final String CMS_DOWNLOAD_COMPLETE = "DOWNLOAD_COMPLETE";

    /**
     * Holds the same string as WEBAPP_DIR, so the two constants are interchangeable wherever only
     * the value matters.
     */
    public static final String WEBAPP_PATH = "webapp";

    public static final String AGENT_PROFILES = "agentProfiles";

    /**
     * Matches one or more slash or backslash characters, then a run of the allowed name
     * characters, then one closing separator. For example, in "x/default/y" it finds "/default/",
     * and in a Windows path it matches the same shape with backslashes.
     */
    public static final String AGENT_PROFILE_FOLDER_REGEXP = "[/|\\\\]+[a-zA-Z0-9-_\\.]+[/|\\\\]";

    /**
     * A single comma-and-space separated string, like LANG_CONTENT below. Splitting it on ",\s*"
     * gives 7 file names, and LANG_CONTENT gives 2. Splitting on "," alone leaves a leading space
     * on every name after the first. The first entry has the same value as AGENT_CONF.
     */
    public static final String CONF_CONTENT = "agent.conf, ehcache.xml, krb5.conf, logbackDaemon.xml, logbackJetty.xml, login.conf, shiro.ini";

    public static final String SECURITY_KEYSTORE = "keystore.jks";

    // LANG=lang, MEDIA=media, and WIDGETS=widgets
    public static final String LANG_CONTENT = "commonMessages.properties, graphicalDisplayMessages.properties";

    public static final String MEDIA = "media";

    public static final String WIDGETS = "widgets";

    public static final String LANG = "lang";

    public static final String LIB_PATH = "lib";

    public static final String CSS_PATH = "css";

    public static final String IMAGES_PATH = "images";

    public static final String SCRIPTS_PATH = "scripts";

    public static final String SECURITY_PATH = "security";

    public static final String WEBAPP_DIR = "webapp";

    public static final String TEMP_PATH = "tmp";

    public static final String PLUGINS_PATH = "plugins";

    /**
     * The suffix includes the dot, so QP_AGENT_WAR.endsWith(WAR_SUFFIX) is true, and stripping the
     * suffix from "jiql.war" leaves "jiql".
     */
    public static final String WAR_SUFFIX = ".war";

    /**
     * Includes the trailing dot, so prefixing a name with it needs no extra separator. For
     * example, PUBLIC_EVENT_PREFIX + "X" gives "PUBLIC.X".
     */
    public static final String PUBLIC_EVENT_PREFIX = "PUBLIC.";

    // parameters

    public static final String PRM_AGENT_PROFILE_ARCHIVE = "agentProfileArchive";

    /**
     * Each PRM_ constant holds the exact key string a parameter travels under. Code that writes a
     * key and code that reads it must agree on this string, so editing a value, rather than the
     * constant's name, changes the key those sides use once both are recompiled.
     */
    public static final String PRM_AGENT_PROFILE_ID = "agentProfileId";

    public static final String PRM_AGENT_STATE = "agentState";

    public static final String PRM_ARRIVE = "arrive";

    public static final String PRM_BRANCHES = "branches";

    public static final String PRM_BRANCH_AGNOSTIC = "branchAgnostic";

    public static final String PRM_BRANCH_ID = "branchId";

    public static final String PRM_BRANCH_NAME = "branchName";

    /**
     * Holds the same "version" string as PRM_VERSION, so both name the same key.
     */
    public static final String PRM_BRANCH_VERSION = "version";

    public static final String PRM_BRANCH_EVENT_TIME = "branchEventTime";

    public static final String PRM_BRANCH_XML_VERSION = "branchXmlVersion";

    public static final String PRM_CALLED_BY_STORE_NEXT = "calledByStoreNext";

    public static final String PRM_CALL_TIME = "callTime";

    public static final String PRM_CHANNEL_ID = "channelId";

    public static final String PRM_CENTRAL_CHECKSUM = "centralChecksum";

    public static final String PRM_CHECKSUMS = "checksums";

    public static final String PRM_CONFIRM_NEEDED = "confirmNeeded";

    public static final String PRM_CONFIGURATION_XML_VERSION = "configurationXmlVersion";

    public static final String PRM_CONTENT_TYPE = "contentType";

    public static final String PRM_CUSTOMER = "customer";

    public static final String PRM_CUSTOMER_NAME_PARAMETER = "customerName";

    public static final String PRM_CUSTOMERS = "customers";

    public static final String PRM_CUSTOMER_ID = "customerId";

    public static final String PRM_CUSTOMER_IDS = "customerIds";

    public static final String PRM_CUSTOMER_VALIDATION = "validateCustomer";

    public static final String PRM_DATE = "date";

    public static final String PRM_DELAY = "delay";

    public static final String PRM_DELIVERED_SERVICE_STATUS = "deliveredServiceStatus";

    public static final String PRM_DELIVERED_SERVICE_ID = "deliveredServiceId";

    public static final String PRM_DELIVERED_SERVICE_ORIG_ID = "deliveredServiceOrigId";

    public static final String PRM_DELIVERED_SERVICE_NAME = "deliveredServiceName";

    public static final String PRM_DEVICE = "device";

    public static final String PRM_DEVICE_ID = "deviceId";

    public static final String PRM_DEVICE_CONTROLLER_SERVER_NAME = "deviceControllerServerName";

    public static final String PRM_DEVICE_CONTROLLER_SERVER_IMPL = "deviceControllerServerImpl";

    public static final String PRM_DEVICE_CONTROLLER_SERVER_IMPL_TYPE = "deviceControllerServerImplType";

    public static final String PRM_DEVICE_TYPE = "deviceType";

    public static final String PRM_DOWNLOAD_INTERVAL = "dowloadInterval";

    public static final String PRM_DOWNLOAD_URL = "dowloadUrl";

    public static final String PRM_ENABLE_WIDGETS = "enableWidgets";

    public static final String PRM_END_BY_FORCE_LOGOUT = "endByForceLogout";

    public static final String PRM_END_BY_RESET = "endByReset";

    public static final String PRM_ENTER_QUEUE_TIME = "enterQueueTime";

    public static final String PRM_ENTRY_POINT_ID = "entryPointId";

    public static final String PRM_ENTRY_POINT_NAME = "entryPointName";

    public static final String PRM_EVENT_TIME = "eventTime";

    public static final String PRM_EVENT_DATA = "eventData";

    public static final String PRM_EVENT_SIBLINGS = "eventSiblings";

    public static final String PRM_FILE = "file";

    public static final String PRM_FILE_PATHS = "filePaths";

    public static final String PRM_FILE_PATH = "filePath";

    public static final String PRM_FIRST_NAME = "firstName";

    public static final String PRM_FONTS = "fonts";

    public static final String PRM_LAST_NAME = "lastName";

    public static final String PRM_GENDER = "gender";

    public static final String PRM_GENDER_MALE = "male";

    public static final String PRM_GENDER_FEMALE = "female";

    public static final String PRM_ID = "id";

    public static final String PRM_IS_CONFIRMED = "isConfirmed";

    public static final String PRM_JOURNEY = "journey";

    public static final String PRM_JOURNEYS = "journeys";

    public static final String PRM_JOURNEY_SCHEDULE = "journeySchedule";

    public static final String PRM_JOURNEY_SCHEDULES = "journeySchedules";

    public static final String PRM_JOURNEY_SCHEDULES_DELETED = "journeySchedulesDeleted";

    /**
     * Holds the same "lang" string as LANG.
     */
    public static final String PRM_LANGUAGE = "lang";

    public static final String PRM_LANGUAGE_ID = "languageId";

    public static final String PRM_LAST_UPDATE_TIME = "lastUpdateTime";

    public static final String PRM_LOGIC_ID = "logicId";

    public static final String PRM_MARK_ID = "markId";

    public static final String PRM_MARK_NAME = "markName";

    public static final String PRM_MARK_TYPE_ID = "markTypeId";

    public static final String PRM_MARK_TYPE_NAME = "markTypeName";

    public static final String PRM_MIN_TIME_BETWEEN_CALL_NEXT = "minTimeBetweenCalls";

    public static final String PRM_MIN_VISIT_DISPLAY_TIME = "minVisitDisplayTime";

    public static final String PRM_MINUTES = "min";

    public static final String PRM_MUST_SEND_TO_CENTRAL_AGENT = "mustSendToCentral";

    /**
     * Holds the same "name" string as PRM_GW1745_GET_FILE.
     */
    public static final String PRM_NAME = "name";

    public static final String PRM_NEEDED = "needed";

    public static final String PRM_MAX_RECYCLES = "maxRecycles";

    public static final String PRM_MAX_RETRIES = "maxRetries";

    public static final String PRM_NO_USERS = "nu";

    public static final String PRM_NEXT_SERVICE_NAME = "nextServiceName";

    public static final String PRM_NEXT_SERVICE_ID = "nextServiceId";

    public static final String PRM_NEXT_QUEUE_ID = "nextQueueId";

    public static final String PRM_ORIG_EVENT_TYPE = "origEventType";

    public static final String PRM_ONLY_SERVICEPOINTS = "onlyServicePoints";

    public static final String PRM_ORIGINATING_OPERATION = "origOperation";

    /**
     * Holds the same "outcome" string as MARK_TYPE_OUTCOME_ID.
     */
    public static final String PRM_OUTCOME = "outcome";

    public static final String PRM_OUTCOME_CODE = "outcomeCode";

    public static final String PRM_OUTCOME_NAME = "outcomeName";

    public static final String PRM_PARAMETER_ID = "parameterId";

    public static final String PRM_PARAMETER_VALUE = "parameterValue";

    public static final String PRM_PATH_ON_AGENT = "pathOnAgent";

    public static final String PRM_PLAYLIST = "playlist";

    public static final String PRM_PLAYLISTS = "playlists";

    public static final String PRM_PLAYLIST_SCHEDULE = "playlistSchedule";

    public static final String PRM_PLAYLIST_SCHEDULES = "playlistSchedules";

    public static final String PRM_PLAYLIST_SCHEDULES_DELETED = "playlistSchedulesDeleted";

    public static final String PRM_POOL = "pool";

    public static final String PRM_PRINT_TICKET = "printTicket";

    public static final String PRM_PREVIOUS_COMMAND = "previousCommand";

    public static final String PRM_PREVIOUS_COMMAND_RESULT = "prevResult";

    public static final String PRM_PUBLIC_EVENT = "publicEvent";

    public static final String PRM_QUEUE_ID_AFTER_DELAY = "queueIdAfterDelay";

    public static final String PRM_QUEUE_ID = "queueId";

    public static final String PRM_QUEUES = "queues";

    public static final String PRM_QUEUE_AGENT_IDS = "qAgentIds";

    public static final String PRM_QUEUE_NAME = "queueName";

    public static final String PRM_QUEUE_SERVICE_LEVEL = "queueServiceLevel";

    public static final String PRM_QUEUE_TYPE = "queueType";

    public static final String PRM_REMOVE_BY_CUSTOMER = "removeByCustomer";

    /**
     * Holds the same "command" string as SCRIPT_COMMAND_VARIABLE_NAME.
     */
    public static final String PRM_RULE_COMMAND = "command";

    public static final String PRM_RULE_DESCRIPTION = "description";

    public static final String PRM_RULE_TYPE = "rule_type";

    public static final String PRM_SEND_EVENT = "sendEvent";

    public static final String PRM_SENT = "sent";

    /**
     * Holds the same "service" string as TRANSLATION_LANG_KEY, which is also the first segment of
     * SERVICE_TRANSLATION_KEY_FORMAT.
     */
    public static final String PRM_SERVICE = "service";

    public static final String PRM_SERVICE_ID = "serviceId";

    public static final String PRM_SERVICE_ORIG_ID = "serviceOrigId";

    public static final String PRM_SERVICES = "services";

    public static final String PRM_SERVICE_INTERNAL_DESC = "serviceIntDesc";

    public static final String PRM_SERVICE_INTERNAL_NAME = "serviceIntName";

    public static final String PRM_SERVICE_EXTERNAL_DESC = "serviceExtDesc";

    public static final String PRM_SERVICE_EXTERNAL_NAME = "serviceExtName";

    public static final String PRM_SERVICE_TARGET_TRANS_TIME = "serviceTargetTransTime";

    public static final String PRM_SERVICE_POINT_ID = "servicePointId";

    public static final String PRM_SERVICE_POINT_LOGIC_ID = "servicePointLogicId";

    public static final String PRM_SERVICE_POINT_NAME = "servicePointName";

    public static final String PRM_INCLUDED_SERVICEPOINTS = "includedServicePoints";

    public static final String PRM_SERVICEPOINTS = "servicePoints";

    public static final String PRM_SET = "set";

    public static final String PRM_SEVERITY = "severity";

    public static final String PRM_SHIRO_SESSION_ID = "shiroSID";

    public static final String PRM_SINGLE_SESSION = "singleSession";

    public static final String PRM_START_QUEUE_ORIG_ID = "startQueueOrigId";

    public static final String PRM_STATUS_CODE = "statusCode";

    public static final String PRM_STORE_NEXT = "storeNext";

    public static final String PRM_SORT_POLICY_AFTER_DELAY = "sortPolicyAfterDelay";

    public static final String PRM_SORT_POLICY = "sortPolicy";

    public static final String PRM_SURFACE_APPLICATION = "surfaceApplication";

    public static final String PRM_SURFACE_APPLICATION_ID = "surfaceAppId";

    public static final String PRM_SURFACE_APPLICATION_NAME = "surfaceAppName";

    public static final String PRM_SURFACE_APPLICATIONS = "surfaceApps";

    public static final String PRM_TICKET = "ticket";

    public static final String PRM_TICKETS = "tickets";

    public static final String PRM_TICKET_TEMPLATES_VERSION = "ticketVersion";

    public static final String PRM_TIME = "time";

    public static final String PRM_TIMESTAMP = "ts";

    public static final String PRM_TOT_WAITING_TIME = "totWaitTime";

    /**
     * Comparing a value to this string with equals is case-sensitive, so "TRUE" does not match it,
     * whereas Boolean.parseBoolean accepts "true" in any letter case.
     */
    public static final String PRM_TRUE = "true";


    public static final String PRM_TO_BRANCH = "toBranch";

    public static final String PRM_TYPE = "type";

    public static final String PRM_UNIT = "unit";

    public static final String PRM_UNIT_ID = "unitId";

    public static final String PRM_UNIT_INDEX = "unitIndex";

    public static final String PRM_UNIT_NAME = "unitName";

    public static final String PRM_USER = "user";

    public static final String PRM_USERS = "users";

    public static final String PRM_USER_ID = "userId";

    public static final String PRM_USER_NAME = "userName";

    public static final String PRM_USER_STATE_BEFORE = "userStateBefore";

    public static final String PRM_USER_STATE_AFTER = "userStateAfter";

    public static final String PRM_VERSION = "version";

    public static final String PRM_VERSIONS = "versions";

    public static final String PRM_VERTICAL_MESSAGE_TEXTINFO = "textInfo";

    public static final String PRM_VISIT_ID = "visitId";

    /**
     * Five numbered keys, custom1 through custom5. They are plain string constants, so a loop that
     * builds "custom" + i covers the same keys only for i from 1 to 5.
     */
    public static final String PRM_VISIT_CUSTOM_1 = "custom1";

    public static final String PRM_VISIT_CUSTOM_2 = "custom2";

    public static final String PRM_VISIT_CUSTOM_3 = "custom3";

    public static final String PRM_VISIT_CUSTOM_4 = "custom4";

    public static final String PRM_VISIT_CUSTOM_5 = "custom5";

    public static final String PRM_VISIT_PARAMETERS = "visitParams";

    public static final String PRM_VISIT_SERVICE = "visitService";

    public static final String PRM_VISIT_VIP_LEVEL = "level";

    public static final String PRM_VISITS = "visits";

    public static final String PRM_WIDGET_IDENTIFIER = "widgetIdentifier";

    public static final String PRM_WIDGET_VERSION = "widgetVersion";

    public static final String PRM_WAITING_TIME = "waitingTime";

    public static final String PRM_WALK_DIRECT = "walkDirect";

    public static final String PRM_WORK_PROFILE = "workProfile";

    public static final String PRM_WORK_PROFILE_ORIG_ID = "workProfileOrigId";

    public static final String PRM_WORK_PROFILE_NAME = "workProfileName";

    public static final String PRM_ZIP = "zip";

    public static final String PRM_QAGENT_ID = "qAgentId";

    public static final String PRM_FIELDS = "fields";

    public static final String PRM_SEARCH_VALUES = "searchValues";

    public static final String PRM_URI_INFO = "uriInfo";

    /**
     * PRM_APPOINTMENT holds the same "appointment" string as APPOINTMENT and
     * STAT_MESSAGE_APPOINTMENT.
     */
    public static final String PRM_APPOINTMENT = "appointment";
    public static final String PRM_APPOINTMENT_ID = "appointmentId";
    public static final String PRM_APPOINTMENT_STATUS = "appointmentStatus";
    public static final String PRM_APPOINTMENT_START_TIME = "appointmentStartTime";
    public static final String PRM_APPOINTMENT_UPDATE_TIME = "appointmentUpdateTime";

    /**
     * One-letter codes: "A", "U" and "D". All three differ, so a switch on the string value can
     * tell them apart.
     */
    public static final String PRM_ADD = "A";

    public static final String PRM_UPDATE = "U";

    public static final String PRM_DELETE = "D";

    /**
     * Holds the same "central" string as QAGENT_CENTRAL_HOST_ID below.
     */
    public static final String PRM_CENTRAL = "central";

    // qAgentSystemParam
    public static final String QAGENT_CENTRAL_HOST_ID = "central";

    public static final String QAGENT_CENTRAL_DEFAULT_NAME = "Central Queue Agent";

    // the system parameter values
    // ***************************
    public static final Integer QAGENT_DEFAULT_SYSTEM_PARAMETER_ID = 0;

    // lang translations and their format pattern
    public static final String TRANSLATION_LANG_KEY = "service";

    public static final String TRANSLATION_LANG_KEY_EXTERNAL_NAME = "externalname";

    /**
     * Fills the {0} placeholder between the two fixed segments. For example, format(new
     * Object[]{"7"}) gives "service.7.externalname". A numeric argument is formatted with the
     * default locale's number format, so 1234 becomes "1,234" in an English locale; pass the id as
     * a string to keep plain digits. MessageFormat is not synchronized, so concurrent use of this
     * shared instance must be synchronized by the caller.
     */
    public static final MessageFormat SERVICE_TRANSLATION_KEY_FORMAT = new MessageFormat(TRANSLATION_LANG_KEY + ".{0}." + TRANSLATION_LANG_KEY_EXTERNAL_NAME);

    // Statistics keys
    public static final String STAT_MESSAGE_BRANCH = "branch";

    public static final String STAT_MESSAGE_BRANCH_GROUP = "branchGroup";

    public static final String STAT_MESSAGE_BRANCH_HIERARCHY = "branchHierarchy";

    public static final String STAT_MESSAGE_APPOINTMENT = "appointment";

    public static final String STAT_MESSAGE_VISIT = "visit";

    public static final String STAT_MESSAGE_STAFF_SESSION = "staffSession";

    public static final String STAT_MESSAGE_SERVICE_POINT_SESSION = "servicePointSession";

    // The security principal of the initial caller in a call chain when proxying calls
    public static final String PRM_PROXIED_SECURITY_PRINCIPAL = "proxiedPrincipal";

    // The IP of the host from which the proxying call was made
    public static final String PRM_PROXIED_REMOTE_HOST = "proxiedRemoteHost";

    // Commands and events specific constants

    public static final int NO_DELAY = 0;

    // Mark types
    public static final String MARK_TYPE_OUTCOME_ID = "outcome";

    public static final String MARK_TYPE_NPS_ID = "nps";

    public static final String DEFAULT_TICKET_NAME = "Default Ticket";
    public static final int TICKET_WIDTH = 432;
    public static final int TICKET_HEIGHT = 460;

    // Surface type filters
    public static final String SURFACE_FILTER_ALLOWED_DEVICE = "surfaceType.allowedDevice";

    // GW1745
    public static final String PRM_GW1745_GET_FILE = "name";
    /**
     * PRM_GW1745_GET_FILE_RET holds the same "file" string as PRM_FILE.
     */
    public static final String PRM_GW1745_GET_FILE_RET = "file";
    public static final String PRM_GLOBAL_VARIABLE = "globalVariable";

    // Resolutions supported by QP
    public static final int RESOLUTION_TP_WIDTH = 480;

    public static final int RESOLUTION_TP_HEIGHT = 800;
    /**
     * Each resolution is a pair of ints, _WIDTH and _HEIGHT, that must be read together. Several
     * pairs use the same numbers under different names.
     */
    public static final int RESOLUTION_VISION15_WIDTH = 1024;
    public static final int RESOLUTION_VISION15_HEIGHT = 768;
    public static final int RESOLUTION_VISION17_WIDTH = 1280;
    public static final int RESOLUTION_VISION17_HEIGHT = 1024;
    public static final int RESOLUTION_MEDIA_HD_WIDTH = 1280;
    public static final int RESOLUTION_MEDIA_HD_HEIGHT = 720;
    public static final int RESOLUTION_MEDIA_FULL_HD_WIDTH = 1920;
    public static final int RESOLUTION_MEDIA_FULL_HD_HEIGHT = 1080;
    /**
     * Each portrait pair is its landscape pair swapped. For example, HD landscape is 1280x720 and
     * HD portrait is 720x1280.
     */
    public static final int RESOLUTION_MEDIA_HD_PORTRAIT_WIDTH = 720;
    public static final int RESOLUTION_MEDIA_HD_PORTRAIT_HEIGHT = 1280;
    public static final int RESOLUTION_MEDIA_FULL_HD_PORTRAIT_WIDTH = 1080;
    public static final int RESOLUTION_MEDIA_FULL_HD_PORTRAIT_HEIGHT = 1920;
    /**
     * The positional HD pairs hold exactly the same numbers as the media HD pairs above them.
     */
    public static final int RESOLUTION_POSITIONAL_HD_WIDTH = 1280;
    public static final int RESOLUTION_POSITIONAL_HD_HEIGHT = 720;
    public static final int RESOLUTION_POSITIONAL_HD_PORTRAIT_WIDTH = 720;
    public static final int RESOLUTION_POSITIONAL_HD_PORTRAIT_HEIGHT = 1280;
    public static final int RESOLUTION_PAD_PORTRAIT_WIDTH = 600;
    public static final int RESOLUTION_PAD_PORTRAIT_HEIGHT = 1024;
    public static final int RESOLUTION_PAD_LANDSCAPE_WIDTH = 1024;
    public static final int RESOLUTION_PAD_LANDSCAPE_HEIGHT = 600;
    public static final int RESOLUTION_IPAD_PORTRAIT_WIDTH = 768;
    public static final int RESOLUTION_IPAD_PORTRAIT_HEIGHT = 1024;
    public static final int RESOLUTION_IPAD_LANDSCAPE_WIDTH = 1024;
    public static final int RESOLUTION_IPAD_LANDSCAPE_HEIGHT = 768;
    /**
     * The iPad3 pairs are the iPad pairs doubled. For example, 768x1024 becomes 1536x2048.
     */
    public static final int RESOLUTION_IPAD3_PORTRAIT_WIDTH = 1536;
    public static final int RESOLUTION_IPAD3_PORTRAIT_HEIGHT = 2048;
    public static final int RESOLUTION_IPAD3_LANDSCAPE_WIDTH = 2048;
    public static final int RESOLUTION_IPAD3_LANDSCAPE_HEIGHT = 1536;

    // ENVIRONMENT PROPERTIES
    public static final String QP_HOME_ENV_PROPERTY = "QP_HOME";

    /**
     * The constants are lowercase, so VENDOR.valueOf is case-sensitive. VENDOR.valueOf("h2")
     * succeeds, VENDOR.valueOf("H2") throws IllegalArgumentException, and name() returns the
     * lowercase text.
     */
    public enum VENDOR {

        h2, sqlserver, oracle, postgres
    };

    public static final String UNIT_TEMPLATE_EXPORTED_FILES_DIR = "unittemplate-files";
    
    public static final String WIDGET_ATTR_TYPE_IMAGE = "image";
    public static final String WIDGET_ATTR_TYPE_AUDIO = "audio";
    public static final String WIDGET_ATTR_TYPE_FONT = "font";

    public static final String WEB_FONTS_STYLE_SHEET_NAME = "fonts.css";
    
    //Labels in the translation properties files
    public static final String ADDRESS1 = "label.address1";
    public static final String ADDRESS2 = "label.address2";
    public static final String ADDRESS3 = "label.address3";
    public static final String POSTCODE = "label.postcode";
    public static final String CITY = "label.city";
    public static final String COUNTRY = "label.country";
    public static final String LATITUDE = "label.latitude";
    public static final String LONGITUDE = "label.longitude";
    public static final String RESET_TIME = "label.reset.time";
    
    //regex format
    public static final String REGEX_FLOATING_POINT_NUMBER = "^[-]?[0-9]*\\.?[0-9]*([-]?[0-9]+)?$";

    /**
     * The hour may be one or two digits, from 0 to 23, and the minutes are always two digits. For
     * example, "7:05" and "07:05" match, while "24:00" and "7:5" do not.
     */
    public static final String REGEX_TIME_FORMAT = "^([0-9]|0[0-9]|1[0-9]|2[0-3]):[0-5][0-9]$";

    /**
     * Requires a first field followed by 5 or 6 more fields, each separated by a single space,
     * which makes 6 or 7 fields in total. "0 0 12 * * ?" has 6 fields and matches. Only letters,
     * digits and * / , - # ? may appear in a field, and a double space makes the match fail.
     */
    public static final String REGEX_CRONTAB_VALID_FORMAT = "^[0-9A-Za-z\\*/\\,\\-\\#\\?]+( [0-9A-Za-z\\*/\\,\\-\\#\\?]+){5,6}?$";
    
    //Rule engine value types
    public static final String CONDITION_VALUE_TYPE_QUEUE = "Queue";
    /**
     * These type names are capitalised, and equals is case-sensitive, so "queue" does not match
     * CONDITION_VALUE_TYPE_QUEUE.
     */
    public static final String CONDITION_VALUE_TYPE_QUEUES = "Queues";
    public static final String CONDITION_VALUE_TYPE_ONE_SELECT = "OneSelect";
    public static final String CONDITION_VALUE_TYPE_MULTI_SELECT = "MultiSelect";
    public static final String CONDITION_VALUE_TYPE_TIME = "Time";
    public static final String CONDITION_VALUE_TYPE_NUMERIC = "Numeric";
    public static final String CONDITION_VALUE_TYPE_TEXT = "Text";
    
    //Agent Communication timeout
    public static final String COMMUNICATION_DEFAULT_COMMAND_TIMEOUT = "communication.default.command.timeout";
    public static final String QP_MOBILE_CLOUD_URL = "qp.mobile.cloud.url";
    
    public static final String JVM_PROPERTY_BI_URL = "bi.url";
    
    //Agent properties
    public static final String AGENT_ID = "agent.id";
    public static final String AGENT_IP_ADDRESS = "agent.ipAddress";
    public static final String AGENT_HTTP_PORT = "agent.http.port";
    public static final String AGENT_HTTPS_ENABLED = "agent.https.enabled";
    public static final String AGENT_NAME = "agent.name";
    public static final String AGENT_JTA_PLATFORM = "agent.jta.platform";
    /**
     * Holds the same "agent.conf" string as the first entry listed in CONF_CONTENT.
     */
    public static final String AGENT_CONF = "agent.conf";
    
    /**
     * Each label before a dot is 1 to 63 characters, made of 1 + 61 + 1 allowed characters, and it
     * starts and ends with a letter or digit. The last label is 2 to 6 letters. "a.bc" matches,
     * while "-a.bc" does not match as a whole string. The pattern has no ^ or $ anchors, so
     * String.matches tests the whole input, but Matcher.find accepts a hostname found anywhere
     * inside a longer string.
     */
    public static final String HOSTNAME_REGEX = "([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,6}";
    
    public static final String INTERPRETER_TYPE = "interpreter.type";
    
    /**
     * THE REGEX ONLY SUPPORTS VALID IPv4 ADDRESS, IT WILL ACCEPT LEADING ZEROS (060.0.0.1 IS CORRECT) BUT NOT IP SPECIFIED BY (0x30.0.0.1)
     */
    public static final String IPV4_ADDRESS_REGEX = "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\."
                                                    + "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\."
                                                    + "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\."
                                                    + "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
    
    /**
     * The hour must have two digits here, unlike REGEX_TIME_FORMAT, so "7:30" is rejected while
     * "07:30" is accepted. The pattern is unanchored, so Matcher.find also matches it inside a
     * longer text.
     */
    public static final String HOUR_AND_MINUTE_REGEXP = "([0-1][0-9]|2[0-3]):[0-5][0-9]"; //Example 17:30
    
    /**
     * Anchored at both ends, with two two-digit times joined by one hyphen. "9:00-17:00" fails
     * because of the single-digit hour. The pattern checks only the format of each time and does
     * not compare the two times with each other.
     */
    public static final String HOUR_AND_MINUTE_INTERVALL_REGEX = "^([0-1][0-9]|2[0-3]):[0-5][0-9]\\-([0-1][0-9]|2[0-3]):[0-5][0-9]$"; //Example 08:00-17:00
    
    /**
     * System property for setting up the file name for logbacks configuration file
     */
    public static final String LOGBACK_CONFIGURATION_FILE_SYSTEM_PROPERTY = "logback.configurationFile";

    /**
     * Built with File.separator when the class loads, so it gives "/app/jetty" on Unix-like
     * systems and "\app\jetty" on Windows. The leading separator lets it be appended directly to a
     * directory string that has no trailing separator.
     */
    public static final String PATH_TO_JETTY = File.separator + "app"+ File.separator+ "jetty";
    
    /**
     * Follows the same rule as PATH_TO_JETTY: it starts with a separator and is not a compile-time
     * constant, so other classes read its value at run time.
     */
    public static final String PATH_TO_JETTY_LOGBACK_CONFIGURATION_FILE = File.separator + "conf"+ File.separator + "logbackJetty.xml";
    
    public static final String QP_DAEMON_PRODUCT_NAME = "QP Daemon";
    public static final String QP_DAEMON_JAR = "qp-agent-daemon.jar";
    public static final String PRE_DEPLOY_GROOVY = "preDeploy.groovy";
    public static final String POST_DEPLOY_GROOVY = "postDeploy.groovy";
    
    /**
     * Flag values written as "Y" or "N". Comparing with equals is case-sensitive, so "y" matches
     * neither constant.
     */
    public static final String OK = "Y";
    public static final String NOT_OK = "N";
    
    // Unit Template types
    public static final String UTT_ENTRY_POINT = "ENTRY_POINT";
    /**
     * The UTT_ values are upper-case with underscores, like Java enum constant names, but they are
     * plain Strings, so nothing restricts a variable to this set.
     */
    public static final String UTT_SERVICE_POINT = "SERVICE_POINT";
    public static final String UTT_DISPLAY_POINT = "DISPLAY_POINT";
    public static final String UTT_DEVICE_CONTROLLER = "DEVICE_CONTROLLER";
    
    public static final String APPOINTMENT_ERROR = "APPOINTMENT_ERROR";
    
    
    // Error codes
    public static final String SERVICE_DOES_NOT_EXIST = "SERVICE_DOES_NOT_EXIST";
    
    /**
     * A negative boxed Integer. Comparing it with equals against a Long -1, such as
     * USER_INTERNAL_ID below, returns false because the types differ.
     */
    public static final Integer DUMMY_SERVICE_ID = -1;

    // Origin ids of the entry point recorded for visits created without one
    public static final Integer WALK_DIRECT_ENTRY_POINT_SYNTHETIC_ORIGIN_ID = -1;
    /**
     * The two synthetic origin ids differ, -1 and -2, so data recorded for walk-direct visits can
     * be told apart from data for visits created at a service point.
     */
    public static final Integer SERVICE_POINT_ENTRY_POINT_SYNTHETIC_ORIGIN_ID = -2;

    // Staff id of the internal user that records system made appointment events
    public static final Long USER_INTERNAL_ID = -1L;
    
}
