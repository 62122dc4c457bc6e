/*
 * Pushes user (staff) configuration to queue agents, both when internal events report a user
 * change and when an agent asks for its user list. The event handlers pick the target agents from
 * the user's roles and branches: every agent for branch-agnostic users, the branch agents
 * otherwise, plus "central" when a role uses a non-distributed branch application. They then send
 * USER_UPDATE or USER_DEL events over the WebSocket server. The command handlers compare the
 * agent's known user ids and timestamp with the stored save dates and report which users to fetch
 * or delete. Some work is deferred by putting EVT_USER_PUBLISH, EVT_SYSTEM_USER_PUBLISH or
 * USER_DEL messages on the internal destination, where the matching handlers here pick them up
 * later.
 */
package com.raltarel.qp.core.aaa.publish;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.command.ResultType;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.api.util.UserUtil;
import com.raltarel.qp.core.aaa.LdapGroupManager;
import com.raltarel.qp.core.aaa.UserManager;
import com.raltarel.qp.core.aaa.dto.InternalApplicationMessageDTO;
import com.raltarel.qp.core.aaa.dto.InternalApplicationModuleMessageDTO;
import com.raltarel.qp.core.aaa.dto.InternalRoleMessageDTO;
import com.raltarel.qp.core.aaa.dto.InternalUserMessageDTO;
import com.raltarel.qp.core.aaa.dto.LdapGroupMapping;
import com.raltarel.qp.core.agent.ConfigurationGroup;
import com.raltarel.qp.core.agent.ConfigurationTimestampManager;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.config.api.dto.QAgentDTO;
import com.raltarel.qp.core.domain.aaa.SystemUserJpa;
import com.raltarel.qp.core.domain.aaa.UserDao;
import com.raltarel.qp.core.domain.agent.AgentManager;
import com.raltarel.qp.core.domain.agent.QueueAgentDao;
import com.raltarel.qp.core.domain.agent.QueueAgentJpa;
import com.raltarel.qp.core.domain.cfm.BranchDao;
import com.raltarel.qp.core.dto.AgentUserUpdates;
import com.raltarel.qp.core.event.jms.MessageDestination;
import com.raltarel.qp.core.event.jms.MessageSender;
import com.raltarel.qp.core.qagent.ConfigExportManager;
import com.raltarel.qp.core.websocket.server.WebSocketServer;
import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.qagent.UserXml;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless bean, so the only per-instance state is the logger, the time parser and the injected
 * collaborators; nothing about a request survives between calls.
 */
@Stateless
public class UserPublishManagerBean implements UserPublishManager{

	private final Logger log = LoggerFactory.getLogger(UserPublishManagerBean.class);
    private ObjectMapper jsonMapper;
    /**
     * Parses the agent-supplied "lastUserUpdate" timestamp in getAgentUserUpdates.
     */
    private TimeUtilV2 timeUtilV2 = new TimeUtilV2();
	@EJB
	private QueueAgentDao agentDao;
	@EJB
	private BranchDao branchDao;
	@EJB
	private ConfigExportManager cemb;
	@EJB
	private WebSocketServer webSocketServer;
	@EJB
	private MessageSender messageSender;
	@EJB
	private UserDao userDao;
	@EJB
	private UserManager userManager;
	@EJB
	private LdapGroupManager ldapGroupManager;
	@EJB
	private AgentManager queueEngineManager;
	@EJB
	private ConfigurationTimestampManager configurationTimestampManager;
		
