/*
 * Holds the shared string, boolean and numeric constants that the rest of the program uses as
 * parameter and session keys, folder and file names, configuration keys, status codes and
 * validation regular expressions. The class has no methods, and every member is a public static
 * final field read directly by other code. Most fields are compile-time constants, so the compiler
 * copies their values into each class that reads them, and a changed value takes effect there only
 * after that class is recompiled. Several fields share one string value under different names, so
 * a map keyed by them treats those names as the same key.
 */
package com.raltarel.qp.constants;

import java.io.File;
import java.text.MessageFormat;

public class QPConstants {
    public static final String APPLICATION_CFM = "cfm";
    public static final String APPLICATION_AAA = "aaa";

    /**
     * BRANCHAPP and BRANCH_AGNOSTIC are the true and false values of one flag, giving each setting
     * a readable name at the call site; DISTRIBUTED/CENTRAL and ENABLED/DISABLED below follow the
     * same pattern, so passing CENTRAL is exactly the same as passing false.
     */
    public static final boolean BRANCHAPP = true;
    public static final boolean BRANCH_AGNOSTIC = false;
    
    public static final boolean DISTRIBUTED = true;
    public static final boolean CENTRAL = false;

    public static final boolean DISABLED = false;
    public static final boolean ENABLED = true;

    // QP Agent and QP Core
    public static final String QP_CORE = "QPCore";
    public static final String QP_AGENT = "QPAgent";
    public static final String QP_AGENT_PRODUCT_NAME = "QP Agent";
    /**
     * The value already ends in ".war", the same text as WAR_SUFFIX further down, so appending
     * WAR_SUFFIX to it would give "jiql.war.war".
     */
    public static final String QP_AGENT_WAR = "jiql.war";
    public static final String DAEMON = "daemon";
    
    // Session parameters
    public static final String SESSION_PRM_RTL = "rtl";
    public static final String SESSION_PRM_LTR = "ltr";
    public static final String SESSION_PRM_FIRST_NAME = "fn";
    public static final String SESSION_PRM_LAST_NAME = "ln";
    public static final String SESSION_PRM_LOCALE = "lc";
    public static final String SESSION_PRM_UID = "uid";
    public static final String SESSION_PRM_APPLICATION = "app";

    // Common parameter point types.
    public static final String ENTRY_POINT  = "entryPoint";
    public static final String PRESENTATION_POINT  = "presentationPoint";
    public static final String SERVICE_POINT = "servicePoint";
    public static final String MANAGEMENT_INFORMATION = "mi";
    public static final String APPOINTMENT = "appointment";
    public static final String APPOINTMENT_ADMIN = "appointmentAdmin";

    // Modules/services.
    public static final String USER_DIR = "QP_HOME";
    /**
     * Bare folder names with no separator, so joining them onto a base needs one added, e.g.
     * "/opt/x" + File.separator + DB_PATH gives "/opt/x/db" where the separator is "/". USER_DIR
     * just above holds "QP_HOME", the same value as QP_HOME_ENV_PROPERTY further down; changing
     * one leaves the other as it is.
     */
    public static final String DEPLOY_PATH = "deploy";
    public static final String DB_PATH = "db";
    public static final String LOGS_PATH = "logs";
    public static final String SCHEMA = "schema";
    public static final String QSYSTEM_EAR = "qSystem.ear";
    public static final String QSYSTEM_PRODUCT_NAME = "QP Central";
    public static final String QSYSTEM_BASE_URL = "qsystem";

    // Script engine variables
    public static final String SCRIPT_EVENT_VARIABLE_NAME = "event";
    public static final String SCRIPT_COMMAND_VARIABLE_NAME = "command";
    public static final String SCRIPT_RESULT_VARIABLE_NAME = "result";
    
    // Default users
    public static final int ANONYMOUS_USER_ID = 0;
    /**
     * Paired with ANONYMOUS_USER_ID (0) just above; the id and the name are separate fields, so
     * changing one does not update the other.
     */
    public static final String ANONYMOUS_USER = "anonymous";

