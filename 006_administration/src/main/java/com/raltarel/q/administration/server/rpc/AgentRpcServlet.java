/*
 * Serves the administration UI's GWT remote calls about agents: it lists agents, shows their
 * details, activities and allowed bulk actions, and deletes them. Each read fetches transfer
 * objects from container-injected managers, looks up the agent's remote IP in the web socket
 * server by agent id, and passes both to a private transformer that builds the UI object. The
 * transformers share the rules in isActionsSupported and isDeleteable, plus one TimeUtilV2 and one
 * display pattern for timestamps. The id "central" and Jiql entries take their status and
 * connection from the Jiql link; daemons use the daemon link and the agent and profile state.
 * Checked QExceptions are rethrown as QGwtException carrying the manager's error code.
 */
package com.raltarel.q.administration.server.rpc;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.raltarel.elk.cms.api.FileService;
import com.raltarel.q.administration.client.rpc.AgentRpc;
import com.raltarel.q.administration.server.rpc.transformers.AgentStatusTransformer;
import com.raltarel.q.administration.shared.domain.agent.AgentActionsAllowedUI;
import com.raltarel.q.administration.shared.domain.agent.AgentDetailsUI;
import com.raltarel.q.administration.shared.domain.agent.AgentListUI;
import com.raltarel.q.administration.shared.domain.agent.AgentProfileUI;
import com.raltarel.q.administration.shared.domain.agent.AgentStatusUI;
import com.raltarel.q.administration.shared.domain.agent.DaemonDetailsUI;
import com.raltarel.q.administration.shared.domain.agent.DaemonStatusUI;
import com.raltarel.q.administration.shared.domain.agent.FullAgentDetailsUI;
import com.raltarel.q.administration.shared.domain.agent.FullAgentStatusUI;
import com.raltarel.q.administration.shared.domain.agent.JiqlDetailsUI;
import com.raltarel.q.administration.shared.domain.agent.JiqlStatusUI;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.qp.api.domain.IdAndNameDTO;
import com.raltarel.qp.api.domain.ListSnapshotDto;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.common.shared.domain.IdAndNameUI;
import com.raltarel.qp.common.shared.domain.ListSnapshotUI;
import com.raltarel.qp.common.shared.domain.TupleUI;
import com.raltarel.qp.core.agent.AgentEvent;
import com.raltarel.qp.core.agent.DaemonManager;
import com.raltarel.qp.core.config.api.dto.BaseAgentDTO;
import com.raltarel.qp.core.config.api.dto.DaemonDTO;
import com.raltarel.qp.core.config.api.dto.JiqlDTO;
import com.raltarel.qp.core.config.api.dto.QAgentDTO;
import com.raltarel.qp.core.domain.agent.AgentActionsAllowedDto;
import com.raltarel.qp.core.domain.agent.AgentManager;
import com.raltarel.qp.core.qagent.AgentActivityManager;
import com.raltarel.qp.core.websocket.server.WebSocketServer;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.sysadm.manager.AgentProfileManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.servlet.annotation.WebServlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GWT's RemoteServiceServlet decodes RPC requests posted to this URL and invokes the matching
 * AgentRpc method on this instance.
 */
@WebServlet(name = "qagentsRpc", urlPatterns = { "/Administration/qagents" })
public class AgentRpcServlet extends RemoteServiceServlet implements AgentRpc {

    private static final long serialVersionUID = 1L;

    private static final Logger log = LoggerFactory.getLogger(AgentRpcServlet.class);

    // One instance serves every request to this servlet, so every timestamp reformat in the
    // transformers goes through this shared object.
    private TimeUtilV2 timeUtilV2 = new TimeUtilV2();
	// Target pattern for every displayed date, such as event times and connection-changed-since
	// values, e.g. 2024-01-31 14:05:09.
	private static final String DISPLAY_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    // All @EJB fields are filled by the container at injection; none is assigned in this class
    // except webSocketServer through its setter.
    @EJB
    private AgentManager agentManager;

    @EJB
    private AgentProfileManager agentProfileManager;

    @EJB
    private AgentActivityManager activityManager;

    @EJB
    private WebSocketServer webSocketServer;
    
    @EJB
    private FileService fileService;
    