	/**
	 * Sends the user to the agents that should now hold it and deletes it from agents that held it
	 * before but no longer do. For example, if the before state maps to agents {q1,q2} and the
	 * after state to {q2,q3}, then q2 and q3 get a publish and only q1 gets a delete.
	 */
	@Override
	public void handleEvtUserUpdate(Event event) throws QException {
		// Starts empty, so when the after state is branch-agnostic nothing is removed, because
		// every agent is already a target.
		Set<String> removedAgentIds =  Collections.<String> emptySet();
		Set<String> targetAgentIds = Collections.<String> emptySet();

		
		InternalUserMessageDTO userBefore = (InternalUserMessageDTO) event.getParameter("userStateBefore");
		InternalUserMessageDTO userAfter = (InternalUserMessageDTO) event.getParameter("userStateAfter");
		
		// Only users that were active or have become active are handled; a change between two
		// inactive states sends nothing and leaves the timestamp untouched.
		if ((userBefore != null &&  userBefore.isActive()) || userAfter != null && userAfter.isActive()) {
			
			Integer userId = null;
			// The after state wins; the before state supplies the id when the event carries no
			// after state.
			if (userAfter != null) {
			    userId = userAfter.getUserId();	
			} else {
				userId = userBefore.getUserId();
			}
			
		    if (userIsBranchAgnostic(userAfter)) {
	            targetAgentIds = agentDao.getAllQagentIds();
	            if (log.isDebugEnabled()) {
	                log.debug("System user update. We update all QAgents");
	            }
	        } else {
	            targetAgentIds = getAgentIdsForUser(userAfter);			
				if (doesUserExistOnCentralAgent(userAfter)) {
					targetAgentIds.add("central");
					}
				if (userIsBranchAgnostic(userBefore)) {
					removedAgentIds = agentDao.getAllQagentIds();
				} else {
				    removedAgentIds = getAgentIdsForUser(userBefore);		
				    if (doesUserExistOnCentralAgent(userBefore)) {
						removedAgentIds.add("central");
					}
				}
				// Subtracting the targets ensures that no agent gets both a publish and a delete
				// for the same change.
				removedAgentIds.removeAll(targetAgentIds);
	            if (log.isDebugEnabled()) {
	                log.debug("Branch user update. We update {} affected QAgents", targetAgentIds.size());
	            }
	        }
		    //configuration update 
		    configurationTimestampManager.agentConfigurationUpdated("0", ConfigurationGroup.USER);
		    for (String qAgentId: targetAgentIds){
	            if (log.isDebugEnabled()) {
	                log.debug("Sends user update event to QAgent [{}]", qAgentId);
	            }
	            // publishUserToQAgent reloads the stored user, so an agent can still receive
	            // USER_DEL here if the stored user is missing or not active.
	            publishUserToQAgent(qAgentId, userId);
	        }
			
	        for (String qAgentId: removedAgentIds){
	            if (log.isDebugEnabled()) {
	                log.debug("Sends user delete event to QAgent [{}]", qAgentId);
	            }
	            // This loop only has entries when userBefore yielded agent ids, so userBefore is
	            // non-null whenever getUsername is reached.
	            deleteUserAtQAgent( qAgentId, userId, userBefore.getUsername());
	        }			
		}
		
	}
	