    // Different interpreters for events and commands
    public static final Integer QP_BSON = 0;
    /**
     * QP_BSON (0) and QP_JSON (1) are boxed Integer objects rather than int constants, so they are
     * not inlined into callers and are compared by value through unboxing or equals().
     */
    public static final Integer QP_JSON = 1;
    
    // Miscellaneous
    public static final String NO_BRANCHES_CONFIGURED = "NO_BRANCHES_CONFIGURED";
    /**
     * This is the name of the standard Java system property, not the separator itself;
     * System.getProperty with this key returns the platform separator, the same text as the
     * File.separator used in PATH_TO_JETTY below.
     */
    public static final String FILE_SEPARATOR = "file.separator";
    /**
     * A fully qualified class name kept as plain text, so the compiler does not check it; if that
     * class is moved or renamed, this string has to be changed by hand to keep matching.
     */
    public static final String BASE_INIT_COMMAND_HANDLER_CLASS = "com.raltarel.qp.jiql.core.dm.handlers.BaseInitCommandHandler";

    // QPAgent
    public static final String AGENT_HOME = "AGENT_HOME";
    public static final String AGENT_PATH = "agent";
    public static final String APP_PATH = "app";  
    public static final String BIN_PATH = "bin";
    public static final String CONF_PATH = "conf";
    /**
     * Unlike the bare names around them, CMS_PATH, UNIT_TEMPLATE_PATH and QSYSTEM_PATH begin with
     * a forward slash and may span two segments, so they append directly: "base" + CMS_PATH gives
     * "base/cms/content". They use "/" whatever the platform separator is.
     */
    public static final String CMS_PATH = "/cms/content";
    public static final String UNIT_TEMPLATE_PATH = "/unit/templates";
    public static final String QSYSTEM_PATH = "/qsystem";
    public static final String CMS_DOWNLOAD_COMPLETE = "DOWNLOAD_COMPLETE";
    /**
     * Holds "webapp", the same value as WEBAPP_DIR further down.
     */
    public static final String WEBAPP_PATH = "webapp";
    public static final String AGENT_PROFILES = "agentProfiles";
    /**
     * As a Java regular expression this is a run of one or more characters from the set forward
     * slash, pipe or backslash (a pipe inside a character class is literal), then a folder name of
     * letters, digits and a few punctuation marks, then one more such separator character. In
     * "/agentProfiles/p1/x", find() first matches "/agentProfiles/".
     */
    public static final String AGENT_PROFILE_FOLDER_REGEXP = "[/|\\\\]+[a-zA-Z0-9-_\\.]+[/|\\\\]";
    /**
     * One comma-and-space separated string, not an array; splitting on "," alone leaves a leading
     * space on every name after the first, so "agent.conf, ehcache.xml" gives "agent.conf" and "
     * ehcache.xml" unless each part is trimmed. DB_CONTENT and LANG_CONTENT use the same format,
     * while SECURITY_CONTENT names a single file.
     */
    public static final String CONF_CONTENT = "agent.conf, ehcache.xml, hazelcast.xml, krb5.conf, logbackDaemon.xml, logbackJetty.xml, login.conf, shiro.ini";
    public static final String DB_CONTENT = "qagent-mssql.sql, qagent-oracle.sql";
    public static final String SECURITY_CONTENT = "keystore.jks";
    public static final String LANG_CONTENT = "commonMessages.properties, graphicalDisplayMessages.properties";

    public static final String MEDIA = "media";
    public static final String WIDGETS = "widgets";
    /**
     * Holds "lang", the same value as the parameter key PRM_LANGUAGE below.
     */
    public static final String LANG = "lang";
    public static final String LIB_PATH = "lib";
    public static final String CSS_PATH = "css";
    public static final String IMAGES_PATH = "images";
    public static final String SCRIPTS_PATH = "scripts";
    public static final String SECURITY_PATH = "security";
    public static final String WEBAPP_DIR = "webapp";
    public static final String TEMP_PATH = "tmp";
    public static final String WAR_SUFFIX = ".war";
    
    // QPAgent events
    public static final String PUBLIC_EVENT_PREFIX = "PUBLIC.";
    
