/*
 * Local EJB contract for writing agent activity log entries, reading the latest ones back as
 * AgentEvents, and updating an agent's state while logging and publishing the change. Overloads
 * take either the agent entity or its id, with or without notifying subscribers.
 */
package com.raltarel.qp.core.qagent;

import com.raltarel.qp.core.agent.AgentEvent;
import com.raltarel.qp.core.agent.AgentState;
import com.raltarel.qp.core.domain.agent.QueueAgentJpa;
import com.raltarel.qp.exception.QException;

import de.novanic.eventservice.client.event.Event;
import de.novanic.eventservice.client.event.domain.Domain;

import java.util.List;

import javax.ejb.Local;

@Local
public interface AgentActivityManager {
	
	
	/**
	 * Fields in an interface are implicitly public static final.
	 */
	int DEFAULT_MAX_RESULT=10;

	void logActivity(QueueAgentJpa queueAgent, String activity) throws QException;

	public void logActivity(String queueAgentId, String activity) throws QException;

	/**
	 * logForSubscription decides whether the change is also pushed to subscribers.
	 */
	void logActivity(QueueAgentJpa queueAgent, String activity, boolean logForSubscription) throws QException;
	
	void logActivity(String queueAgentId, String activity, boolean logForSubscription) throws QException;

	List<AgentEvent> getLatestActivities(String queueAgentId, int maxResult) throws QException;

	/**
	 * Returns the state that was passed in.
	 */
	AgentState updateAgentStateAndLog(AgentState newAgentState, String queueAgentId, String activityMessage) throws QException;

	void notifyAgentChange(String id, Domain domain, Event changeEvent) throws QException;

}