	/**
	 * Handles two message shapes. When both userId and qAgentId are present, the delete targets
	 * that single agent. Otherwise userStateBefore decides the agents in the same way as for an
	 * update. If neither shape is present, only a warning is logged and no agent is contacted, but
	 * the configuration timestamp is still updated at the end.
	 */
	@Override
	public void handleEvtUserDelete(Event event) throws QException {
	    InternalUserMessageDTO userStateBefore = (InternalUserMessageDTO) event.getParameter("userStateBefore");
	    String username = (String) event.getParameter("userName");
	    Integer userId = (Integer) event.getParameter("userId");
	    boolean branchAgnostic = false;
	    Set<String> agentIds = new HashSet<String>();
		Serializable value = event.getParameter("qAgentId");
	    // The single-agent form takes precedence even when userStateBefore is also present.
	    if (userId != null && value != null) {
			agentIds.add((String) value);
	    }  else if (userStateBefore != null) {
	        userId = userStateBefore.getUserId();
	        branchAgnostic = userIsBranchAgnostic(userStateBefore);
	        if (branchAgnostic) {
	            agentIds = agentDao.getAllQagentIds();
	            if (log.isDebugEnabled()) {
	                log.debug("System user update. We update all QAgents");
	            }
	        } else {
	            agentIds = getAgentIdsForUser(userStateBefore);
	            if (doesUserExistOnCentralAgent(userStateBefore)) {
	            	agentIds.add("central");
	            }
	            if (log.isDebugEnabled()) {
	                log.debug("Branch user update. We update {} affected QAgents", agentIds.size());
	            }
	        }
	    } else {
	    	log.warn("Unable to handle user event deleted, neither agent connect nor internal delete message detected. message="
	    			+ event);
	    }
        // When userId is null, deleteUserAtQAgent still sends USER_DEL with a null userId and the
        // username, if there is one.
        for (String qAgentId: agentIds){
            if (log.isDebugEnabled()) {
                log.debug("Sends user update event to QAgent [{}]", qAgentId);
            }
            deleteUserAtQAgent( qAgentId, userId, username);
        }
        //configuration update 
    	configurationTimestampManager.agentConfigurationUpdated("0", ConfigurationGroup.USER);

	}
	
	/**
	 * Expects a non-null "userStateAfter", because its id and name are read directly.
	 * Branch-agnostic users get no publishes and no deletes. Any other user is published to its
	 * branch agents and deleted from every other agent. For example, with all agents {q1,q2,q3}
	 * and targets {q2}, q1 and q3 each receive USER_DEL.
	 */
	@Override
	public void handleEvtBranchHierarchyUpdate(Event event) throws QException {
		InternalUserMessageDTO userDto = (InternalUserMessageDTO) event.getParameter("userStateAfter");
		Integer userId = userDto.getUserId();
		String username = userDto.getUsername();
		Set<String> targetAgentIds = Collections.<String> emptySet();
		Set<String> deletedAgentIds = Collections.<String> emptySet();
		if (!userIsBranchAgnostic(userDto)) {
	        targetAgentIds = getAgentIdsForUser(userDto);
			if (doesUserExistOnCentralAgent(userDto)) {
				targetAgentIds.add("central");
				}
			// Unlike handleEvtUserUpdate, the deletes go to every agent outside the targets, not
			// only to the agents of an earlier state.
			deletedAgentIds = agentDao.getAllQagentIds();
			deletedAgentIds.removeAll(targetAgentIds);
		}
		for (String agentId : targetAgentIds) {
			publishUserToQAgent(agentId, userId);	
		}
		for (String agentId : deletedAgentIds) {
			deleteUserAtQAgent(agentId, userId, username);	
		}
	}
	
	/**
	 * Consumes the EVT_USER_PUBLISH messages queued by sendStaffEventInternal and sends one user
	 * to one agent.
	 */
	@Override
	public void handleEvtUserPublish(Event event) throws QException {
		String qAgentId = event.getParameter("qAgentId").toString();
		Integer userId = (Integer) event.getParameter("userId");
		QueueAgentJpa agentJpa = agentDao.findById(qAgentId);
		QPEvent staffEvent = createStaffEvent(userId, agentJpa);
		webSocketServer.sendEvent(qAgentId, staffEvent);
	}
	
	/**
	 * Consumes the EVT_SYSTEM_USER_PUBLISH message queued by handleCmdSystemUsersGet and
	 * recomputes the id set at send time. A failure for one user is logged and the loop goes on,
	 * so one bad user does not block the rest.
	 */
	@Override
	public void handleEvtSystemUserPublish(Event event) throws QException {
		String qAgentId = event.getParameter("qAgentId").toString();
		QueueAgentJpa agentJpa = agentDao.findById(qAgentId);
		Set<Integer> userIds = getSystemUserIdsForAgent(qAgentId);
		for (Integer userId:userIds) {
		    try {
		        QPEvent staffEvent = createStaffEvent(userId, agentJpa);				
	            webSocketServer.sendEvent(qAgentId, staffEvent);
		    } catch (QException e) {
		        //log the exception but continue handling the other users
		        log.error("Exception when sending system user {} to queue agent {}: {}", new Object[]{userId, qAgentId, e.getMessage()});
                if (log.isDebugEnabled()) {
                    log.debug("Exception in handleEvtSystemUserPublish", QException.getQPStackTrace(e));
                }
		    }
		}
	}
	
