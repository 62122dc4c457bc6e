/*
 * Holds the fixed string identifiers for commands, grouped by purpose: agent and daemon status and
 * control, lookups of configuration and files, device tests, log retrieval, checksum queries,
 * appointments, customer proxy calls and queue agent calls. The class has no methods and no state
 * beyond these values. Every field is a static final String set from a literal, so Java copies
 * each value into referencing code at compile time, and changing a value means recompiling every
 * user.
 */
package com.raltarel.qp.constants;

/**
 * The Commands constants are identifiers used to query and give work to agents
 * within the system.
 *
 */

public class CommandConstants {

    /**
     * The name says JIQL but the value is "AGENT_STATUS"; only the value string is compared, so
     * matching code sees AGENT_STATUS.
     */
    public final static String CMD_JIQL_STATUS = "AGENT_STATUS";
    public final static String CMD_DAEMON_STATUS = "DAEMON_STATUS";

    public final static String CMD_DAEMON_STOP_CONTAINER = "DAEMON_STOP_CONTAINER";
    public final static String CMD_DAEMON_START_CONTAINER = "DAEMON_START_CONTAINER";
    public final static String CMD_DAEMON_DEPLOY = "DAEMON_DEPLOY";
    public final static String CMD_DAEMON_RESET_DATABASE = "DAEMON_RESET_DATABASE";
    public final static String CMD_DAEMON_RESET_CFM_LOGIC = "DAEMON_RESET_CFM_LOGIC";
    /**
     * The daemon and JIQL media-synchronized checks have distinct values, so the two targets can
     * be told apart by the value alone.
     */
    public final static String CMD_DAEMON_IS_MEDIA_SYNCHRONIZED = "DAEMON_IS_MEDIA_SYNCHRONIZED";
    public final static String CMD_JIQL_IS_MEDIA_SYNCHRONIZED = "JIQL_IS_MEDIA_SYNCHRONIZED";
    public final static String CMD_JIQL_SYNCHRONIZE_PROFILE = "JIQL_SYNCHRONIZE_PROFILE";

    public final static String CMD_INIT = "INIT";

    public final static String CMD_CHECK_WIDGET_VERSION = "CHK_WIDGET_VERSION";
    public final static String CMD_GET_BRANCH = "GET_BRANCH";
    public final static String CMD_GET_BRANCHES = "GET_BRANCHES";
    public final static String CMD_GET_FONTS = "GET_FONTS";
    /**
     * This value and CMD_GET_PLAYLIST_SCHEDULES keep the CMD_ prefix inside the string, unlike the
     * other lookups, so a receiver must match the full text including that prefix.
     */
    public final static String CMD_GET_JOURNEY_SCHEDULES = "CMD_GET_JOURNEY_SCHEDULES";
    public final static String CMD_GET_LDAP_MAPPINGS = "GET_LDAP_MAPPINGS";
    public final static String CMD_GET_PLAYLIST_SCHEDULES = "CMD_GET_PLAYLIST_SCHEDULES";
    public final static String CMD_GET_SERVICE = "GET_SERVICE";
    public final static String CMD_GET_SURFACE_APPLICATION = "GET_SURFACE_APP";
    public final static String CMD_GET_SURFACE_APPLICATIONS = "GET_SURFACE_APPS";
    public final static String CMD_GET_SURFACE_APPLICATION_IDS = "GET_SURFACE_APPS_IDS";
    public final static String CMD_GET_SYSTEM_USERS = "GET_SYSTEM_USERS";
    public final static String CMD_GET_UNIT = "GET_UNIT";
    public final static String CMD_GET_USERS = "GET_USERS";
    public final static String CMD_GET_USER = "GET_USER";
    /**
     * The list and delete values are shortened to "LS_FILES" and "RM_FILES", so the value cannot
     * be derived from the field name.
     */
    public final static String CMD_LIST_FILES = "LS_FILES";
    public final static String CMD_GET_FILES = "GET_FILES";
    public final static String CMD_DELETE_FILES = "RM_FILES";
    public final static String CMD_PREPARE_LOG_FILES = "PREPARE_LOGS";
    public final static String CMD_PRINT = "PRINT";