    // Unlike the other injected fields this one has package access, because it has no access
    // modifier.
    @EJB
    DaemonManager daemonManager;

    
    // Builds the agent list in the order the manager returns for isOrderAsc, converting each
    // QAgentDTO with its live remote IP.
    @Override
    public ListSnapshotUI<AgentListUI> getAgents(boolean isOrderAsc) throws QGwtException {
    	
        try {
        	
            ListSnapshotDto<QAgentDTO> found = agentManager.findAgents(isOrderAsc);

            ListSnapshotUI<AgentListUI> result = new ListSnapshotUI<>();
            
            
            // The total size is copied from the manager's result below, not counted from the
            // converted items here.
            for(QAgentDTO dto : found.getSnapshot()){
            	
            	
            	// Looked up per agent by id, so an agent that has no web socket entry gets
            	// whatever host value the server returns for it.
            	String host = webSocketServer.getRemoteIPAddress(dto.getId());
            	
            	AgentListUI ui = transformQAgentDTO(dto, host);
            	result.getSnapshot().add(ui);
            	
            }
            
            result.setTotalSize(found.getTotalSize());
            
            
            return result;
            
        } catch (QException error) {
            // Manager failures keep their error code; any other exception below is reported under
            // a generic key with code -1.
            throw new QGwtException("error.failedToFetch", error.getErrorCode());
        } catch(Exception error){
        	throw new QGwtException("some.general.error.key", -1);
        }
        
    }


    @Override
    public AgentDetailsUI getAgent(String id) throws QGwtException {
        try {
            log.debug("Getting agent with id " + id);
            QAgentDTO dto = agentManager.getAgent(id);
            
            String ipAddress = webSocketServer.getRemoteIPAddress(dto.getId());
            
            AgentDetailsUI ui = transformQAgentDTOToDetails(dto, ipAddress);
            
            
            return ui;

        } catch (QException e) {
            throw new QGwtException("error.failedToFetch", e.getErrorCode());
        }
    }
    
    @Override
    public AgentDetailsUI getAgentFromBaseDTO(BaseAgentDTO agentEvent) throws QGwtException{

    
    	String ipAddress = webSocketServer.getRemoteIPAddress(agentEvent.getId());
                
        
        AgentDetailsUI ui = transformBaseAgentDTOToDetails(agentEvent, ipAddress);
    	
    	return ui;
    }

    @Override
    public AgentListUI getAgentListItem(DaemonDTO agentEvent) throws QGwtException {
      return transformDaemonDTO(agentEvent, webSocketServer.getRemoteIPAddress(agentEvent.getId()));
    }

    @Override
    public AgentListUI getAgentListItem(JiqlDTO agentEvent) throws QGwtException {
      return transformJiqlDTO(agentEvent, webSocketServer.getRemoteIPAddress(agentEvent.getId()));
    }

    @Override
    public void deleteAgent(String id) throws QGwtException{
    	 try {
             agentManager.deleteAgent(id);
         } catch (QException e) {
             throw new QGwtException("error.failedToDelete", e.getErrorCode());
         }
    }


    @Override
    public List<TupleUI<String, String>> getAgentActivities(String agentId) throws QGwtException{
        try {
            List<TupleUI<String, String>> result = new ArrayList<>();
            
            List<AgentEvent> events = daemonManager.getDaemonEvents(agentId, 10);
            
            for(AgentEvent event: events){
                TupleUI<String, String> activity = new TupleUI<>();
                // date/time
                String displayDate = timeUtilV2.reformat(event.getEventTime(), DISPLAY_DATE_FORMAT);
                activity.setFirstItem(displayDate);

                // event type
                activity.setSecondItem(event.getEventName());
                result.add(activity);
            }
            return result;
        } catch (QException e) {
            // Unlike the other methods, this passes literal text rather than a message key to
            // QGwtException.
            throw new QGwtException("Failed to retrieve Agent Activities.", e.getErrorCode());
        }    
    }
    