	/**
	 * Answers at once with only the number of users, while the users themselves arrive later as
	 * separate events through the internal message handled by handleEvtSystemUserPublish.
	 */
	@Override
	public QPResult handleCmdSystemUsersGet(Command cmd) throws QException {
		String qAgentId = cmd.getParameter("qAgentId").toString();		
		if (log.isDebugEnabled()) {
            log.debug("handleGetSystemUsersCommand, CMD_GET_SYSTEM_USERS, Queue Agent {}", qAgentId);
        }
		
		Set<Integer> userIds = getSystemUserIdsForAgent(qAgentId);
		QPEvent internalStaffEvent = new QPEvent("EVT_SYSTEM_USER_PUBLISH", EventType.AAA_CONFIG);
		internalStaffEvent.setParameter("qAgentId", qAgentId); 
		messageSender.sendObjectMessage(MessageDestination.INTERNAL, internalStaffEvent);
		return new QPResult(userIds.size(), ResultType.SERIALIZED_JAVA);
		}
	
	/**
	 * Builds a map from user id to save date. System users go in first, then the
	 * central-application users (for "central"), then the branch users of this agent. Because
	 * putAll overwrites, the branch-specific date wins when a user appears in several sources.
	 */
	@Override
	public QPResult handleCmdAgentUsersGet(Command cmd) throws QException {		
		String qAgentId = cmd.getParameter("qAgentId").toString();
		String agentSystemUserUpdateTimeStamp  = (String) cmd.getParameter("lastUserUpdate");		
		// Holds the user ids the agent reports it has, read from a JSON string under "users"; ids
		// that are no longer current end up as deleted users.
		HashSet<Integer> agentIds =  getUserIdSetFromCommand(cmd);		
		if (log.isDebugEnabled()) {
            log.debug("handleGetSystemUsersCommand, CMD_GET_SYSTEM_USERS, Queue Agent {}", qAgentId);
        }		
		HashMap<Integer, Calendar> currentUsers = cemb.getSystemUsersIdsAndSaveDates();    		
		if (qAgentId.equals("central")){
			HashMap<Integer, Calendar> centralUsers = cemb.getCentralApplicationUserIdsAndSaveDate();
			currentUsers.putAll(centralUsers);  //First add with system user to allow overwrite in case of user has access to both central and qagents
		}		
		HashMap<Integer, Calendar> branchSpecificUsers = cemb.getAgentBranchUserIdsAndSaveDate(qAgentId); //Then overwrite with branch specific dates
		currentUsers.putAll(branchSpecificUsers);
		AgentUserUpdates result = getAgentUserUpdates(agentSystemUserUpdateTimeStamp, agentIds, currentUsers);
		return new QPResult(JsonUtil.convert(result));
	}
			
