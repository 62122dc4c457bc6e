/*
 * Holds the names and fixed values that the QP code shares: application codes, event and command
 * identifiers, message parameter keys, configuration property keys, session keys, paths, labels
 * and date patterns. No logic runs here. Every member is a static field that other classes read
 * directly, so no call order applies. The only per-thread state is the date formatter handed out
 * through a ThreadLocal. Most fields are static final with literal initializers, which Java
 * inlines into the classes that read them, so a changed value reaches those callers only when they
 * are recompiled. Several values repeat under different names, so code matching incoming text
 * depends on the value, not on which field it was written with.
 */
package com.raltarel.qp.constants;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Holds only static fields and no constructor logic. The String and primitive constants with
 * literal values are compile-time constants. The ThreadLocal, the Joda formatter, the
 * MessageFormat and the two Integer fields are real objects, built once when the class is
 * initialized.
 */
public class QPConstants {

    /**
     * Lower-case application codes. String.equals is case-sensitive, so text holding "CFM" does
     * not match this value.
     */
    public static final String APPLICATION_CFM = "cfm";

    public static final String APPLICATION_AAA = "aaa";
    /**
     * The booleans come in pairs of opposite meaning: BRANCHAPP/BRANCH_AGNOSTIC,
     * DISTRIBUTED/CENTRAL and ENABLED/DISABLED. Each is plain true or false, so BRANCHAPP equals
     * DISTRIBUTED equals ENABLED. The names only make the meaning of a flag readable at the call
     * site. The compiler does not stop a flag of one kind being tested against a constant of
     * another.
     */
    public static final boolean BRANCHAPP = true;
    public static final boolean BRANCH_AGNOSTIC = false;
    public static final boolean DISTRIBUTED = true;
    public static final boolean CENTRAL = false;
    public static final boolean DISABLED = false;

    public static final boolean ENABLED = true;


    /**
     * The single quotes make T a literal character. SSS gives three-digit milliseconds, and Z
     * gives a numeric offset such as +0200, so text has the shape yyyy-MM-ddTHH:mm:ss.SSS+0200.
     */
    public static final String DATE_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    /**
     * Leaves out both the milliseconds and the offset. A SimpleDateFormat built from this pattern
     * reads such text in its own time zone, which is the JVM default unless setTimeZone is called.
     */
    public static final String DATE_FORMAT_STRING_WITHOUT_TIMEZONE="yyyy-MM-dd'T'HH:mm:ss";


    /**
     * Uses the same pattern as JODA_DATE_FORMAT, so both produce and read the same text. A
     * SimpleDateFormat is not thread-safe, so each thread gets its own through get().
     */
    public static final ThreadLocal<SimpleDateFormat> DATE_FORMAT =
            ThreadLocal.withInitial(() -> new SimpleDateFormat(DATE_FORMAT_STRING));


    /**
     * Joda DateTimeFormatter instances are immutable and thread-safe. Unlike DATE_FORMAT, this one
     * field can be shared by all threads without a ThreadLocal. It is built from the same pattern
     * as DATE_FORMAT_STRING.
     */
    public static final DateTimeFormatter JODA_DATE_FORMAT = DateTimeFormat.forPattern(DATE_FORMAT_STRING);


    /**
     * QP_CORE and QP_AGENT are mixed-case identifiers. QP_AGENT_PRODUCT_NAME and
     * QSYSTEM_PRODUCT_NAME below are separate display strings with spaces.
     */
    public static final String QP_CORE = "QPCore";
    public static final String QP_AGENT = "QPAgent";


    public static final String QP_AGENT_PRODUCT_NAME = "QP Agent";
    public static final String QP_AGENT_WAR = "jiql.war";
    /**
     * The session keys are short, case-sensitive names. SESSION_PRM_USER_ID has the same value,
     * userId, as PRM_USER_ID, but SESSION_PRM_UID is the different key uid.
     */
    public static final String SESSION_PRM_RTL = "rtl";
    public static final String SESSION_PRM_LTR = "ltr";
    public static final String SESSION_PRM_FIRST_NAME = "fn";
    public static final String SESSION_PRM_LAST_NAME = "ln";
    public static final String SESSION_PRM_LOCALE = "lc";
    public static final String SESSION_PRM_USER_ID = "userId";
    public static final String SESSION_PRM_UID = "uid";
    public static final String SESSION_PRM_APPLICATION = "app";


