package com.raltarel.qp.constants;

/**
 * Event ids used to communicate with the relay:QPEventTopic
 */
public class EventConstants {
/**
* Central: Used to tell CFM branches to prepare and publish the active menu
*/
  public static final String EVT_BRANCH_PUBLISH = "BRANCH_PUBLISH";
  
  /**
  * Central: Used to tell CFM branches that menu publishing failed
  */
    public static final String EVT_BRANCH_PUBLISH_FAIL = "BRANCH_PUBLISH_FAIL";
  
  
  /**
  * Branch: Used to tell the CFM agent that the deploy is done and the branch is reachable again 
  */
  public static final String EVT_BRANCH_DEPLOYED = "BRANCH_DEPLOYED";
  
  /**
  * Branch: Used to tell the CFM agent to disable the service ("is open") 
  */
    public static final String EVT_BRANCH_DISABLED = "BRANCH_DISABLED";
    
    /**
     * The quoted value, not the field name, is the event id. Renaming a field keeps the id, but
     * editing the quoted text changes it. Every value in this class is distinct, so a new id must
     * not reuse one.
     */
    public static final String EVT_BRANCH_BLOCKED = "BRANCH_BLOCKED";
    
    public static final String EVT_BRANCH_HIERARCHY_UPDATE = "BRANCH_HIERARCHY_UPDATE";

    public static final String EVT_BRANCH_DELETE = "BRANCH_DELETE";

    /**
  * (Branch): Used to tell the CFM agent to start a file sync process
  */
  public static final String EVT_FILE_EVENT = "FILE_EVENT";








  /**
  * Agent: New screen display
  */
  public static final String EVT_DISPLAY = "DISPLAY";
  public static final String EVT_MEDIA_UPDATED = "MEDIA_UPDATED";
  public static final String EVT_WIDGET_DOWNLOAD = "WIDGET_DOWNLOAD";
  public static final String EVT_QAGENT_ENABLED = "QAGENT_ENABLED";
  public static final String EVT_CONNECTION_ESTABLISHED = "CONNECTION_ESTABLISHED";
  public static final String EVT_CONNECTION_LOST = "CONNECTION_LOST";
  public static final String EVT_RESET = "RESET";
    /**
     * RESET and RESET_COMMIT are distinct ids.
     */
    public static final String EVT_RESET_COMMIT = "RESET_COMMIT";

    public static final String EVT_AGENT_START = "AGENT_START";
  public static final String EVT_AGENT_STOP = "AGENT_STOP";
  public static final String EVT_AGENT_DEPLOY = "AGENT_DEPLOY";
  public static final String EVT_AGENT_UNDEPLOY = "AGENT_UNDEPLOY";
  public static final String EVT_AGENT_REDEPLOY = "AGENT_REDEPLOY";
  //Push published config to all branches after the entire deploy process has finished
  public static final String EVT_AGENT_PUBLISHED = "AGENT_PUBLISHED";
  /**
   * Unlike EVT_AGENT_START and its neighbours, this value keeps the "EVT_" prefix, so the id sent
   * is "EVT_AGENT_SYNCHRONIZE_PROFILE", not "AGENT_SYNCHRONIZE_PROFILE".
   */
  public static final String EVT_AGENT_SYNCHRONIZE_PROFILE = "EVT_AGENT_SYNCHRONIZE_PROFILE";
  
  /**
   * Reset outcomes come as done/failed pairs, one pair for media and one for the whole CFM reset.
   * That gives four separate ids.
   */
  public static final String EVT_AGENT_RESET_CFM_MEDIA_DONE = "EVT_AGENT_RESET_CFM_MEDIA_DONE";
  public static final String EVT_AGENT_RESET_CFM_MEDIA_FAILED = "EVT_AGENT_RESET_CFM_MEDIA_FAILED";
  public static final String EVT_AGENT_RESET_CFM_DONE = "EVT_AGENT_RESET_CFM_DONE";
  public static final String EVT_AGENT_RESET_CFM_FAILED = "EVT_AGENT_RESET_CFM_FAILED";
  
  public static final String EVT_AGENT_RESTART = "AGENT_RESTART";
  /**
   * Media sync uses four ids: start, complete, failed, and an up-to-date id that is separate from
   * complete.
   */
  public static final String EVT_AGENT_MEDIA_UP_TO_DATE = "EVT_AGENT_MEDIA_UP_TO_DATE";
  public static final String EVT_AGENT_MEDIA_SYNC_COMPLETE = "EVT_AGENT_MEDIA_SYNC_COMPLETE";
  public static final String EVT_AGENT_MEDIA_SYNC_START = "EVT_AGENT_MEDIA_SYNC_START";
  public static final String EVT_AGENT_MEDIA_SYNC_FAILED = "EVT_AGENT_MEDIA_SYNC_FAILED";

  /**
   * Profile sync has start, complete and stop ids but no failed id, unlike media sync above.
   */
  public static final String EVT_AGENT_PROFILE_SYNC_START = "EVT_AGENT_PROFILE_SYNC_START";
  public static final String EVT_AGENT_PROFILE_SYNC_COMPLETE = "EVT_AGENT_PROFILE_SYNC_COMPLETE";
  public static final String EVT_AGENT_PROFILE_SYNC_STOP = "EVT_AGENT_PROFILE_SYNC_STOP";

  /**
  * Create a new appointment sync
  */
  public static final String EVT_CREATE_APPOINTMENT = "CREATE_APPOINTMENT";

  /**
  * Update appointment sync
  */
  public static final String EVT_UPDATE_APPOINTMENT = "UPDATE_APPOINTMENT";