    /**
     * A null, "UNKNOWN" or unparsable timestamp marks every current user as updated. Example: the
     * agent holds {1,2,5}, the current users are {1 saved at T1, 2 saved at T2}, and the last
     * update lies between T1 and T2. The result is updated {2} and deleted {5}. The agentIds
     * argument is changed in place.
     */
    private AgentUserUpdates getAgentUserUpdates(String agentSystemUserUpdateTimeStamp, HashSet<Integer> agentIds,
            HashMap<Integer, Calendar> currentUsers) {
        AgentUserUpdates result = new AgentUserUpdates();
        Calendar lastUpdateTimeCalendar = null;
        if (agentSystemUserUpdateTimeStamp != null && !("UNKNOWN".equals(agentSystemUserUpdateTimeStamp))){
        	try{
        		lastUpdateTimeCalendar = timeUtilV2.parseToDateTime(agentSystemUserUpdateTimeStamp).toGregorianCalendar();
        	} catch (Exception e){
        		 if (log.isDebugEnabled()) {
 		            log.debug("Unable to parse user update timestamp " + agentSystemUserUpdateTimeStamp , e);
 		        }
        	}
		}         
        for (Map.Entry<Integer, Calendar> user : currentUsers.entrySet()) {
            Integer userId = user.getKey();
            // before is strict, so a user saved exactly at the agent's last update time is not
            // sent again.
            if (lastUpdateTimeCalendar == null || lastUpdateTimeCalendar.before(user.getValue())) {
                result.addUpdatedUsers(userId);
            }
            if (agentIds.contains(userId)) {
                agentIds.remove(userId);
            }
        }
        result.setDeletedUsers(agentIds);
        return result;
    }

	/**
	 * A missing "users" parameter gives an empty set, so every id the agent holds counts as
	 * current.
	 */
	private HashSet<Integer> getUserIdSetFromCommand(Command cmd) {
		HashSet<Integer> userIds= new HashSet<Integer>();
		String userIdString =  (String) cmd.getParameter("users");
		if(userIdString != null){
		    userIds = (HashSet<Integer>) JsonUtil.convert(userIdString, new HashSet().getClass()); 
		}
		return userIds;
	}
	
	/**
	 * The "central" agent also receives users who have central applications, on top of the system
	 * users.
	 */
	private Set<Integer> getSystemUserIdsForAgent(String qAgentId) throws QException {
		Set<Integer> userIds = cemb.getSystemUsersIds();
		if (qAgentId.equals("central")){
			Set<Integer> usersWithCentralApplications = cemb.getUsersWithCentralApplications();
			userIds.addAll(usersWithCentralApplications);
		}
		return userIds;
	}
	
	/**
	 * Versions 1 and 2 share a path, version 3 has its own, and any other value throws
	 * UnsupportedOperationException. The "users" parameter here is read as a map keyed by user id
	 * strings, not as the JSON string used by handleCmdAgentUsersGet.
	 */
	@Override
	public QPResult handleCmdUsersGet(Command cmd) throws QException {
		Integer branchId = Integer.parseInt(cmd.getParameter("branchId").toString());
		String qAgentId = cmd.getParameter("qAgentId").toString();
		Map<String, Serializable> qagentUserMap = getUserIdMapFromCommand(cmd);
		if (log.isDebugEnabled()) {
            log.debug("handleGetUsersCommand, CMD_GET_USERS, Branch ID {}", branchId);
        }
		HashSet<Integer> userIds = (HashSet<Integer>) cemb.getUsersIdsForBranch(branchId);
		int version = getConfigurationXmlVersion(cmd);
        switch (version) {
            case 1:
            case 2:
                return handleCmdUsersGetVersion1(qAgentId, qagentUserMap, userIds);
            case 3:
                return handleCmdUsersGetVersion3(qAgentId, qagentUserMap, userIds);
            default:
                throw new UnsupportedOperationException();
        }
	}

    /**
     * A missing parameter is treated as version 1, so older agents that never send it take the
     * version-1 path.
     */
    private int getConfigurationXmlVersion(Command cmd) {
        Object configurationXmlVersionObj = cmd.getParameter("configurationXmlVersion");
        int configurationXmlVersion = 1;
        if (configurationXmlVersionObj != null) {
            configurationXmlVersion = (Integer) configurationXmlVersionObj;
        }
        return configurationXmlVersion;
    }