    public static final String ENTRY_POINT = "entryPoint";


    public static final String PRESENTATION_POINT = "presentationPoint";
    public static final String SERVICE_POINT = "servicePoint";
    public static final String MANAGEMENT_INFORMATION = "mi";
    /**
     * USER_DIR and QP_HOME_ENV_PROPERTY both hold QP_HOME. A change to one does not change the
     * other, so lookups written with either name stay in step only while the two literals match.
     */
    public static final String USER_DIR = "QP_HOME";
    public static final String DEPLOY = "deploy";
    public static final String QSYSTEM_EAR = "qSystem.ear";
    public static final String QSYSTEM_PRODUCT_NAME = "QP Central";
    public static final String QSYSTEM_BASE_URL = "qsystem";
    public static final String SCRIPT_EVENT_VARIABLE_NAME = "event";
    public static final String SCRIPT_COMMAND_VARIABLE_NAME = "command";
    public static final String SCRIPT_RESULT_VARIABLE_NAME = "result";
    /**
     * ANONYMOUS_USER_ID and ANONYMOUS_USER form a pair of id 0 and name anonymous.
     */
    public static final int ANONYMOUS_USER_ID = 0;
    public static final String ANONYMOUS_USER = "anonymous";


    /**
     * Declared as boxed Integer, not int, so these are not compile-time constants and cannot be
     * case labels in a switch. The values 0 and 1 fall inside the range that Integer.valueOf
     * caches, so autoboxed 0 or 1 is the same object. Integer.equals or intValue still compares by
     * value whatever the range.
     */
    public static final Integer QP_BSON = 0;
    public static final Integer QP_JSON = 1;


    /**
     * The value matches the field name exactly, upper case with underscores.
     */
    public static final String NO_BRANCHES_CONFIGURED = "NO_BRANCHES_CONFIGURED";


    /**
     * Holds the name of the standard Java system property, not a separator itself.
     * System.getProperty(FILE_SEPARATOR) returns the platform separator, for example / on
     * Unix-like systems and \ on Windows.
     */
    public static final String FILE_SEPARATOR = "file.separator";
    /**
     * CMS_PATH, UNIT_TEMPLATE_PATH and QSYSTEM_PATH start with a slash. MEDIA and DEPLOY do not,
     * so joining them with another segment needs a separator added between.
     */
    public static final String CMS_PATH = "/cms/content";

    public static final String UNIT_TEMPLATE_PATH = "/unit/templates";

    public static final String QSYSTEM_PATH = "/qsystem";
    public static final String MEDIA = "media";


    /**
     * The trailing dot is part of the prefix. Prepending it to EVT_STATUS, for example, gives
     * PUBLIC.STATUS with no extra separator.
     */
    public static final String PUBLIC_EVENT_PREFIX = "PUBLIC.";

    /**
     * Configuration property keys share the jiql.media.predownload or jiql.media prefix. The jiql
     * stem also appears in QP_AGENT_WAR.
     */
    public static final String QAGENT_MEDIA_PREDOWNLOAD_SCHEDULE_TIME = "jiql.media.predownload.schedule.time";
    public static final String QAGENT_MEDIA_PREDOWNLOAD_NOOFDAYS = "jiql.media.predownload.noofdays";
    public static final String QAGENT_MEDIA_PREDOWNLOAD_SCHEDULE = "jiql.media.predownload.schedule";
    public static final String QAGENT_MEDIA_DELETE_SCHEDULE = "jiql.media.delete.schedule";


