/*
 * Holds the fixed string identifiers for events in the internal messaging system, covering
 * branches, connections, journeys and playlists, file downloads, agent lifecycle and media sync,
 * appointments, and user, widget and configuration updates. Every value in the class is distinct.
 * As static final String fields set from literals, the values are copied into referencing code at
 * compile time, so a change needs every user rebuilt.
 */
package com.raltarel.qp.constants;

/**
 * Constants for events used in QP internal messaging system
 *
 */

public class EventConstants {

    public static final String EVT_BRANCH_BLOCKED = "BRANCH_BLOCKED";
    public static final String EVT_BRANCH_DELETE = "BRANCH_DELETE";
    public static final String EVT_BRANCH_DEPLOYED = "BRANCH_DEPLOYED";
    public static final String EVT_BRANCH_DISABLED = "BRANCH_DISABLED";
    public static final String EVT_BRANCH_HIERARCHY_UPDATE = "BRANCH_HIERARCHY_UPDATE";
    public static final String EVT_BRANCH_PUBLISH = "BRANCH_PUBLISH";
    public static final String EVT_BRANCH_PUBLISH_FAIL = "BRANCH_PUBLISH_FAIL";
    public static final String EVT_CONNECTION_ESTABLISHED = "CONNECTION_ESTABLISHED";
    public static final String EVT_CONNECTION_LOST = "CONNECTION_LOST";
    public static final String EVT_DELETE_JOURNEY = "DELETE_JOURNEY";
    public static final String EVT_DELETE_PLAYLIST = "DELETE_PLAYLIST";
    /**
     * Some values repeat the EVT_ prefix inside the string, as here and in the agent reset, media
     * and profile events, while others, such as "BRANCH_DELETE", do not; receivers must match the
     * full string.
     */
    public static final String EVT_DOWNLOAD_FILE_DIRECTLY = "EVT_DOWNLOAD_FILE_DIRECTLY";
    public static final String EVT_DOWNLOAD_FILE_WHEN_ALLOWED = "EVT_DOWNLOAD_FILE_WHEN_ALLOWED";
    /**
     * "DISPLAY" is also the value of CommandConstants.CMD_DISPLAY, so code that handles both
     * commands and events cannot separate them by this string alone.
     */
    public static final String EVT_DISPLAY = "DISPLAY";
    // agent events
    public static final String EVT_AGENT_START = "AGENT_START";
    public static final String EVT_AGENT_STOP = "AGENT_STOP";
    public static final String EVT_AGENT_DEPLOY = "AGENT_DEPLOY";
    public static final String EVT_AGENT_UNDEPLOY = "AGENT_UNDEPLOY";
    public static final String EVT_AGENT_REDEPLOY = "AGENT_REDEPLOY";
    /**
     * Reset results come as separate DONE and FAILED values for CFM and for CFM media, four
     * constants in all.
     */
    public static final String EVT_AGENT_RESET_CFM_MEDIA_DONE = "EVT_AGENT_RESET_CFM_MEDIA_DONE";
    public static final String EVT_AGENT_RESET_CFM_MEDIA_FAILED = "EVT_AGENT_RESET_CFM_MEDIA_FAILED";
    public static final String EVT_AGENT_RESET_CFM_DONE = "EVT_AGENT_RESET_CFM_DONE";
    public static final String EVT_AGENT_RESET_CFM_FAILED = "EVT_AGENT_RESET_CFM_FAILED";
    public static final String EVT_AGENT_RESTART = "AGENT_RESTART";
    public static final String EVT_AGENT_PUBLISHED = "AGENT_PUBLISHED";
    public static final String EVT_AGENT_MEDIA_UP_TO_DATE = "EVT_AGENT_MEDIA_UP_TO_DATE";
    /**
     * Media sync has START, COMPLETE, FAILED and UP_TO_DATE values, each a distinct string.
     */
    public static final String EVT_AGENT_MEDIA_SYNC_COMPLETE = "EVT_AGENT_MEDIA_SYNC_COMPLETE";
    public static final String EVT_AGENT_MEDIA_SYNC_START = "EVT_AGENT_MEDIA_SYNC_START";
    public static final String EVT_AGENT_MEDIA_SYNC_FAILED = "EVT_AGENT_MEDIA_SYNC_FAILED";
    public static final String EVT_AGENT_SYNCHRONIZE_PROFILE = "EVT_AGENT_SYNCHRONIZE_PROFILE";
    //appointment
    public static final String EVT_CREATE_APPOINTMENT = "CREATE_APPOINTMENT";
    public static final String EVT_UPDATE_APPOINTMENT = "UPDATE_APPOINTMENT";
    public static final String EVT_DELETE_APPOINTMENT = "DELETE_APPOINTMENT";

    public static final String EVT_DAEMON_STATE = "DAEMON_STATE";
    public static final String EVT_FILE_EVENT = "FILE_EVENT";
    public static final String EVT_MEDIA_UPDATED = "MEDIA_UPDATED";
    public static final String EVT_PARAMETER_UPDATE = "EVT_PARAMETER_UPDATE";
    public static final String EVT_QAGENT_ENABLED = "QAGENT_ENABLED";
    /**
     * "RESET" is a prefix of "RESET_COMMIT", so only a full comparison separates the two.
     */
    public static final String EVT_RESET = "RESET";
    public static final String EVT_RESET_COMMIT = "RESET_COMMIT";
    public static final String EVT_SEND_FAULT = "SEND_FAULT";
    public static final String EVT_STATUS = "STATUS";
    public static final String EVT_SYNC_WIDGET_METADATA = "SYNC_WIDGET_METADATA";
    /**
     * The value is shortened to "SYSCONFIG_RETRIEVED", just as EVT_TICKET_TEMPLATE_DELETE maps to
     * "TICKET_DELETE" and EVT_USER_DELETE to "USER_DEL".
     */
    public static final String EVT_SYSTEM_CONFIG_RETRIEVED = "SYSCONFIG_RETRIEVED";
    public static final String EVT_TICKET_TEMPLATE_DELETE = "TICKET_DELETE";
    public static final String EVT_UNITID_IN_USE = "UNITID_IN_USE";
    public static final String EVT_UPDATE_JOURNEY = "UPDATE_JOURNEY";
    public static final String EVT_UPDATE_JOURNEY_SCHEDULES = "UPDATE_JOURNEY_SCHEDULES";
    public static final String EVT_UPDATE_PLAYLIST = "UPDATE_PLAYLIST";
    public static final String EVT_UPDATE_PLAYLIST_SCHEDULES = "UPDATE_PLAYLIST_SCHEDULES";
    public static final String EVT_UPLOAD_LOGS = "UPLOAD_LOGS";
    public static final String EVT_USER_DELETE = "USER_DEL";
    public static final String EVT_USER_PUBLISH = "EVT_USER_PUBLISH";
    /**
     * "USER_UPDATE" and "USER_UPDATED" on the next line differ by one trailing letter and are
     * separate events.
     */
    public static final String EVT_USER_UPDATE = "USER_UPDATE";
    public static final String EVT_USER_UPDATED = "USER_UPDATED";
    public static final String EVT_WIDGET_AVAILABLE = "WIDGET_AVAILABLE";
    public static final String EVT_WIDGET_DOWNLOAD = "WIDGET_DOWNLOAD";
    public static final String EVT_WORK_PROFILE = "WORK_PROFILE";

}