    // Parameters
    public static final String PRM_AGENT_PROFILE_ARCHIVE = "agentProfileArchive";
    /**
     * Parameter keys are matched character for character, so the key used to store a value and the
     * one used to read it back must be the same text.
     */
    public static final String PRM_AGENT_PROFILE_ID = "agentProfileId";
    public static final String PRM_AGENT_STATE = "agentState";
    public static final String PRM_ARRIVE = "arrive";
    public static final String PRM_BRANCHES = "branches";
    public static final String PRM_BRANCH_AGNOSTIC = "branchAgnostic";
    public static final String PRM_BRANCH_ID = "branchId";
    public static final String PRM_BRANCH_NAME = "branchName";
    /**
     * Holds "version", the same value as PRM_VERSION below, so in one map the two names address a
     * single entry and one write overwrites the other.
     */
    public static final String PRM_BRANCH_VERSION = "version";
    public static final String PRM_BRANCH_EVENT_TIME = "branchEventTime";
    public static final String PRM_BRANCH_XML_VERSION = "branchXmlVersion";
    public static final String PRM_CALL_TIME = "callTime";
    public static final String PRM_CHANNEL_ID = "channelId";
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
    public static final String PRM_DEVICE_TYPE = "deviceType";
    public static final String PRM_DOWNLOAD_INTERVAL = "dowloadInterval";
    public static final String PRM_DOWNLOAD_URL = "dowloadUrl";
    public static final String PRM_ENABLE_WIDGETS = "enableWidgets";
    public static final String PRM_END_BY_RESET = "endByReset";
    public static final String PRM_ENTER_QUEUE_TIME = "enterQueueTime";
    public static final String PRM_ENTRY_POINT_ID = "entryPointId";
    public static final String PRM_ENTRY_POINT_NAME = "entryPointName";
    public static final String PRM_EVENT_TIME = "eventTime";
    public static final String PRM_EVENT_DATA = "eventData";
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
     * Holds "lang", the same value as LANG above.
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
    public static final String PRM_NAME = "name";
    public static final String PRM_NEEDED = "needed";
    public static final String PRM_MAX_RECYCLES = "maxRecycles";
    public static final String PRM_NO_USERS = "nu";
    public static final String PRM_NEXT_SERVICE_NAME = "nextServiceName";
    public static final String PRM_NEXT_SERVICE_ID = "nextServiceId";
    public static final String PRM_NEXT_QUEUE_ID = "nextQueueId";
    public static final String PRM_ORIG_EVENT_TYPE = "origEventType";
    public static final String PRM_ONLY_SERVICEPOINTS = "onlyServicePoints";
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
    /**
     * The value "prevResult" is shorter than the field name suggests, so a text search for
     * "previousCommandResult" will not find places that use the literal key.
     */
    public static final String PRM_PREVIOUS_COMMAND_RESULT = "prevResult";
    public static final String PRM_PUBLIC_EVENT = "publicEvent";
    public static final String PRM_QUEUE_ID = "queueId";
    public static final String PRM_QUEUES = "queues";
    public static final String PRM_QUEUE_AGENT_IDS = "qAgentIds";
    public static final String PRM_QUEUE_NAME = "queueName";
    public static final String PRM_QUEUE_SERVICE_LEVEL = "queueServiceLevel";
    public static final String PRM_QUEUE_TYPE = "queueType";
    public static final String PRM_SEND_EVENT = "sendEvent";
    public static final String PRM_SENT = "sent";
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
    public static final String PRM_STATUS_CODE = "statusCode";
    public static final String PRM_STORE_NEXT = "storeNext";
    public static final String PRM_SORT_POLICY = "sortPolicy";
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
     * The text "true" equals Boolean.toString(true), and Boolean.parseBoolean returns true for it
     * in any letter case.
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
    /**
     * Holds "version", shared with PRM_BRANCH_VERSION above.
     */
    public static final String PRM_VERSION = "version";
    public static final String PRM_VERSIONS = "versions";
    public static final String PRM_VERTICAL_MESSAGE_TEXTINFO = "textInfo";
    public static final String PRM_VISIT_ID = "visitId";
    /**
     * PRM_VISIT_CUSTOM_1 through PRM_VISIT_CUSTOM_5 give five fixed keys, "custom1" to "custom5";
     * there is no constant for a sixth.
     */
    public static final String PRM_VISIT_CUSTOM_1 = "custom1";
    public static final String PRM_VISIT_CUSTOM_2 = "custom2";
    public static final String PRM_VISIT_CUSTOM_3 = "custom3";
    public static final String PRM_VISIT_CUSTOM_4 = "custom4";
    public static final String PRM_VISIT_CUSTOM_5 = "custom5";
    public static final String PRM_VISIT_PARAMETERS = "visitParams";
    public static final String PRM_VISIT_SERVICE = "visitService" ;
    /**
     * The key's value is only "level", without the "vip" of the field name, and "level" is not
     * used by any other constant here.
     */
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