    /**
     * An event value does not always equal its field name without the EVT_ prefix. EVT_USER_DELETE
     * is USER_DEL, EVT_TICKET_TEMPLATE_DELETE is TICKET_DELETE and EVT_SYSTEM_CONFIG_RETRIEVED is
     * SYSCONFIG_RETRIEVED. EVT_PARAMETER_UPDATE and EVT_USER_PUBLISH keep the EVT_ text in their
     * values. EVT_USER_UPDATE and EVT_USER_UPDATED are distinct values.
     */
    public static final String EVT_WORK_PROFILE = "WORK_PROFILE";
    public static final String EVT_DISPLAY = "DISPLAY";
    public static final String EVT_BRANCH_DELETE = "BRANCH_DELETE";
    public static final String EVT_BRANCH_DEPLOYED = "BRANCH_DEPLOYED";
    public static final String EVT_BRANCH_PUBLISH = "BRANCH_PUBLISH";
    public static final String EVT_BRANCH_DISABLED = "BRANCH_DISABLED";
    public static final String EVT_BRANCH_PUBLISH_FAIL = "BRANCH_PUBLISH_FAIL";
    public static final String EVT_BRANCH_HIERARCHY_UPDATE = "BRANCH_HIERARCHY_UPDATE";
    public static final String EVT_CONNECTION_ESTABLISHED = "CONNECTION_ESTABLISHED";
    public static final String EVT_CONNECTION_LOST = "CONNECTION_LOST";
    public static final String EVT_UNITID_IN_USE = "UNITID_IN_USE";
    public static final String EVT_DELETE_JOURNEY = "DELETE_JOURNEY";
    public static final String EVT_DELETE_PLAYLIST = "DELETE_PLAYLIST";
    public static final String EVT_SEND_FAULT = "SEND_FAULT";
    public static final String EVT_PARAMETER_UPDATE = "EVT_PARAMETER_UPDATE";
    public static final String EVT_STATUS = "STATUS";
    public static final String EVT_SYSTEM_CONFIG_RETRIEVED = "SYSCONFIG_RETRIEVED";
    public static final String EVT_TICKET_TEMPLATE_DELETE = "TICKET_DELETE";
    public static final String EVT_UPDATE_JOURNEY = "UPDATE_JOURNEY";
    public static final String EVT_UPDATE_JOURNEY_SCHEDULES = "UPDATE_JOURNEY_SCHEDULES";
    public static final String EVT_UPDATE_PLAYLIST = "UPDATE_PLAYLIST";
    public static final String EVT_UPDATE_PLAYLIST_SCHEDULES = "UPDATE_PLAYLIST_SCHEDULES";
    public static final String EVT_USER_DELETE = "USER_DEL";
    public static final String EVT_USER_UPDATE = "USER_UPDATE";
    public static final String EVT_USER_UPDATED = "USER_UPDATED";
    public static final String EVT_USER_PUBLISH = "EVT_USER_PUBLISH";

    public static final String EVT_WIDGET_AVAILABLE = "WIDGET_AVAILABLE";
    public static final String EVT_WIDGET_DOWNLOAD = "WIDGET_DOWNLOAD";

    public static final String EVT_SYNC_WIDGET_METADATA = "SYNC_WIDGET_METADATA";