	/**
	 * Only agents whose software version starts with "2.2.2" get one internal publish message per
	 * branch user and a count as the reply. Every other agent falls through to the version-3
	 * reply.
	 */
	private QPResult handleCmdUsersGetVersion1(String qAgentId, Map<String, Serializable> qagentUserMap, Set<Integer> userIds) throws QException {
			QAgentDTO agent = queueEngineManager.getAgent(qAgentId);

			if (agent.getSwVersion().startsWith("2.2.2")) {
				// publish users to qagent and remove them from the agent's user map
				Integer numberOfUsers = userIds.size();
				for (Integer userid : userIds) {
					try {
						sendStaffEventInternal("EVT_USER_PUBLISH", qAgentId, userid);						
						// Map keys are strings, so the id is converted before the lookup; the ids
						// left in the map are the candidates for deletion.
						if (qagentUserMap.containsKey(userid.toString())) {
							qagentUserMap.remove(userid.toString());
						}
					} catch (QException e) {
						// A failed publish is only logged, and that user's id stays in the map;
						// deleteUsersOnAgent still removes it only if no stored user exists.
						log.error(e.getMessage());
					}

				}
				deleteUsersOnAgent(qAgentId, qagentUserMap);
				return new QPResult(numberOfUsers, ResultType.SERIALIZED_JAVA);
			} else {
				return handleCmdUsersGetVersion3(qAgentId, qagentUserMap, (HashSet<Integer>) userIds);
			}

	}

	
    /**
     * Removes the branch's users from the agent's map, queues deletes for the rest, and replies
     * with the serialized id set of the branch users.
     */
    private QPResult handleCmdUsersGetVersion3(String qAgentId, Map<String, Serializable> qagentUserMap, HashSet<Integer> userIds)
            throws QException {
		for (Integer userid : userIds) {
            if (qagentUserMap.containsKey(userid.toString())) {
                qagentUserMap.remove(userid.toString());
            }
        }
		deleteUsersOnAgent(qAgentId, qagentUserMap);

		return new QPResult(SerializationUtils.serialize(userIds),	ResultType.SERIALIZED_JAVA);
	}
    
	/**
	 * Only ids with no stored user row get a queued USER_DEL. Ids of users who still exist but are
	 * outside this branch are left on the agent. Every key must parse as an integer.
	 */
	private void deleteUsersOnAgent(String qAgentId, Map<String, Serializable> qagentUserMap) throws QException {
		for (String userId : qagentUserMap.keySet()) {
			SystemUserJpa systemUser = userDao.findById(new Integer(userId));
			if (systemUser==null){
				sendStaffEventInternal("USER_DEL",qAgentId, new Integer(userId));
			}
		}
	}

	/**
	 * Agents whose jiql version starts with "1" or "2" get a serialized Java object, and all
	 * others get XML; createStaffEvent uses the same rule.
	 */
	@Override
	public QPResult handleCmdUserGet(Command cmd) throws QException {
		Integer userId = Integer.parseInt(cmd.getParameter("userId").toString());
		String agentId = (String) cmd.getParameter("qAgentId");
		QueueAgentJpa agentJpa = agentDao.findById(agentId);
		
		if (log.isDebugEnabled()) {
			log.debug("handleGetUsersCommand, CMD_GET_USER, User ID {}", userId);
		}

		UserXml user = cemb.getUserXml(userId);
		
		if (!(agentJpa.getJiqlVersion().startsWith("1") || agentJpa.getJiqlVersion().startsWith("2"))){
			return new QPResult(new XmlUtil().java2Xml(user));
		} else {
			return new QPResult(SerializationUtils.serialize(user), ResultType.SERIALIZED_JAVA);
		}
	}
	
    
    /**
     * Returns the mappings as JSON when the list is Serializable, and otherwise throws E3104 with
     * the list's text.
     */
    @Override
    public Result handleCmdGetLdapMappings(Command cmd) throws QException {
    	List<LdapGroupMapping> set = ldapGroupManager.getLdapGroupMappings();
    	if (set instanceof Serializable) {
	    	String json = JsonUtil.convert(set);
	        return new QPResult(json, ResultType.JSON);
    	} else {
    		throw new QException(QExceptionCode.E3104, new String[]{"[LdapGroupMapping : " + set.toString() + "]"});
    	}
    }