    // Endpoint parameters
    public static final String PRM_QAGENT_ID = "qAgentId";
    public static final String PRM_FIELDS = "fields";
    public static final String PRM_SEARCH_VALUES = "searchValues";
    public static final String PRM_URI_INFO = "uriInfo";

    // Parameters for appointments
    public static final String PRM_APPOINTMENT = "appointment";
    public static final String PRM_APPOINTMENT_ID = "appointmentId";
    public static final String PRM_APPOINTMENT_STATUS = "appointmentStatus";
    public static final String PRM_APPOINTMENT_START_TIME = "appointmentStartTime";
    public static final String PRM_APPOINTMENT_UPDATE_TIME = "appointmentUpdateTime";

    // Add/update/delete commands
    public static final String PRM_ADD = "A";
    /**
     * PRM_ADD, this and PRM_DELETE are the single upper-case letters "A", "U" and "D"; under
     * String.equals a lower-case "a" matches none of them.
     */
    public static final String PRM_UPDATE = "U";
    public static final String PRM_DELETE = "D";

    // QAgent
    public static final String PRM_CENTRAL = "central";
    /**
     * Holds "central", the same value as PRM_CENTRAL just above.
     */
    public static final String QAGENT_CENTRAL_HOST_ID = "central";
    public static final String QAGENT_CENTRAL_DEFAULT_NAME = "Central CFM Engine";
    /**
     * A boxed Integer like QP_BSON, so it is not inlined into callers.
     */
    public static final Integer QAGENT_DEFAULT_SYSTEM_PARAMETER_ID = 0;
    
    // Translations
    public static final String TRANSLATION_LANG_KEY = "service";
    public static final String TRANSLATION_LANG_KEY_EXTERNAL_NAME = "externalname";
    /**
     * A shared MessageFormat whose pattern has one placeholder: format(new Object[]{"ticket"})
     * returns "service.ticket.externalname". A numeric argument is formatted in the default
     * locale's number style, so 1234 becomes "1,234" in an English locale, while passing the id as
     * a String keeps its digits unchanged. The two fixed words repeat TRANSLATION_LANG_KEY and
     * TRANSLATION_LANG_KEY_EXTERNAL_NAME and have to be edited together with them.
     */
    public static final MessageFormat SERVICE_TRANSLATION_KEY_FORMAT = new MessageFormat("service.{0}.externalname");
    
    // Statistics messages
    public static final String STAT_MESSAGE_BRANCH = "branch";
    public static final String STAT_MESSAGE_BRANCH_GROUP = "branchGroup";
    public static final String STAT_MESSAGE_BRANCH_HIERARCHY = "branchHierarchy";
    /**
     * Holds "appointment", the same value as APPOINTMENT and PRM_APPOINTMENT above.
     */
    public static final String STAT_MESSAGE_APPOINTMENT = "appointment";
    public static final String STAT_MESSAGE_VISIT = "visit";
    public static final String STAT_MESSAGE_STAFF_SESSION = "staffSession";
    public static final String STAT_MESSAGE_SERVICE_POINT_SESSION = "servicePointSession";
    
    // Security
    public static final String PRM_PROXIED_SECURITY_PRINCIPAL = "proxiedPrincipal";
    public static final String PRM_PROXIED_REMOTE_HOST = "proxiedRemoteHost";
    