    /**
     * Command values follow no single rule either. CMD_GET_JOURNEY_SCHEDULES and
     * CMD_GET_PLAYLIST_SCHEDULES keep CMD_ in the value. CMD_GET_SURFACE_APPLICATIONS is
     * GET_SURFACE_APPS, and CMD_GET_TICKET_TEMPLATES is GET_TICKETS.
     */
    public static final String CMD_INIT = "INIT";
    public static final String CMD_CHECK_WIDGET_VERSION = "CHK_WIDGET_VERSION";
    public static final String CMD_GET_BRANCH = "GET_BRANCH";
    public static final String CMD_GET_BRANCHES = "GET_BRANCHES";
    public static final String CMD_GET_FONTS = "GET_FONTS";
    public static final String CMD_GET_JOURNEY_SCHEDULES = "CMD_GET_JOURNEY_SCHEDULES";
    public static final String CMD_GET_LDAP_MAPPINGS = "GET_LDAP_MAPPINGS";
    public static final String CMD_GET_PLAYLIST_SCHEDULES = "CMD_GET_PLAYLIST_SCHEDULES";
    public static final String CMD_GET_SURFACE_APPLICATIONS = "GET_SURFACE_APPS";
    public static final String CMD_GET_SURFACE_APPLICATION = "GET_SURFACE_APP";
    public static final String CMD_GET_SERVICE = "GET_SERVICE";
    public static final String CMD_GET_SYSTEM_USERS = "GET_SYSTEM_USERS";
    public static final String CMD_GET_UNIT = "GET_UNIT";
    public static final String CMD_GET_USERS = "GET_USERS";
    public static final String CMD_PRINT = "PRINT";
    public static final String CMD_STANDALONE_INIT = "INIT_STANDALONE_CFG";
    public static final String CMD_RESET = "RESET";
    public static final String CMD_SERVER_RESTART = "SERVER_RESTART";
    public static final String CMD_SERVER_RESET = "SERVER_RESET";
    public static final String CMD_GET_TICKET_TEMPLATES = "GET_TICKETS";
    public static final String CMD_SET_WORK_PROFILE = "SET_WORK_PROFILE";
    /**
     * CMD_DISPLAY and EVT_DISPLAY share the value DISPLAY, so a bare string cannot tell a display
     * event from a display command.
     */
    public static final String CMD_DISPLAY = "DISPLAY";
    public static final String CMD_LED_TEST = "LED_TEST";
    public static final String CMD_ID_CODE_TEST = "ID_CODE_TEST";
    public static final String CMD_GET_LOG = "GET_LOG";
    /**
     * The GW1745 log commands use the values GET_GW1745_LOG, PREPARE_LOGS and GET_FILE. GET_FILE
     * goes with the PRM_GW1745_GET_FILE and PRM_GW1745_GET_FILE_RET keys further down.
     */
    public static final String CMD_GET_GW1745_LOG = "GET_GW1745_LOG";
    public static final String CMD_PREPARE_GW1745_LOG = "PREPARE_LOGS";
    public static final String CMD_GET_LOG_FILE_GW1745 = "GET_FILE";
    public static final String CMD_GET_CHECKSUMS = "GET_CHECKSUMS";
    public static final String CMD_GET_STATIC_CONTENT_CHECKSUMS = "GET_STATIC_CONTENT_CHECKSUMS";
    public static final String CMD_GET_APPOINTMENTS_QAGENT = "GET_APPOINTMENTS_QAGENT";
    public static final String CMD_GET_APPOINTMENTS_BRANCH = "GET_APPOINTMENTS_BRANCH";

    public static final String CMD_GET_APPOINTMENT = "GET_APPOINTMENT";

    /**
     * The value drops the GET_ that the field name carries.
     */
    public static final String CMD_GET_QUEUE_FOR_SERVICE = "QUEUE_FOR_SERVICE"; 
    public static final String CMD_GET_ENTRY_POINTS_ON_QAGENT = "GET_ENTRY_POINTS_ON_QAGENT";
    public static final String CMD_CREATE_VISIT_ON_QAGENT = "CREATE_VISIT_ON_QAGENT";
    public static final String CMD_REMOVE_VISIT_ON_QAGENT = "REMOVE_VISIT_ON_QAGENT";