    /**
     * Forwards the received event object unchanged to every agent id that agentDao returns.
     */
    @Override
    public void handleEvtLdapMappingUpdate(Event event) throws QException {
        Set<String> agents = agentDao.getAllQagentIds();
        if (log.isDebugEnabled()) {
            log.debug("LDAP group mapping update. Updating {} QAgents", agents.size());
        }
        for (String agentId: agents){
            webSocketServer.sendEvent(agentId, event);
        }
    }
    
    /**
     * Only a change to "general.system.locale" re-applies the default language to users; other
     * parameter updates are ignored.
     */
    @Override
    public void handleEvtParameterUpdate(Event event) throws QException {
    	
    	if(event.getParameter("parameterId").equals("general.system.locale")){    		
    		log.debug("General parameter update " + event.getEventName());
    		userManager.updateDefaultLanguageUsers();
    	}
    }
    
    
	/**
	 * Queues the message on the internal destination rather than sending it to the agent. It
	 * carries the qAgentId/userId pair that handleEvtUserDelete checks first.
	 */
	private void sendStaffEventInternal(String eventName, String qAgentId, Integer userId) throws QException{
		QPEvent deleteStaffEvent = new QPEvent(eventName, EventType.AAA_CONFIG);
		deleteStaffEvent.setParameter("qAgentId", qAgentId);
		deleteStaffEvent.setParameter("userId", userId);
		messageSender.sendObjectMessage(MessageDestination.INTERNAL, deleteStaffEvent);
	}
    
    /**
     * A missing map is replaced with an empty HashMap, so callers can remove entries without a
     * null check.
     */
    private  Map<String, Serializable> getUserIdMapFromCommand (Command cmd){
        Map<String,  Serializable> qagentUserMap = (Map<String, Serializable>) cmd.getParameter("users");
		if (qagentUserMap == null){
			qagentUserMap = new HashMap<String, Serializable>();
		}
        return 	qagentUserMap;
		
    }
    
    private void publishUserToQAgent(String qAgentId, Integer userId) throws QException {
        QueueAgentJpa agentJpa = agentDao.findById(qAgentId);
        QPEvent staffEvent = createStaffEvent(userId, agentJpa);
        webSocketServer.sendEvent(qAgentId, staffEvent);
    }

    /**
     * The username travels with the delete only when it is non-empty, which lets the agent match
     * the user even when userId is null.
     */
    private void deleteUserAtQAgent(String qAgentId, Integer userId, String username) throws QException {
		QPEvent staffEvent = null;
		if (userId != null){
			staffEvent= createStaffDeleteEvent(userId, username);
		} else {
		    staffEvent = createStaffDeleteEvent(null, username);
		}
        webSocketServer.sendEvent(qAgentId, staffEvent);
    }

    /**
     * A missing or non-active stored user produces USER_DEL instead of USER_UPDATE, so a publish
     * can turn into a delete. The unit id is set from userid in both cases, so userid must not be
     * null, since the cast unboxes it.
     */
    private QPEvent createStaffEvent(Integer userid, QueueAgentJpa qAgent) throws QException {
        UserXml user = cemb.getUserXml(userid);

        QPEvent staffEvent = null; 
        
        if (user == null || !(user.getStatus() == UserUtil.UserStatus.ACTIVE)){
	    	staffEvent = new QPEvent("USER_DEL", EventType.AAA_CONFIG);
	        staffEvent.setParameter("userId", userid);
        } else {
    		staffEvent = new QPEvent("USER_UPDATE", EventType.AAA_CONFIG);
    		// The payload format follows the agent's jiql version: 1.x and 2.x get serialized
    		// bytes, and later versions get an XML string.
    		if (!(qAgent.getJiqlVersion().startsWith("1") || qAgent.getJiqlVersion().startsWith("2"))){
    			staffEvent.setParameter("user", new XmlUtil().java2Xml(user));
    		} else {
    			staffEvent.setParameter("user", SerializationUtils.serialize(user));
    		}
        }
        
        staffEvent.setUnitId((long)userid);
        return staffEvent;
    }
    