    @Override
    public AgentActionsAllowedUI getAgentsPerAllowedAction(Set<String> agentIds) throws QGwtException{
    	try {
    		AgentActionsAllowedDto dto = agentManager.getAgentsPerAllowedActions(agentIds);
    		
    		AgentActionsAllowedUI ui = new AgentActionsAllowedUI();
    		ui.setTotalCount(dto.getTotalCount());
    		ui.setAllowedToStart(dto.getAllowedToStart());
    		ui.setAllowedToStop(dto.getAllowedToStop());
    		ui.setAllowedToResetDatabase(dto.getAllowedToResetDatabase());
    		ui.setAllowedToResetCfmLogic(dto.getAllowedToResetCfmLogic());
    		ui.setAllowedToResetCfmMedia(dto.getAllowedToResetCfmMedia());
    		ui.setAllowedToPrepareProfile(dto.getAllowedToPrepareProfile());
    		ui.setAllowedToSynchronizeProfile(dto.getAllowedToSynchronizeProfile());
    		ui.setAllowedToDeployProfile(dto.getAllowedToDeployProfile());
    		
    		// Profiles are appended to the list the new UI object already holds, so the result
    		// lists all profiles regardless of which agents were chosen.
    		List<IdAndNameDTO> profiles = agentProfileManager.getAllProfiles();
    		for(IdAndNameDTO profileDto : profiles)
    			ui.getAvailableProfiles().add(new IdAndNameUI(profileDto.getId(), profileDto.getName()));
    		
    		return ui;
    	} 
    	catch (QException e) {
    		// Passes the QException's own message instead of a message key.
    		throw new QGwtException(e.getMessage(), e.getErrorCode());
    	}    
    }
    
    
    // Always returns a FullAgentDetailsUI; its status section is filled only for agents that
    // support actions and report a state.
    private AgentDetailsUI transformQAgentDTOToDetails(QAgentDTO dto, String ipAddress){
  		
		 FullAgentDetailsUI ui = new FullAgentDetailsUI();
		 ui.setId(dto.getId());
		 ui.setName(dto.getName());
		 ui.setHost(ipAddress);
		 ui.setJiqlVersion(dto.getSwVersion());
		 
		 boolean actionsSupported = isActionsSupported(dto.getId(), dto.getSwVersion());
		 ui.setActionsSupported(actionsSupported);
		
		 // Without this guard a central agent or one on version 2.2 would get a status built from
		 // state it does not report.
		 if(actionsSupported && dto.getAgentState()!=null){
			 FullAgentStatusUI status = new FullAgentStatusUI(AgentStatusTransformer.transform(dto.getAgentState(), dto.getProfileState()));
						
			 if(dto.getPreparedProfile() != null){
				 AgentProfileUI preparedProfile = new AgentProfileUI();
				 preparedProfile.setId(dto.getPreparedProfile().getId());
				 preparedProfile.setName(dto.getPreparedProfile().getName());
				 status.setPreparedProfile(preparedProfile);
			 }
			 if(dto.getCurrentProfile() != null){
				 AgentProfileUI currentProfile = new AgentProfileUI();
				 currentProfile.setId(dto.getCurrentProfile().getId());
				 currentProfile.setName(dto.getCurrentProfile().getName());
				 status.setCurrentProfile(currentProfile);
			 }
			status.setJiqlConnected(dto.isJiqlConnected());
			status.setDaemonConnected(dto.isDaemonConnected());
			
			ui.setAgentStatus(status);
			
		}
		   
            // Connection flags are set on the details object as well as on the status, so they are
            // shown even when no status was built.
            ui.setJiqlConnected(dto.isJiqlConnected());
			// A null or empty since-value is not reformatted and the field stays unset, which
			// keeps TimeUtilV2 from parsing blank input.
			if(dto.getJiqlConnectionChangedSince() != null && !dto.getJiqlConnectionChangedSince().isEmpty()){
				String jiqlConnectionDisplayDate = timeUtilV2.reformat(dto.getJiqlConnectionChangedSince(), DISPLAY_DATE_FORMAT);
				ui.setJiqlConnectionStateSince(jiqlConnectionDisplayDate);
			}
			
			ui.setDaemonConnected(dto.isDaemonConnected());
			if(dto.getDaemonConnectionChangedSince()!= null && !dto.getDaemonConnectionChangedSince().isEmpty()){
				String daemonConnectionDisplayDate = timeUtilV2.reformat(dto.getDaemonConnectionChangedSince(), DISPLAY_DATE_FORMAT);
				ui.setDaemonConnectionStateSince(daemonConnectionDisplayDate);
			}
		 
		return  ui;
		
  	}
    