    /**
     * Parameter keys are case-sensitive camel-case strings, with a few short forms such as min, nu
     * and ts. PRM_BRANCH_VERSION and PRM_VERSION both hold version, so they name the same key in
     * any map they are used with.
     */
    public static final String PRM_ARRIVE = "arrive";
    public static final String PRM_BRANCHES = "branches";
    public static final String PRM_BRANCH_AGNOSTIC = "branchAgnostic";
    public static final String PRM_BRANCH_ID = "branchId";
    public static final String PRM_BRANCH_VERSION = "version";
    public static final String PRM_BRANCH_EVENT_TIME = "branchEventTime";
    public static final String PRM_CALL_TIME = "callTime";
    public static final String PRM_CONFIRM_NEEDED = "confirmNeeded";
    public static final String PRM_CUSTOMER = "customer";
    public static final String PRM_CUSTOMERS = "customers";
    public static final String PRM_CUSTOMER_ID = "customerId";
    public static final String PRM_CUSTOMER_IDS = "customerIds";
    public static final String PRM_CUSTOMER_VALIDATION = "validateCustomer";
    public static final String PRM_DATE = "date";
    public static final String PRM_DELAY = "delay";
    public static final String PRM_DELIVERED_SERVICE = "deliveredService";
    public static final String PRM_DELIVERED_SERVICE_NAME = "deliveredServiceName";
    public static final String PRM_DEVICE = "device";
    public static final String PRM_DEVICE_ID = "deviceId";
    public static final String PRM_DEVICE_TYPE = "deviceType";
    public static final String PRM_ENABLE_WIDGETS = "enableWidgets";
    public static final String PRM_ENTER_QUEUE_TIME = "enterQueueTime";
    public static final String PRM_ENTRY_POINT_ID = "entryPointId";
    public static final String PRM_EVENT_TIME = "eventTime";
    public static final String PRM_EVENT_DATA = "eventData";
    public static final String PRM_FILE_PATHS = "filePaths";
    public static final String PRM_FIRST_NAME = "firstName";
    public static final String PRM_FONTS = "fonts";
    public static final String PRM_LAST_NAME = "lastName";
    public static final String PRM_GENDER = "gender";
    /**
     * These two are values for the PRM_GENDER key, not keys themselves.
     */
    public static final String PRM_GENDER_MALE = "male";
    public static final String PRM_GENDER_FEMALE = "female";
    public static final String PRM_IS_CONFIRMED = "isConfirmed";
    public static final String PRM_JOURNEY = "journey";
    public static final String PRM_JOURNEYS = "journeys";
    public static final String PRM_JOURNEY_SCHEDULE = "journeySchedule";
    public static final String PRM_JOURNEY_SCHEDULES = "journeySchedules";
    public static final String PRM_LANGUAGE = "language";
    public static final String PRM_LANGUAGE_ID = "languageId";
    public static final String PRM_LOGIC_ID = "logicId";
    public static final String PRM_MARK = "mark";
    public static final String PRM_MARK_NAME = "markName";
    public static final String PRM_MIN_TIME_BETWEEN_CALL_NEXT = "minTimeBetweenCalls";
    public static final String PRM_MIN_VISIT_DISPLAY_TIME = "minVisitDisplayTime";
    public static final String PRM_MINUTES = "min";
    public static final String PRM_NEEDED = "needed";
    public static final String PRM_NO_USERS = "nu";
    public static final String PRM_ONLY_SERVICEPOINTS = "onlyServicePoints";
    public static final String PRM_OUTCOME = "outcome";
    public static final String PRM_OUTCOME_CODE = "outcomeCode";
    public static final String PRM_OUTCOME_NAME = "outcomeName";
    public static final String PRM_PARAMETER_ID = "parameterId";
    public static final String PRM_PARAMETER_VALUE = "parameterValue";
    public static final String PRM_PLAYLIST = "playlist";
    public static final String PRM_PLAYLISTS = "playlists";
    public static final String PRM_PLAYLIST_SCHEDULE = "playlistSchedule";
    public static final String PRM_PLAYLIST_SCHEDULES = "playlistSchedules";
    public static final String PRM_POOL = "pool";
    public static final String PRM_PRINT_TICKET = "printTicket";
    public static final String PRM_PREVIOUS_COMMAND_RESULT = "prevResult";
    public static final String PRM_QUEUE_ID = "queueId";
    public static final String PRM_QUEUES = "queues";
    public static final String PRM_QUEUE_AGENT_IDS = "qAgentIds";
    public static final String PRM_QUEUE_NAME = "queueName";
    public static final String PRM_SERVICE = "service";
    public static final String PRM_SERVICE_ID = "serviceId";
    public static final String PRM_SERVICE_ORIG_ID = "serviceOrigId";
    public static final String PRM_SERVICES = "services";
    public static final String PRM_SERVICE_INTERNAL_DESC = "serviceIntDesc";
    public static final String PRM_SERVICE_INTERNAL_NAME = "serviceIntName";
    public static final String PRM_SERVICE_EXTERNAL_DESC = "serviceExtDesc";
    public static final String PRM_SERVICE_EXTERNAL_NAME = "serviceExtName";
    public static final String PRM_SERVICE_POINT_ID = "servicePointId";
    public static final String PRM_SERVICE_POINT_LOGIC_ID = "servicePointLogicId";
    public static final String PRM_SERVICE_POINT_NAME = "servicePointName";
    public static final String PRM_INCLUDED_SERVICEPOINTS = "includedServicePoints";
    public static final String PRM_SERVICEPOINTS = "servicePoints";
    public static final String PRM_SET = "set";
    public static final String PRM_SEVERITY = "severity";
    public static final String PRM_SINGLE_SESSION = "singleSession";
    public static final String PRM_STATUS_CODE = "statusCode";
    public static final String PRM_STORE_NEXT = "storeNext";
    public static final String PRM_SURFACE_APPLICATION_ID = "surfaceAppId";
    public static final String PRM_SURFACE_APPLICATION_NAME = "surfaceAppName";
    public static final String PRM_SURFACE_APPLICATIONS = "surfaceApps";
    public static final String PRM_TICKET = "ticket";
    public static final String PRM_TICKETS = "tickets";
    public static final String PRM_TIME = "time";
    public static final String PRM_TIMESTAMP = "ts";
    public static final String PRM_TOT_WAITING_TIME = "totWaitTime";
    /**
     * Holds the text true, which equals Boolean.toString(true) and the text that
     * Boolean.parseBoolean reads as true.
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
    public static final String PRM_VERSION = "version";
    public static final String PRM_VERSIONS = "versions";
    public static final String PRM_VERTICAL_MESSAGE_TEXTINFO = "textInfo";
    public static final String PRM_VISIT_ID = "visitId";
    /**
     * The five custom visit keys differ only in their trailing digit, custom1 to custom5.
     */
    public static final String PRM_VISIT_CUSTOM_1 = "custom1";
    public static final String PRM_VISIT_CUSTOM_2 = "custom2";
    public static final String PRM_VISIT_CUSTOM_3 = "custom3";
    public static final String PRM_VISIT_CUSTOM_4 = "custom4";
    public static final String PRM_VISIT_CUSTOM_5 = "custom5";
    public static final String PRM_VISIT_PARAMETERS = "visitParams";
    public static final String PRM_VISIT_SERVICE = "visitService";
    public static final String PRM_VISIT_VIP_LEVEL = "vipLevel";
    public static final String PRM_VISITS = "visits";
    public static final String PRM_WIDGET_IDENTIFIER = "widgetIdentifier";
    public static final String PRM_WIDGET_VERSION = "widgetVersion";
    public static final String PRM_WAITING_TIME = "waitingTime";
    public static final String PRM_WALK_DIRECT = "walkDirect";
    public static final String PRM_WORK_PROFILE = "workProfile";
    public static final String PRM_WORK_PROFILE_NAME = "workProfileName";