    // Ticket stuff
    public static final String DEFAULT_TICKET_NAME = "Default Ticket";
    /**
     * TICKET_WIDTH and TICKET_HEIGHT are int compile-time constants, so each caller keeps the
     * value it was compiled with until it is rebuilt.
     */
    public static final int TICKET_WIDTH = 432;
    public static final int TICKET_HEIGHT = 460;

    // Parameters for GW1745
    public static final String PRM_GW1745_GET_FILE = "name";
    /**
     * PRM_GW1745_GET_FILE holds "name" and this field holds "file", the same values as PRM_NAME
     * and PRM_FILE, so both pairs are different names for the same keys.
     */
    public static final String PRM_GW1745_GET_FILE_RET = "file";

    public static final String PRM_GLOBAL_VARIABLE = "globalVariable";

    // QP environment
    public static final String QP_HOME_ENV_PROPERTY = "QP_HOME";
  
    // Export unit templates
    public static final String UNIT_TEMPLATE_EXPORTED_FILES_DIR = "unittemplate-files";    
    
    // Widget
    public static final String WIDGET_ATTR_TYPE_IMAGE = "image";
    public static final String WIDGET_ATTR_TYPE_AUDIO = "audio";
    public static final String WIDGET_ATTR_TYPE_FONT = "font";
    public static final String WEB_FONTS_STYLE_SHEET_NAME = "fonts.css";
    
    // resource bundles
    public static final String DESCRIPTION = "description";
    /**
     * Most resource bundle keys here carry a "label." prefix, but DESCRIPTION, OPENING_HOUR and
     * CLOSING_HOUR do not, so each lookup must use the constant exactly as written, without adding
     * or removing the prefix.
     */
    public static final String ADDRESS1 = "label.address1";
    public static final String ADDRESS2 = "label.address2";
    public static final String ADDRESS3 = "label.address3";
    public static final String POSTCODE = "label.postcode";
    public static final String CITY = "label.city";
    public static final String COUNTRY = "label.country";
    public static final String LATITUDE = "label.latitude";
    public static final String LONGITUDE = "label.longitude";
    public static final String RESET_TIME = "label.reset.time";
    public static final String OPENING_HOUR = "openinghour";
    public static final String CLOSING_HOUR = "closinghour";