  /**
  * Delete a new appointment sync
  */
  public static final String EVT_DELETE_APPOINTMENT = "DELETE_APPOINTMENT";

  /**
   * Remove a user in the agents ldap proxy. EVENT_DATA: The id of the user.
   */
  public static final String EVT_USER_DELETE = "USER_DEL";

  /**
   * Add a new, or update a user in the agents ldap proxy. EVENT_DATA: The id of
   * the user.
   */
  public static final String EVT_USER_UPDATE = "USER_UPDATE";

  /**
   * Separate from EVT_USER_UPDATE above: "USER_UPDATED" and "USER_UPDATE" differ by one letter and
   * are two distinct ids.
   */
  public static final String EVT_USER_UPDATED = "USER_UPDATED";

  /**
   * Get a new copy of the ldap user list. EVENT_DATA: The branchId of the new
   * branch.
   */
  public static final String EVT_USER_PUBLISH = "EVT_USER_PUBLISH";

  /**
   * Get a new copy of the ldap system user list. EVENT_DATA: null
   */
  public static final String EVT_SYSTEM_USER_PUBLISH = "EVT_SYSTEM_USER_PUBLISH";

  /**
   * The value is "SYSCONFIG_RETRIEVED", not the field name, so search by the quoted string when
   * tracing this event.
   */
  public static final String EVT_SYSTEM_CONFIG_RETRIEVED = "SYSCONFIG_RETRIEVED";
  
 
  public static final String EVT_WORK_PROFILE = "WORK_PROFILE";

  /*
   * Delete a journey config at each branch
   * 
   * Event data is list of branch ids.
   */
  public static final String EVT_DELETE_JOURNEY = "DELETE_JOURNEY";

  /*
   * Update a journey config at each branch
   * 
   * Event data is journey u id.
   */
  public static final String EVT_UPDATE_JOURNEY = "UPDATE_JOURNEY";

  /*
   * Update a journey schedules config at each branch
   * 
   * Event data is a list of u id's for journeys to be updated.
   */
  public static final String EVT_UPDATE_JOURNEY_SCHEDULES = "UPDATE_JOURNEY_SCHEDULES";

	/*
   * Delete playlist of saucer agent
   * 
   * Event data is a list ids for playlist, list of playlist id's.
   */
  public static final String EVT_DELETE_PLAYLIST = "DELETE_PLAYLIST";
  
  /*
   * Delete a ticket template
   */
  public static final String EVT_TICKET_TEMPLATE_DELETE = "TICKET_DELETE";
  
	/*
   * Update a playlist at saucer agent
   * 
   * Event data is a list of u id's for saucer playlist to be updated.
   */
  public static final String EVT_UPDATE_PLAYLIST = "UPDATE_PLAYLIST";

  /*
   * Update a playlist schedules config at saucer agent
   * 
   * Event data is a list of u id's for playlist to be updated.
   */
  public static final String EVT_UPDATE_PLAYLIST_SCHEDULES = "UPDATE_PLAYLIST_SCHEDULES";

  public static final String EVT_SYNC_WIDGET_METADATA = "SYNC_WIDGET_METADATA";

  /*
   * This event is fired when a widget has the availability status "available"
   * and it's about to be unregistered and marked for deleting.
   */
  public static final String EVT_WIDGET_AVAILABLE = "WIDGET_AVAILABLE";

  /*
   * Sends events back from a Saucer to CFM Agent for displaying messages and to
   * write in history log.
   */
  public static final String EVT_STATUS = "STATUS";
  /*
   * Event fired by an CP central or agent in order to make the other party aware of the
   * central/agent state
   * 
   * Event data message part be AgentStateEnum or CenterState
   */
  public static final String EVT_DAEMON_STATE = "DAEMON_STATE";
/*
 * Event fired within a server inside the agent or central. The protocoll should match a specificed
 * profile protocol in CP.
 * 
 * Event data is the params that should be sent with the protocol message
 */
  public static final String EVT_SEND_FAULT = "SEND_FAULT";
  
	public static final String EVT_UPLOAD_LOGS = "UPLOAD_LOGS";
  
	/**
	 * Fired by agent to notify CP managers that the unit id selected by user set to be already in use by onw other CFM unit.
	 */
	public static final String EVT_UNITID_IN_USE = "UNITID_IN_USE";
	
	/**
	 * CP central sends this event to refresh the cache in MI/Qbook.
	 */
	public static final String EVT_MI_CACHE_RESET = "MI_CACHE_RESET";

	/**
	 * This value also keeps the "EVT_" prefix, as do EVT_UPDATE_CUSTOMER and both download ids
	 * below.
	 */
	public static final String EVT_PARAMETER_UPDATE= "EVT_PARAMETER_UPDATE";
	
	/**
	 * The id leaves out "BRANCH_": the value is "CFM_CONFIG_RETRIEVED".
	 */
	public static final String EVT_BRANCH_CFM_CONFIG_RETRIEVED = "CFM_CONFIG_RETRIEVED";

	public static final String EVT_UPDATE_CUSTOMER= "EVT_UPDATE_CUSTOMER";

	/**
	 * Two separate ids for downloading a file: one directly, one only when allowed.
	 */
	public static final String EVT_DOWNLOAD_FILE_DIRECTLY = "EVT_DOWNLOAD_FILE_DIRECTLY";
	public static final String EVT_DOWNLOAD_FILE_WHEN_ALLOWED = "EVT_DOWNLOAD_FILE_WHEN_ALLOWED";
}