    public static final String PRM_QAGENT_ID = "qAgentId";
    public static final String PRM_FIELDS = "fields";
    public static final String PRM_SEARCH_VALUES = "searchValues";
    public static final String PRM_URI_INFO = "uriInfo";

    /**
     * PRM_APPOINTMENT has the same value, appointment, as STAT_MESSAGE_APPOINTMENT, though the two
     * fields sit in separate groups.
     */
    public static final String PRM_APPOINTMENT = "appointment";
    public static final String PRM_APPOINTMENT_ID = "appointmentId";


    public static final String QAGENT_CENTRAL_HOST_ID = "central";
    /**
     * Connection status as plain ints: 0 for disconnected and 1 for connected.
     */
    public static final int QAGENT_STATUS_DISCONNECTED = 0;
    public static final int QAGENT_STATUS_CONNECTED = 1;

    /**
     * With TRANSLATION_LANG_KEY_EXTERNAL_NAME this gives the first and last segments of the key
     * pattern built by SERVICE_TRANSLATION_KEY_FORMAT.
     */
    public static final String TRANSLATION_LANG_KEY = "service";
    public static final String TRANSLATION_LANG_KEY_EXTERNAL_NAME = "externalname";
    /**
     * The {0} slot takes the first argument. A String is inserted unchanged, so format(new
     * Object[]{"42"}) gives service.42.externalname. A Number goes through the default locale's
     * number format, so an Integer 1234 gives service.1,234.externalname under an English locale.
     */
    public static final MessageFormat SERVICE_TRANSLATION_KEY_FORMAT = new MessageFormat("service.{0}.externalname");