    // Validation patterns
    public static final String REGEX_FLOATING_POINT_NUMBER = "^[-]?[0-9]*\\.?[0-9]*([-]?[0-9]+)?$";
    /**
     * REGEX_FLOATING_POINT_NUMBER just above accepts forms such as "-12.5", "3." and ".5". This
     * pattern accepts an hour from 0 to 23, with an optional leading zero below 20, then a colon
     * and exactly two minute digits: "9:05", "09:05" and "23:59" match, while "24:00" and "9:5" do
     * not.
     */
    public static final String REGEX_TIME_FORMAT = "^([0-9]|0[0-9]|1[0-9]|2[0-3]):[0-5][0-9]$";
    // Condition value types
    public static final String CONDITION_VALUE_TYPE_QUEUE = "Queue";
    /**
     * Condition value type names start with a capital letter, and "queue" in lower case equals
     * none of them.
     */
    public static final String CONDITION_VALUE_TYPE_QUEUES = "Queues";
    public static final String CONDITION_VALUE_TYPE_ONE_SELECT = "OneSelect";
    public static final String CONDITION_VALUE_TYPE_MULTI_SELECT = "MultiSelect";
    public static final String CONDITION_VALUE_TYPE_TIME = "Time";
    public static final String CONDITION_VALUE_TYPE_NUMERIC = "Numeric";
    public static final String CONDITION_VALUE_TYPE_TEXT = "Text";
    /**
     * Dotted keys like this one, through INTERPRETER_TYPE below, follow a different naming style
     * from the parameter keys above. AGENT_CONF's value "agent.conf" is also the first file name
     * in CONF_CONTENT.
     */
    public static final String COMMUNICATION_DEFAULT_COMMAND_TIMEOUT = "communication.default.command.timeout";
    public static final String QP_MOBILE_CLOUD_URL = "qp.mobile.cloud.url";
    public static final String AGENT_ID="agent.id";
    public static final String AGENT_IP_ADDRESS = "agent.ipAddress";
    public static final String AGENT_HTTP_PORT = "agent.http.port";
    public static final String AGENT_HTTPS_ENABLED = "agent.https.enabled";
    public static final String AGENT_NAME = "agent.name";
    public static final String AGENT_CONF = "agent.conf";
    /**
     * Needs one or more labels, each followed by a dot and 1 to 63 characters long with a letter
     * or digit at both ends and hyphens only inside, then a final part of 2 to 6 letters.
     * "my-host.example.com" matches, but "localhost" has no dot and does not. Without anchors,
     * find() can match inside longer text, while matches() needs the whole input to fit.
     */
    public static final String HOSTNAME_REGEX = "([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,6}";
    public static final String INTERPRETER_TYPE = "interpreter.type";
    public static final String IPV4_ADDRESS_REGEX = "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
    /**
     * Needs a two-digit hour from 00 to 23, unlike REGEX_TIME_FORMAT, which also takes "9:05".
     * With no anchors, find() on "x12:30y" succeeds, while matches() needs exactly "12:30".
     */
    public static final String HOUR_AND_MINUTE_REGEXP = "([0-1][0-9]|2[0-3]):[0-5][0-9]";
    /**
     * An anchored "HH:mm-HH:mm" range such as "08:00-17:30". Only the form of each end is checked,
     * so "17:30-08:00" matches as well.
     */
    public static final String HOUR_AND_MINUTE_INTERVALL_REGEX = "^([0-1][0-9]|2[0-3]):[0-5][0-9]\\-([0-1][0-9]|2[0-3]):[0-5][0-9]$";
    // Logback configuration
    public static final String LOGBACK_CONFIGURATION_FILE_SYSTEM_PROPERTY = "logback.configurationFile";
    /**
     * Built when the class loads from File.separator, so it is not a compile-time constant and
     * depends on the running platform: "/app/jetty" where the separator is "/", and "\app\jetty"
     * on Windows. It starts with a separator so it can follow a base directory directly.
     */
    public static final String PATH_TO_JETTY = File.separator + APP_PATH + File.separator + "jetty";
    /**
     * Gives "/conf/logbackJetty.xml" where the separator is "/"; the file name also appears in
     * CONF_CONTENT. LOGBACK_CONFIGURATION_FILE_SYSTEM_PROPERTY just above is the system property
     * that Logback reads for the path of its configuration file.
     */
    public static final String PATH_TO_JETTY_LOGBACK_CONFIGURATION_FILE = File.separator + CONF_PATH + File.separator + "logbackJetty.xml";
    
    /**
     * Database type names in lower case. DB_CONTENT lists script files only for "mssql" and
     * "oracle", and SQLSERVER's value "sqlserver" differs from the "mssql" in those file names.
     */
    public static final String H2 = "h2";
    public static final String SQLSERVER = "sqlserver";
    public static final String ORACLE = "oracle";
    public static final String QP_DAEMON_PRODUCT_NAME = "QP Daemon";
    public static final String QP_DAEMON_JAR = "qp-agent-daemon.jar";
    
    // User configured scripts for pre/post deployment
    public static final String PRE_DEPLOY_GROOVY = "preDeploy.groovy" ;
    /**
     * PRE_DEPLOY_GROOVY and this field are plain file names with no folder part.
     */
    public static final String POST_DEPLOY_GROOVY = "postDeploy.groovy" ;
    
    // Script step status codes
    public static final String OK = "Y";
    /**
     * OK and NOT_OK are the single letters "Y" and "N", compared case-sensitively.
     */
    public static final String NOT_OK = "N";
    
    // Unit Template Type <unitTemplateType> 
    public static final String UTT_ENTRY_POINT = "ENTRY_POINT";
    /**
     * Unit template type values are upper case with underscores, so "ENTRY_POINT" here and
     * ENTRY_POINT's "entryPoint" above are different strings and cannot be swapped for each other.
     */
    public static final String UTT_SERVICE_POINT = "SERVICE_POINT";
    public static final String UTT_DISPLAY_POINT = "DISPLAY_POINT";
    public static final String UTT_DEVICE_CONTROLLER = "DEVICE_CONTROLLER"; 


}
