/*
 * Builds agent and branch stat events, serializes them to JSON with Jackson and hands them to the
 * message sender for the central agent event destination. Each agent method creates an AgentEvent
 * through getAgentEvent, which stamps the stat time and event type. It then fills in
 * channel-specific fields and passes the event to sendAgentEventIfStatIsEnabled. Nothing is
 * serialized or sent while centralSystemManager reports stat as disabled.
 */
package com.raltarel.qp.core.stat;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.event.jms.MessageDestination;
import com.raltarel.qp.core.event.jms.MessageSender;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.stat.event.BranchEvent;
import com.raltarel.qp.stat.event.agent.AgentChannelEnum;
import com.raltarel.qp.stat.event.agent.AgentEvent;
import com.raltarel.qp.stat.event.agent.AgentEventTypeEnum;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class CentralAgentEventManagerBean {
	
	@EJB private MessageSender messageSender;
	
	@EJB private CentralSystemManager centralSystemManager;
	
	/**
	 * Created per bean instance; it supplies the timestamp string written into every AgentEvent
	 * built by getAgentEvent(AgentEventTypeEnum).
	 */
	private TimeUtilV2 timeUtilV2 = new TimeUtilV2();
	
	private ObjectMapper mapper = new ObjectMapper();

	public void sendJiqlConnectionEvent(String id, String version, String name, String ip, Integer agentProfileId, String agentProfile) throws QException {
		// A JIQL agent whose id is "central" produces no event at all; the daemon methods below
		// have no such check.
		if (id.equals("central")) return;
		AgentEvent event = getAgentEvent(id, AgentChannelEnum.JIQL, AgentEventTypeEnum.CONNECT);
		event.setVersion(version);
		event.setAgentName(name);
		event.setIp(ip);	
		sendAgentEventIfStatIsEnabled(event);
	}
	
	public void sendJiqlDisconnectionEvent (String id) throws QException {
		if (id.equals("central")) return;
		AgentEvent event = getAgentEvent(id, AgentChannelEnum.JIQL, AgentEventTypeEnum.DISCONNECT);
		sendAgentEventIfStatIsEnabled(event);
	}
	
	public void sendDaemonConnectionEvent(String id, String version, String name, String ip) throws QException {
		AgentEvent event = getAgentEvent(id, AgentChannelEnum.DAEMON, AgentEventTypeEnum.CONNECT);
		event.setVersion(version);
		event.setAgentName(name);
		event.setIp(ip);	
		sendAgentEventIfStatIsEnabled(event);
	}
	
	public void sendDaemonDisconnectionEvent (String id) throws QException {
		AgentEvent event = getAgentEvent(id, AgentChannelEnum.DAEMON, AgentEventTypeEnum.DISCONNECT);
		sendAgentEventIfStatIsEnabled(event);
	}
	
	/**
	 * Adds the channel and agent id on top of the timestamp and type set by the single-argument
	 * overload.
	 */
	private AgentEvent getAgentEvent (String id, AgentChannelEnum source, AgentEventTypeEnum eventType) {
		AgentEvent event = getAgentEvent(eventType);
		event.setSource(source);
		event.setId(id);
		return event;
	}
	
	/**
	 * End-of-day events carry only a timestamp and type, with no agent id or channel.
	 */
	public void sendEndOfDayEvent() throws QException {
		AgentEvent event = getAgentEvent(AgentEventTypeEnum.END_OF_DAY);
		sendAgentEventIfStatIsEnabled(event);
	}
	
	/**
	 * Retire events carry the agent id but no channel.
	 */
	public void sendAgentRetireEvent (String id) throws QException {
		AgentEvent event = getAgentEvent(AgentEventTypeEnum.AGENT_RETIRE);
		event.setId(id);
		sendAgentEventIfStatIsEnabled(event);
	}
	
	/**
	 * Entry point for callers that already built a BranchEvent; it uses the same enabled check and
	 * JSON path as agent events.
	 */
	public void sendBranchEventIfStatIsEnabled(BranchEvent branchEvent) throws QException {
		if (centralSystemManager.isStatEnabled()) {
			String json = getJson(branchEvent);
			sendStatBranchEvent(json);
		}
	}
	
	private void sendAgentEventIfStatIsEnabled(AgentEvent event) throws QException {
		if (centralSystemManager.isStatEnabled()) {
			String json = getJson(event);
			sendStatAgentEvent(json);
		}
	}
	
	
	
	/**
	 * Agent and branch events go to the same CENTRAL_AGENT_EVENT destination and are told apart
	 * only by the label "agentEvent" or "branchEvent".
	 */
	protected void sendStatAgentEvent(String json) throws QException {
		messageSender.sendStatEventMessage(MessageDestination.CENTRAL_AGENT_EVENT, json, "agentEvent");
	}

	protected void sendStatBranchEvent(String json) throws QException {
		messageSender.sendStatEventMessage(MessageDestination.CENTRAL_AGENT_EVENT, json, "branchEvent");
	}
	
	/**
	 * Every event built here gets its timestamp when it is created, not when it is sent. Because
	 * the method is protected, subclasses can override it.
	 */
	protected AgentEvent getAgentEvent(AgentEventTypeEnum eventType) {
		AgentEvent event = new AgentEvent();
		String time = timeUtilV2.getTimeForStatEvents();
		event.setTimestamp(time);
		event.setEventType(eventType);
		return event;
	}
	
	/**
	 * Jackson failures are wrapped in QException E3505, with the Jackson message as its single
	 * argument, so callers only deal with QException.
	 */
	protected <T> String getJson( T pojoToConvert) throws QException {
		try {
			return mapper.writeValueAsString(pojoToConvert);
		} catch (JsonProcessingException e) {
			throw new QException(QExceptionCode.E3505, new String[] {e.getMessage()} );
		}
	}
	
	
	
}