    /**
     * Lower camel-case names for the kinds of statistics message. Visit, appointment and session
     * kinds share this one group.
     */
    public static final String STAT_MESSAGE_BRANCH = "branch";
    public static final String STAT_MESSAGE_BRANCH_GROUP = "branchGroup";
    public static final String STAT_MESSAGE_BRANCH_HIERARCHY = "branchHierarchy";
    public static final String STAT_MESSAGE_APPOINTMENT = "appointment";
    public static final String STAT_MESSAGE_VISIT = "visit";
    public static final String STAT_MESSAGE_STAFF_SESSION = "staffSession";
    public static final String STAT_MESSAGE_SERVICE_POINT_SESSION = "servicePointSession";
    
    public static final String PRM_PROXIED_SECURITY_PRINCIPAL = "proxied.security.principal";
    
   
    /**
     * These configuration keys start with cfm, the same text as APPLICATION_CFM.
     */
    public static String MOD_PARAM_MAX_NO_OF_RECYCLES = "cfm.recycle.max.no.recycles";
    public static String MOD_PARAM_RECYCLE_INSERT_DELAY = "cfm.recycle.insert.delay";

    /**
     * The stat.manager keys split a target into separate host, port and resource entries, plus an
     * enabled switch.
     */
    public static String MOD_PARAM_STAT_MESSAGES_ENABLED = "stat.manager.enabled";
    public static String MOD_PARAM_STAT_HOST_ADDRESS = "stat.manager.address.host";
    public static String MOD_PARAM_STAT_HOST_PORT = "stat.manager.address.port";
    public static String MOD_PARAM_STAT_HOST_RESOURCE = "stat.manager.address.resource";
    
    public static final String MOD_PARAM_SURFACE_CHROME_FRAME = "se.browser.allow.chrome.frame";


    public static final String DEFAULT_TICKET_NAME = "Default Ticket";
    public static final int TICKET_WIDTH = 432;
    public static final int TICKET_HEIGHT = 460;

    /**
     * The request key name and the result key file are paired for the GET_FILE command.
     */
    public static final String PRM_GW1745_GET_FILE = "name";
    public static final String PRM_GW1745_GET_FILE_RET = "file";

    public static final String PRM_GLOBAL_VARIABLE = "globalVariable";

    /**
     * Same value as USER_DIR above.
     */
    public static final String QP_HOME_ENV_PROPERTY = "QP_HOME";
    public static final String UNIT_TEMPLATE_EXPORTED_FILES_DIR = "unittemplate-files";

    /**
     * Widget attribute types are lower-case words: image, audio and font.
     */
    public static final String WIDGET_ATTR_TYPE_IMAGE = "image";
    public static final String WIDGET_ATTR_TYPE_AUDIO = "audio";
    public static final String WIDGET_ATTR_TYPE_FONT = "font";

    public static final String WEB_FONTS_STYLE_SHEET_NAME = "fonts.css";
    public static final String DESCRIPTION = "description";

    /**
     * Address and location labels all use the label. prefix followed by a lower-case name.
     */
    public static final String ADDRESS1 = "label.address1";
    public static final String ADDRESS2 = "label.address2";
    public static final String ADDRESS3 = "label.address3";
    public static final String POSTCODE = "label.postcode";
    public static final String CITY = "label.city";
    public static final String COUNTRY = "label.country";
    public static final String LATITUDE = "label.latitude";
    public static final String LONGITUDE = "label.longitude";

    /**
     * Single lower-case words with no separator, unlike the dotted label keys above.
     */
    public static final String OPENING_HOUR = "openinghour";
    public static final String CLOSING_HOUR = "closinghour";
    
    

    /**
     * Condition value types use leading capitals, and Queue and Queues differ only by the final s.
     * Matching with equals is exact, so queue or QUEUE does not match either one.
     */
    public static final String CONDITION_VALUE_TYPE_QUEUE = "Queue";
    public static final String CONDITION_VALUE_TYPE_QUEUES = "Queues";
    public static final String CONDITION_VALUE_TYPE_ONE_SELECT = "OneSelect";
    public static final String CONDITION_VALUE_TYPE_MULTI_SELECT = "MultiSelect";
    public static final String CONDITION_VALUE_TYPE_TIME = "Time";
    public static final String CONDITION_VALUE_TYPE_NUMERIC = "Numeric";
    public static final String CONDITION_VALUE_TYPE_TEXT = "Text";

}