    // Dispatches on the DTO's runtime type: daemons get profile status, Jiql entries get only
    // their connection state, and any other subtype gets id, name and host only.
    private AgentDetailsUI transformBaseAgentDTOToDetails(BaseAgentDTO dto, String ipAddress){
    	
    	if (dto instanceof DaemonDTO) {
    		DaemonDetailsUI daemonDetails = new DaemonDetailsUI();

    		daemonDetails.setId(dto.getId());
    		daemonDetails.setName(dto.getName());
    		daemonDetails.setHost(ipAddress);

    		boolean actionsSupported = isActionsSupported(dto.getId(), dto.getSwVersion());
    		daemonDetails.setActionsSupported(actionsSupported);

    		DaemonDTO daemonDTO = (DaemonDTO)dto;

    		// Here the daemon connection flag and its since-date are set only when a status is
    		// built, unlike in transformQAgentDTOToDetails, which sets them unconditionally.
    		if (actionsSupported && daemonDTO.getAgentState() != null) {
    			DaemonStatusUI status = new DaemonStatusUI(
    					AgentStatusTransformer.transform(daemonDTO.getAgentState(), daemonDTO.getProfileState()));

    			if (daemonDTO.getPreparedProfile() != null) {
    				AgentProfileUI preparedProfile = new AgentProfileUI();
    				preparedProfile.setId(daemonDTO.getPreparedProfile().getId());
    				preparedProfile.setName(daemonDTO.getPreparedProfile().getName());
    				status.setPreparedProfile(preparedProfile);
    			}
    			if (daemonDTO.getCurrentProfile() != null) {
    				AgentProfileUI currentProfile = new AgentProfileUI();
    				currentProfile.setId(daemonDTO.getCurrentProfile().getId());
    				currentProfile.setName(daemonDTO.getCurrentProfile().getName());
    				status.setCurrentProfile(currentProfile);
    			}
    			status.setDaemonConnected(daemonDTO.isDaemonConnected());

    			daemonDetails.setAgentStatus(status);

    			daemonDetails.setDaemonConnected(daemonDTO.isDaemonConnected());
    			if (daemonDTO.getDaemonConnectionChangedSince() != null
    					&& !daemonDTO.getDaemonConnectionChangedSince().isEmpty()) {
    				String daemonConnectionDisplayDate = timeUtilV2.reformat(daemonDTO.getDaemonConnectionChangedSince(),
    						DISPLAY_DATE_FORMAT);
    				daemonDetails.setDaemonConnectionStateSince(daemonConnectionDisplayDate);
    			}
    		}
    		return daemonDetails;
    	} else if (dto instanceof JiqlDTO) {
    		// The Jiql branch never consults isActionsSupported and always attaches a status that
    		// holds just the connection flag.
    		JiqlDTO jiqlDTO = (JiqlDTO)dto;
    		JiqlDetailsUI jiqlDetailsUI = new JiqlDetailsUI();

    		jiqlDetailsUI.setId(jiqlDTO.getId());
    		jiqlDetailsUI.setName(jiqlDTO.getName());
    		jiqlDetailsUI.setHost(ipAddress);
    		jiqlDetailsUI.setJiqlVersion(jiqlDTO.getSwVersion());

    		jiqlDetailsUI.setJiqlConnected(jiqlDTO.isJiqlConnected());
    		if(jiqlDTO.getJiqlConnectionChangedSince() != null && !jiqlDTO.getJiqlConnectionChangedSince().isEmpty()){
    			String jiqlConnectionDisplayDate = timeUtilV2.reformat(jiqlDTO.getJiqlConnectionChangedSince(), DISPLAY_DATE_FORMAT);
    			jiqlDetailsUI.setJiqlConnectionStateSince(jiqlConnectionDisplayDate);
    		}

    		JiqlStatusUI jiqlStatusUI = new JiqlStatusUI();
    		jiqlStatusUI.setJiqlConnected(jiqlDTO.isJiqlConnected());
    		jiqlDetailsUI.setAgentStatus(jiqlStatusUI);

    		return jiqlDetailsUI;
    	} else {
    		AgentDetailsUI agentDetailsUI = new  AgentDetailsUI();
    		agentDetailsUI.setId(dto.getId());
    		agentDetailsUI.setName(dto.getName());
    		agentDetailsUI.setHost(ipAddress);
    		return agentDetailsUI;
    	}
    }

