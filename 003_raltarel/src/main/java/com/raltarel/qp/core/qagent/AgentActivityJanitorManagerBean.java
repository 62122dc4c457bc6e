/*
 * Singleton EJB that keeps an in-memory count of activity log entries per agent and prunes an
 * agent's entries when the count grows too large. At startup the map is seeded from the database
 * counts, and the threshold is read from a system parameter of the default agent profile. Each
 * asynchronous notifyLogActivity call bumps the agent's count. When the count passes twice the
 * threshold, it asks QueueAgentActivityDao to delete obsolete entries and resets the count to the
 * threshold.
 */
package com.raltarel.qp.core.qagent;

import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.domain.aaa.SystemParameter;
import com.raltarel.qp.core.domain.agent.QueueAgentActivityDao;
import com.raltarel.qp.core.domain.agent.QueueAgentDao;
import com.raltarel.qp.exception.QException;

import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.ejb.Asynchronous;
import javax.ejb.EJB;
import javax.ejb.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for managing the activity log for agents. It keeps track of stuff in the database ie is aware
 * what's happening in the table for the QueueAgentActivity entity. Will remove obsolete agent log entries
 * in a async way.
 */
@Singleton
public class AgentActivityJanitorManagerBean implements AgentActivityJanitorManager {

	private static final Logger log = LoggerFactory.getLogger(AgentActivityJanitorManagerBean.class);

	/**
	 * Used when the system parameter is absent or not a valid long.
	 */
	public static final Long DEFAULT_THRESHOLD = 10L;

	private ConcurrentHashMap<String, Long> entryCountPerAgentMap = new ConcurrentHashMap<>();

	private long threshold = DEFAULT_THRESHOLD;

	@EJB
	private QueueAgentActivityDao queueAgentActivityDao;

	@EJB
	private CentralSystemManager centralSystemManager;

	@EJB
	private QueueAgentDao queueAgentDao;

	@PostConstruct
	public void init() {
		// Any failure is only logged, so the bean still starts with whatever counts were loaded
		// and possibly the default threshold.
		try {
			entryCountPerAgentMap.clear();
			queueAgentActivityDao.getActivityCountPerAgent(entryCountPerAgentMap);
			readThresholdFromSystemParameters();
		} catch (Exception e) {
			log.error("Init failed!", e);
		}
	}

	@Override
	@Asynchronous
	public void notifyLogActivity(String agentId) {

		// An agent not seen since startup is counted as one entry, without querying the database.
		if (!entryCountPerAgentMap.containsKey(agentId)) {
			entryCountPerAgentMap.put(agentId, 1L);
			return;
		}

		Long count = entryCountPerAgentMap.get(agentId);

		if (count != null) {
			log.debug("Current log activity count for agent '{}' is {}", agentId, count);
			count++;

			// With the default threshold of 10, counts grow up to 20. The call that reaches 21
			// triggers the delete, and the count is set back to 10.
			if (count > (threshold * 2)) {
				try {
					queueAgentActivityDao.deleteObsoleteActivityLogEntriesForAgent(agentId, this.threshold);
					entryCountPerAgentMap.put(agentId, threshold);
				} catch (QException e) {
					log.error("Something failed when deleting agent log entries", e);
				}

			} else {
				entryCountPerAgentMap.put(agentId, count);
			}
		}
	}

	/**
	 * Returns the live map, not a copy.
	 */
	protected ConcurrentHashMap<String, Long> getAgentLogEntryCountMap() {
		return entryCountPerAgentMap;
	}

	protected void setQueueAgentActivityDao(QueueAgentActivityDao queueAgentActivityDao) {
		this.queueAgentActivityDao = queueAgentActivityDao;
	}

	private void readThresholdFromSystemParameters() throws QException {

		SystemParameter systemParameter = centralSystemManager.getSystemParameterForDefaultAgentProfile("agent.activity.log.threshold");

		// A missing parameter or a value that is not a long falls back to DEFAULT_THRESHOLD.
		if (systemParameter != null) {
			try {
				this.threshold = Long.parseLong(systemParameter.getValue());
			} catch (NumberFormatException e) {
				log.warn("Could not parse system parameter value for {}", "agent.activity.log.threshold", e);
				this.threshold = DEFAULT_THRESHOLD;
			}
		} else {
			this.threshold = DEFAULT_THRESHOLD;
		}
	}

}
