/*
 * Holds message resource keys for agent and profile states and maps the AgentState and
 * AgentProfileState enums onto them. Each getMessage overload starts from the constant's name and
 * replaces it only when the switch has a matching case. The result is therefore either a resource
 * key or the raw state name, never null.
 */
package com.raltarel.qp.core.agent;

/**
 * Constants which represent message resource keys.
 *
 */
public class AgentMessageConstants {

  /**
   * State keys follow the pattern state.<operation>.<phase>, where the phase is inprogress,
   * succeeded, failed or uptodate. The connection keys below follow connection.<link>.<status>.
   */
  public static final String START_INPROGRESS = "state.start.inprogress";
  public static final String START_SUCCEEDED = "state.start.succeeded";
  public static final String START_FAILED = "state.start.failed";
  public static final String STOP_INPROGRESS = "state.stop.inprogress";
  public static final String STOP_SUCCEEDED = "state.stop.succeeded";
  public static final String STOP_FAILED = "state.stop.failed";
  public static final String RESET_DATABASE_INPROGRESS = "state.resetdatabase.inprogress";
  public static final String RESET_DATABASE_SUCCEEDED = "state.resetdatabase.succeeded";
  public static final String RESET_DATABASE_FAILED = "state.resetdatabase.failed";
  public static final String RESET_CFM_INPROGRESS = "state.resetcfm.inprogress";
  public static final String RESET_CFM_SUCCEEDED = "state.resetcfm.succeeded";
  public static final String RESET_CFM_FAILED = "state.resetcfm.failed";
  public static final String RESET_CFM_MEDIA_INPROGRESS = "state.resetcfmmedia.inprogress";
  public static final String RESET_CFM_MEDIA_SUCCEEDED = "state.resetcfmmedia.succeeded";
  public static final String RESET_CFM_MEDIA_FAILED = "state.resetcfmmedia.failed";
  public static final String PREPARE_PROFILE_SUCCEEDED = "state.prepareprofile.succeeded";
  public static final String SYNCHRONIZE_PROFILE_INPROGRESS = "state.profilesynchronization.inprogress";
  public static final String SYNCHRONIZE_PROFILE_AGENT_INPROGRESS = "state.profilesynchronization.inprogress.agent";
  public static final String SYNCHRONIZE_PROFILE_SUCCEEDED = "state.profilesynchronization.succeeded";
  public static final String SYNCHRONIZE_PROFILE_FAILED = "state.profilesynchronization.failed";
  public static final String SYNCHRONIZE_PROFILE_UP_TO_DATE = "state.profilesynchronization.uptodate";
  public static final String DEPLOY_PROFILE_INPROGRESS = "state.profiledeployment.inprogress";
  public static final String DEPLOY_PROFILE_SUCCEEDED = "state.profiledeployment.succeeded";
  public static final String DEPLOY_PROFILE_FAILED = "state.profiledeployment.failed";
  public static final String STATE_UNKNOWN = "state.unknown";
  /**
   * Neither getMessage overload returns any of the connection keys.
   */
  public static final String CONNECTION_DAEMON_CONNECTED = "connection.daemon.connected";
  public static final String CONNECTION_DAEMON_DISCONNECTED = "connection.daemon.disconnected";
  public static final String CONNECTION_JIQL_CONNECTED = "connection.jiql.connected";
  public static final String CONNECTION_JIQL_DISCONNECTED = "connection.jiql.disconnected";

  /**
   * Ongoing states map to inprogress keys and finished ones to succeeded keys; no AgentState maps
   * to a failed key here. Any state without a case returns state.name() unchanged. A null state
   * throws NullPointerException at the first line, before the switch.
   */
  public static String getMessage(AgentState state){
    String message = state.name();
    switch(state){
    case STARTING:
      message = AgentMessageConstants.START_INPROGRESS;
      break;
    case STARTED:
      message = AgentMessageConstants.START_SUCCEEDED;
      break;
    case STOPPING:
      message = AgentMessageConstants.STOP_INPROGRESS;
      break;
    case STOPPED:
      message = AgentMessageConstants.STOP_SUCCEEDED;
      break;
    case RESETTING_DATABASE:
      message = AgentMessageConstants.RESET_DATABASE_INPROGRESS;
      break;
    case RESETTING_CFM:
      message = AgentMessageConstants.RESET_CFM_INPROGRESS;
      break;
    case RESETTING_CFM_MEDIA:
      message = AgentMessageConstants.RESET_CFM_MEDIA_INPROGRESS;
      break;
    case UNKNOWN:
      message = AgentMessageConstants.STATE_UNKNOWN;
      break;
    }
    return message;
  }

  /**
   * PREPARED_FOR_SYNCHRONIZATION maps to a succeeded key, not an inprogress one. DEPLOY_FAILED is
   * the only case that yields a failed key. Any profile state without a case returns its enum
   * name, and a null state throws NullPointerException.
   */
  public static String getMessage(AgentProfileState state){
    String message = state.name();
    switch(state){
    case PREPARED_FOR_SYNCHRONIZATION:
      message = AgentMessageConstants.PREPARE_PROFILE_SUCCEEDED;
      break;
    case SYNCHRONIZING:
      message = AgentMessageConstants.SYNCHRONIZE_PROFILE_INPROGRESS;
      break;
    case SYNCHRONIZED:
      message = AgentMessageConstants.SYNCHRONIZE_PROFILE_SUCCEEDED;
      break;
    case DEPLOYING:
      message = AgentMessageConstants.DEPLOY_PROFILE_INPROGRESS;
      break;
    case DEPLOYED:
      message = AgentMessageConstants.DEPLOY_PROFILE_SUCCEEDED;
      break;
    case DEPLOY_FAILED:
      message = AgentMessageConstants.DEPLOY_PROFILE_FAILED;
      break;
    }
    return message;
  }
}