    // The agent with id "central" is shown as STARTED when its Jiql link is up and UNKNOWN
    // otherwise; every other agent's status comes from its agent and profile state.
    private AgentListUI transformQAgentDTO(QAgentDTO agentDto, String host) {
        AgentListUI ui = new AgentListUI();
        ui.setId(agentDto.getId());
        ui.setName(agentDto.getName());
        ui.setHost(host);
        ui.setVersion(agentDto.getSwVersion());

        ui.setProfileName(agentDto.getCurrentProfile() != null ? agentDto.getCurrentProfile().getName() : null);
        
        
        
        String status; 
        
        if(agentDto.getId().equals("central")){
        	
        	status = (agentDto.isJiqlConnected() ? AgentStatusUI.AgentStateUI.STARTED : AgentStatusUI.AgentStateUI.UNKNOWN).toString();
        }
        else{
        	status = AgentStatusTransformer.transform(agentDto.getAgentState(), agentDto.getProfileState()).toString();
        }
        
        ui.setStatus(status);

        // Connection is set before isDeleteable runs because that call reads it back from ui; e.g.
        // a central entry with Jiql connected is connected and so not deletable.
        ui.setConnected(agentDto.getId().equals("central") ? agentDto.isJiqlConnected() : agentDto.isDaemonConnected());
        ui.setDeletable(isDeleteable(agentDto.getId(), agentDto.isUsed(), ui.isConnected()));


        boolean actionSupported = isActionsSupported(agentDto.getId(), agentDto.getSwVersion());
        ui.setActionsSupported(actionSupported);

        return ui;
    }
    
    
    // Follows the non-central path of transformQAgentDTO: status from agent and profile state,
    // connection from the daemon link.
    private AgentListUI transformDaemonDTO(DaemonDTO daemonDTO, String host) {
    	
        AgentListUI ui = new AgentListUI();
        ui.setId(daemonDTO.getId());
        ui.setName(daemonDTO.getName());
        ui.setHost(host);
        ui.setVersion(daemonDTO.getSwVersion());

        ui.setProfileName(daemonDTO.getCurrentProfile() != null ? daemonDTO.getCurrentProfile().getName() : null);
        
        AgentStatusUI status = AgentStatusTransformer.transform(daemonDTO.getAgentState(), daemonDTO.getProfileState());
        ui.setStatus(status.toString());

        ui.setConnected(daemonDTO.isDaemonConnected());
        // Relies on setConnected just above, since isDeleteable reads the connection back from ui.
        ui.setDeletable(isDeleteable(daemonDTO.getId(), daemonDTO.isUsed(), ui.isConnected()));

        boolean actionSupported = isActionsSupported(daemonDTO.getId(), daemonDTO.getSwVersion());
        ui.setActionsSupported(actionSupported);

        return ui;
    }
    
    // Mirrors the central path of transformQAgentDTO for any Jiql entry: a live Jiql link gives
    // STARTED and connected, otherwise UNKNOWN and not connected.
    private AgentListUI transformJiqlDTO(JiqlDTO jiqlDto, String host) {
    	
        AgentListUI ui = new AgentListUI();
        ui.setId(jiqlDto.getId());
        ui.setName(jiqlDto.getName());
        ui.setHost(host);
        ui.setVersion(jiqlDto.getSwVersion());

       
        ui.setStatus((jiqlDto.isJiqlConnected() ? AgentStatusUI.AgentStateUI.STARTED : AgentStatusUI.AgentStateUI.UNKNOWN).toString());

        ui.setConnected(jiqlDto.isJiqlConnected());
        ui.setDeletable(isDeleteable(jiqlDto.getId(), jiqlDto.isUsed(), ui.isConnected()));

        boolean actionSupported = isActionsSupported(jiqlDto.getId(), jiqlDto.getSwVersion());
        ui.setActionsSupported(actionSupported);

        return ui;
    }

    // Actions require a non-central id and a version not starting with "2.2": "2.3.0" gives true,
    // "2.2.5" gives false, and a null version gives false.
    private boolean isActionsSupported(String agentId, String version) {
        boolean isCentral = "central".equals(agentId);
        boolean isVersionLaterThan_2_2 = version != null && !version.startsWith("2.2");
        return !isCentral && isVersionLaterThan_2_2;
    }

    // All three must hold: e.g. a non-central agent that is unused and disconnected is deletable,
    // while the same agent while connected is not.
    private boolean isDeleteable(String id, boolean isUsed, boolean isConnected) {
        return !"central".equals(id) && !isUsed && !isConnected;
    }

    // Replaces the container-injected server, so IP lookups in every method after this call use
    // the supplied instance.
    public void setWebSocketServer(WebSocketServer webSocketServer) {
        this.webSocketServer = webSocketServer;
    }

}