    public final static String CMD_STANDALONE_INIT = "INIT_STANDALONE_CFG";
    public final static String CMD_RESET_CFM = "RESET_CFM";
    public final static String CMD_RESET_CFM_MEDIA = "RESET_CFM_MEDIA";
    public final static String CMD_GET_TICKET_TEMPLATES = "GET_TICKETS";
    public final static String CMD_SET_WORK_PROFILE = "SET_WORK_PROFILE";
    public final static String CMD_DISPLAY = "DISPLAY";

    public final static String CMD_LED_TEST = "LED_TEST";
    public final static String CMD_ID_CODE_TEST = "ID_CODE_TEST";

    // GW1745
    public final static String CMD_GET_LOG = "GET_LOG";
    public final static String CMD_GET_GW1745_LOG = "GET_GW1745_LOG";
    /**
     * This value equals CMD_PREPARE_LOG_FILES, both being "PREPARE_LOGS"; it is the only pair in
     * the class that shares a value, so code comparing strings cannot tell which of the two
     * constants was used.
     */
    public final static String CMD_PREPARE_GW1745_LOG = "PREPARE_LOGS";
    /**
     * "GET_FILE" differs from CMD_GET_FILES only by the trailing S, so only an exact comparison
     * keeps them apart.
     */
    public final static String CMD_GET_LOG_FILE_GW1745 = "GET_FILE";

    public static final String CMD_GET_CHECKSUMS = "GET_CHECKSUMS";
    public static final String CMD_GET_STATIC_CONTENT_CHECKSUMS = "GET_STATIC_CONTENT_CHECKSUMS";
    public static final String CMD_GET_AGENT_PROFILE_CHECKSUMS = "GET_AGENT_PROFILE_CHECKSUMS";
    public static final String CMD_GET_UNIT_TEMPLATE_CHECKSUMS = "GET_UNIT_TEMPLATE_CHECKSUMS";
    //Appointment command
    public final static String CMD_GET_APPOINTMENTS_BRANCH = "GET_APPOINTMENTS_BRANCH";
    public final static String CMD_GET_APPOINTMENT = "GET_APPOINTMENT";
    public final static String CMD_GET_LAST_UPDATE_TIME = "GET_LAST_UPDATE_TIME";
    public final static String CMD_UPDATE_APPOINTMENT_STATUS = "UPDATE_APPOINTMENT_STATUS";

    //Cli proxy
    public final static String CMD_PROXY_FIND_CUSTOMERS = "FIND_CUSTOMERS";
    public final static String CMD_PROXY_IDENTIFY_CUSTOMERS = "IDENTIFY_CUSTOMERS";
    public final static String CMD_PROXY_CREATE_CUSTOMER= "CREATE_CUSTOMER";
    public final static String CMD_PROXY_UPDATE_CUSTOMER= "UPDATE_CUSTOMER";
    public final static String CMD_PROXY_DELETE_CUSTOMER= "DELETE_CUSTOMER";
    public final static String CMD_PROXY_GET_CUSTOMER= "GET_CUSTOMER";
    public final static String CMD_PROXY_VALIDATE_CUSTOMER= "VALIDATE_CUSTOMER";

    // QAGENT CLI
    public final static String CMD_GET_QUEUE_FOR_SERVICE = "QUEUE_FOR_SERVICE";
    public final static String CMD_GET_ENTRY_POINTS_ON_QAGENT = "GET_ENTRY_POINTS_ON_QAGENT";
    public final static String CMD_CREATE_VISIT_ON_QAGENT = "CREATE_VISIT_ON_QAGENT";
    public final static String CMD_REMOVE_VISIT_ON_QAGENT = "REMOVE_VISIT_ON_QAGENT";
}