    private QPEvent createStaffDeleteEvent (Integer userid, String username) throws QException{
        QPEvent staffEvent = new QPEvent("USER_DEL", EventType.AAA_CONFIG);
        if (!StringUtils.isEmpty(username)) {
            staffEvent.setParameter("userName", username);
        }
        staffEvent.setParameter("userId", userid);
        return staffEvent;
    }
    
    /**
     * Returns a new empty set when the user is null or has no branches, so callers may add
     * "central" to it.
     */
    private Set<String> getAgentIdsForUser(InternalUserMessageDTO user) throws QException{
        Set<String> agentIds = new HashSet<String>();
        if (user != null && user.getBranchIds() != null && !user.getBranchIds().isEmpty()) {
        	agentIds = agentDao.getQueueAgentsForBranches(user.getBranchIds());
        }
        return agentIds;
    }
    
    
    /**
     * A user is branch-agnostic when the username is "superadmin", or when any module of any role
     * points to an application that is not a branch application. For example, one role with one
     * non-branch application is enough, and the outer check then returns before looking at further
     * roles.
     */
    private boolean userIsBranchAgnostic(InternalUserMessageDTO user) throws QException{
    	boolean isBranchAgnostic = false;
        if (user != null) {
            if ("superadmin".equals(user.getUsername())) {
                isBranchAgnostic = true;
            } else if (user.getRoles() != null) {
                for (InternalRoleMessageDTO role : user.getRoles()) {
                    if (isBranchAgnostic) {
                        return isBranchAgnostic;
                    }
                    for (InternalApplicationModuleMessageDTO module : role.getModules()) {
                        InternalApplicationMessageDTO application = module.getApplication();
                        if (application != null && !application
                                .isBranchApp()) {
                            isBranchAgnostic = true;
                            break;
                        }
                    }
                }
            }
        }
        return isBranchAgnostic;
    }

    /**
     * True as soon as any role has a module whose application is a branch application and not
     * distributed; a null user or an empty role list gives false.
     */
    private boolean  doesUserExistOnCentralAgent (InternalUserMessageDTO user) throws QException{
        
        if (user != null  && user.getRoles() != null && !user.getRoles().isEmpty() ) {
            List<InternalRoleMessageDTO> roles= user.getRoles();
            for (InternalRoleMessageDTO role : roles) {
                for (InternalApplicationModuleMessageDTO module : role
                        .getModules()) {
                    InternalApplicationMessageDTO application = module
                            .getApplication();
                    if (application!=null && !application.isDistributed() && application.isBranchApp()) {
                            return true; 
                        }
                    }
                }
            }
        return false;
    }
    
    /**
     * These setters replace injected collaborators; userManager, queueEngineManager and
     * configurationTimestampManager have no setter here.
     */
    public void setAgentDao(QueueAgentDao agentDao) {
        this.agentDao = agentDao;
    }

    public void setBranchDao(BranchDao branchDao) {
        this.branchDao = branchDao;
    }
    
    public void setCemb(ConfigExportManager cemb) {
        this.cemb = cemb;
    }
    
    public void setWebSocketServer(WebSocketServer webSocketServer) {
        this.webSocketServer = webSocketServer;
    }
    
    public void setJsonMapper(ObjectMapper jsonMapper) {
        this.jsonMapper = jsonMapper;
    }

    public void setLdapGroupManager(LdapGroupManager ldapGroupManager) {
        this.ldapGroupManager = ldapGroupManager;
    }

    public void setMessageSender(MessageSender messageSender) {
        this.messageSender = messageSender;
    }

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}
}
