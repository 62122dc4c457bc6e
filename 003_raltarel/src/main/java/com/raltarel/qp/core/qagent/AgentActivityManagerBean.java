/*
 * Stateless EJB that records agent activity rows with a server-time timestamp and tells the
 * janitor singleton about each one. On request it also publishes the agent's DTO to the
 * administration-agents event domain. The id-based overloads load the agent through QueueAgentDao
 * and delegate to the entity-based overload. That overload also turns disconnection activities
 * into statistics events. updateAgentStateAndLog saves the new state in its own transaction, logs,
 * and always publishes.
 */
package com.raltarel.qp.core.qagent;

import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.core.agent.AgentEvent;
import com.raltarel.qp.core.agent.AgentState;
import com.raltarel.qp.core.agent.Domains;
import com.raltarel.qp.core.config.api.dto.ActivityDto;
import com.raltarel.qp.core.domain.agent.QueueAgentActivityDao;
import com.raltarel.qp.core.domain.agent.QueueAgentActivityJpa;
import com.raltarel.qp.core.domain.agent.QueueAgentDao;
import com.raltarel.qp.core.domain.agent.QueueAgentJpa;
import com.raltarel.qp.core.stat.CentralAgentEventManagerBean;
import com.raltarel.qp.core.util.AgentUtil;
import com.raltarel.qp.exception.QException;

import de.novanic.eventservice.client.event.Event;
import de.novanic.eventservice.client.event.domain.Domain;
import de.novanic.eventservice.service.EventExecutorService;
import de.novanic.eventservice.service.EventExecutorServiceFactory;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class AgentActivityManagerBean implements AgentActivityManager {

	/**
	 * The logger category is the interface class, not this bean.
	 */
	private static final Logger log = LoggerFactory.getLogger(AgentActivityManager.class);

	@EJB
	private QueueAgentDao agentDao;

	@EJB
	private QueueAgentActivityDao agentActivityDao;

	@EJB
	private AgentActivityJanitorManager agentActivityJanitorManager;

	@EJB
	private CentralAgentEventManagerBean statEventManagerBean;

	private TimeUtilV2 timeUtilV2 = new TimeUtilV2();

	/**
	 * Logs activity for agent without sending notifications to subscribers
	 * 
	 * @param queueAgent
	 * @param activity
	 * @throws QException
	 */
	@Override
	public void logActivity(QueueAgentJpa queueAgent, String activity) throws QException {
		logActivity(queueAgent, activity, false);
	}

	/**
	 * Logs activity for agent without sending notification to subscribers
	 * @param queueAgentId
	 * @param activity
	 * @throws QException
	 */
	@Override
	public void logActivity(String queueAgentId, String activity) throws QException {
		logActivity(queueAgentId, activity, false);
	}

	/*
	 * Logs activity for agent id with optional notification to subscribers
	 * @param queueAgentId
	 * @param activity
	 * @param logForSubscription
	 * @throws QException
	 */
	@Override
	public void logActivity(String queueAgentId, String activity, boolean logForSubscription) throws QException {
		// An unknown id yields whatever findById returns; a null agent then fails on getId in the
		// delegate.
		QueueAgentJpa agent = (QueueAgentJpa) agentDao.findById(queueAgentId);
		logActivity(agent, activity, logForSubscription);
	}


	/**
	 * Logs the activity in the activity log and optionally notifies subscribers 
	 * @param queueAgent 
	 * @param activity
	 * @param logForSubscription
	 * @throws QException
	 */
	@Override
	public void logActivity(QueueAgentJpa queueAgent, String activity, boolean logForSubscription) throws QException {

		// notifyLogActivity is asynchronous, so this returns before the janitor has updated its
		// count or pruned entries.
		agentActivityJanitorManager.notifyLogActivity(queueAgent.getId());

		persistActivity(queueAgent, activity);

		if (logForSubscription) {
			notifyAgentChange(queueAgent.getId(), Domains.ADMINISTRATION_AGENTS, AgentUtil.jpaToDaemonDto(queueAgent));
		}

		// Check if agent disconnected
		if (activity.contains("connection.daemon.disconnected")) {
			statEventManagerBean.sendDaemonDisconnectionEvent(queueAgent.getId());
		} else if (activity.contains("connection.jiql.disconnected")) {
			statEventManagerBean.sendJiqlDisconnectionEvent(queueAgent.getId());
		}
	}

	private void persistActivity(QueueAgentJpa agent, String activity) throws QException {
		// The timestamp is stored as a formatted string, not as a date type.
		DateTime current = timeUtilV2.getServerTimeAsDateTime();
		String time = timeUtilV2.formatAsString(current);
		QueueAgentActivityJpa agentActivity = new QueueAgentActivityJpa();
		agentActivity.setAgent(agent);
		agentActivity.setActivity(activity);
		agentActivity.setTimestamp(time);
		agentActivityDao.create(agentActivity);
		log.debug(agent.getName() + ": " + activity);
	}

	/**
	 * REQUIRES_NEW runs this in its own transaction, so the state update and log entry commit
	 * independently of any caller transaction.
	 */
	@Override
	@TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
	public AgentState updateAgentStateAndLog(AgentState newAgentState, String queueAgentId, String activityMessage) throws QException {

		QueueAgentJpa agent = (QueueAgentJpa) agentDao.findById(queueAgentId);
		agent.setAgentState(newAgentState);
		agent = agentDao.update(agent);	
		// logActivity below notifies the janitor again, so this call advances the agent's count by
		// two.
		agentActivityJanitorManager.notifyLogActivity(queueAgentId);

		logActivity(agent, activityMessage);

		// Published unconditionally, unlike the two-argument logActivity, which never notifies
		// subscribers.
		notifyAgentChange(agent.getId(), Domains.ADMINISTRATION_AGENTS, AgentUtil.jpaToDaemonDto(agent));

		return newAgentState;
	}

	@Override
	public void notifyAgentChange(String id, Domain domain, Event changeEvent) throws QException {
		if (log.isDebugEnabled()) {
			log.debug("Sending state change for agent {} on channel {}.", id, domain.getName());
		}
		// The event service is obtained per agent id from the factory, and the event is added to
		// the given domain.
		EventExecutorService eventExecutorService = EventExecutorServiceFactory.getInstance().getEventExecutorService(id);
		eventExecutorService.addEvent(domain, changeEvent);
	}

	@Override
	public List<AgentEvent> getLatestActivities(String queueAgentId, int maxResult) throws QException{
		List<ActivityDto> activities = agentActivityDao.getActivities(queueAgentId, maxResult);
		List<AgentEvent> result = new ArrayList<AgentEvent>();

		// Keeps the DAO's order and limit, and copies only each entry's time and name into the
		// AgentEvent.
		for (ActivityDto activityItem : activities) {
			result.add(new AgentEvent(queueAgentId, activityItem.getTime(), activityItem.getName()));
		}

		return result;
	}
}
