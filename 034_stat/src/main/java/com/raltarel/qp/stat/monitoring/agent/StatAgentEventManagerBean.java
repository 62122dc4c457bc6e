/*
 * Turns validated agent events into dimension, status, fact-event and daily time rows through the
 * injected repositories. For CONNECT or DISCONNECT events from the JIQL or daemon channel, it
 * resolves or creates the agent, status, version and event-type rows. It then updates the agent's
 * current status row, inserts a fact event tied to that status, and recomputes already-stored
 * daily connect times. END_OF_DAY events without an agent id fan out one END_OF_DAY message per
 * non-retired agent to a queue. END_OF_DAY events with an agent id compute that agent's daily time
 * rows up to the event's day, and AGENT_RETIRE events close the agent and delete its status.
 * Connect/disconnect event-type keys are cached in static fields, so all instances share them
 * until clearCachedKeys resets them.
 */
package com.raltarel.qp.stat.monitoring.agent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.stat.calculation.CalculateTimesUtil;
import com.raltarel.qp.stat.calculation.ConnectDuration;
import com.raltarel.qp.stat.event.InvalidEventFormatException;
import com.raltarel.qp.stat.event.InvalidEventResourceException;
import com.raltarel.qp.stat.event.agent.AgentChannelEnum;
import com.raltarel.qp.stat.event.agent.AgentEvent;
import com.raltarel.qp.stat.event.agent.AgentEventTypeEnum;
import com.raltarel.qp.stat.monitoring.agent.dto.AsfAgentStatus;
import com.raltarel.qp.stat.monitoring.agent.dto.DimAgent;
import com.raltarel.qp.stat.monitoring.agent.dto.DimDaemonEventType;
import com.raltarel.qp.stat.monitoring.agent.dto.DimDaemonStatus;
import com.raltarel.qp.stat.monitoring.agent.dto.DimDaemonVersion;
import com.raltarel.qp.stat.monitoring.agent.dto.DimJiqlEventType;
import com.raltarel.qp.stat.monitoring.agent.dto.DimJiqlStatus;
import com.raltarel.qp.stat.monitoring.agent.dto.DimJiqlVersion;
import com.raltarel.qp.stat.monitoring.agent.dto.FactAgentDaemonEvent;
import com.raltarel.qp.stat.monitoring.agent.dto.FactAgentEvent;
import com.raltarel.qp.stat.monitoring.agent.dto.FactAgentJiqlEvent;
import com.raltarel.qp.stat.monitoring.agent.dto.FactAgentTime;
import com.raltarel.qp.stat.monitoring.agent.repository.AsfAgentStatusRepository;
import com.raltarel.qp.stat.monitoring.agent.repository.DimAgentRepository;
import com.raltarel.qp.stat.monitoring.agent.repository.DimDaemonEventTypeRepository;
import com.raltarel.qp.stat.monitoring.agent.repository.DimDaemonStatusRepository;
import com.raltarel.qp.stat.monitoring.agent.repository.DimDaemonVersionRepository;
import com.raltarel.qp.stat.monitoring.agent.repository.DimJiqlEventTypeRepository;
import com.raltarel.qp.stat.monitoring.agent.repository.DimJiqlStatusRepository;
import com.raltarel.qp.stat.monitoring.agent.repository.DimJiqlVersionRepository;
import com.raltarel.qp.stat.monitoring.agent.repository.FactAgentEventRepository;
import com.raltarel.qp.stat.monitoring.agent.repository.FactAgentTimeRepository;
import com.raltarel.qp.stat.monitoring.agent.validation.AgentEventValidator;
import com.raltarel.qp.stat.shared.EndOfDayEventSender;
import com.raltarel.qp.stat.util.DimUtils;
import com.raltarel.qp.stat.util.EventTime;
import com.raltarel.qp.stat.util.Timer;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.MutableDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;

@Component(value = "statAgentEventManager")
public class StatAgentEventManagerBean {

	private static final Logger log = LoggerFactory.getLogger(StatAgentEventManagerBean.class);
	/**
	 * Built here rather than injected, so every instance validates with its own default validator
	 * before any dispatch happens.
	 */
	private AgentEventValidator eventValidator = new AgentEventValidator();
	private TimeUtilV2 timeUtilV2 = new TimeUtilV2();
	private DimJiqlVersionRepository jiqlVersionRepository;
	private DimJiqlStatusRepository jiqlStatusRepository;
	private DimDaemonVersionRepository daemonVersionRepository;
	private DimDaemonStatusRepository daemonStatusRepository;
	private DimJiqlEventTypeRepository jiqlEventTypeRepository;
	private DimDaemonEventTypeRepository daemonEventTypeRepository;
	private DimAgentRepository dimAgentRepository;
	private AsfAgentStatusRepository asfAgentStatusRepository;
	private FactAgentEventRepository factAgentEventRepository;
	private FactAgentTimeRepository factAgentTimeRepository;
	private PlatformTransactionManager platformTransactionManager;
	private EndOfDayEventSender endOfDayEventSender;
	/**
	 * Used only by getJson to serialize the per-agent END_OF_DAY events sent back onto the queue.
	 */
	private ObjectMapper mapper = new ObjectMapper();
	/**
	 * These four static keys are filled lazily by the matching get...Key methods, and null means
	 * "not looked up yet". Being static, they are shared by every instance and survive until
	 * clearCachedKeys sets them back to null.
	 */
	private static Long JIQL_CONNECT_KEY;
	private static Long JIQL_DISCONNECT_KEY;
	private static Long DAEMON_CONNECT_KEY;
	private static Long DAEMON_DISCONNECT_KEY;

	/**
	 * Every dependency arrives through a setter, and no handler null-checks a repository field, so
	 * all setters must have run before the first event is handled.
	 */
	@Autowired
	public void setJiqlStatusRepository(DimJiqlStatusRepository jiqlStatusRepository) {
		this.jiqlStatusRepository = jiqlStatusRepository;
	}

	@Autowired
	public void setJiqlVersionRepository(DimJiqlVersionRepository jiqlVersionRepository) {
		this.jiqlVersionRepository = jiqlVersionRepository;
	}

	@Autowired
	public void setDaemonStatusRepository(DimDaemonStatusRepository daemonStatusRepository) {
		this.daemonStatusRepository = daemonStatusRepository;
	}

	@Autowired
	public void setDaemonVersionRepository(DimDaemonVersionRepository daemonVersionRepository) {
		this.daemonVersionRepository = daemonVersionRepository;
	}

	@Autowired
	public void setJiqlEventTypeRepository(DimJiqlEventTypeRepository jiqlEventTypeRepository) {
		this.jiqlEventTypeRepository = jiqlEventTypeRepository;
	}

	@Autowired
	public void setDaemonEventTypeRepository(DimDaemonEventTypeRepository daemonEventTypeRepository) {
		this.daemonEventTypeRepository = daemonEventTypeRepository;
	}

	@Autowired
	public void setDimAgentRepository(DimAgentRepository dimAgentRepository) {
		this.dimAgentRepository = dimAgentRepository;
	}

	@Autowired
	public void setAsfAgentStatusRepository(AsfAgentStatusRepository asfAgentStatusRepository) {
		this.asfAgentStatusRepository = asfAgentStatusRepository;
	}

	@Autowired
	public void setFactAgentEventRepository(FactAgentEventRepository factAgentEventRepository) {
		this.factAgentEventRepository = factAgentEventRepository;
	}

	@Autowired
	public void setFactAgentTimeRepository(FactAgentTimeRepository factAgentTimeRepository) {
		this.factAgentTimeRepository = factAgentTimeRepository;
	}
	
	@Autowired
	public void setTransactionManager(PlatformTransactionManager transactionManager) {
		this.platformTransactionManager = transactionManager;
	}

	@Autowired
	public void setEndOfDayEventSender(EndOfDayEventSender endOfDayEventSender) {
		this.endOfDayEventSender = endOfDayEventSender;
	}

	/**
	 * Runs validation first and lets its exceptions propagate. The source is checked before the
	 * event type, so an END_OF_DAY or AGENT_RETIRE event that carries a JIQL or DAEMON source goes
	 * to the channel handler and is rejected there. queueDestination is only used on the
	 * END_OF_DAY path.
	 */
	public void handleAgentEvent(AgentEvent agentEvent, String queueDestination) throws Throwable {
		eventValidator.validateAgentEvent(agentEvent);
		log.debug("Event in agent manager from {} : {}", agentEvent.getId(), agentEvent.toString());
		AgentEventTypeEnum eventType = agentEvent.getEventType();
		AgentChannelEnum source = agentEvent.getSource();
		if (AgentChannelEnum.JIQL.equals(source)) {
			handleJiqlAgentEvent(agentEvent);
		} else if (AgentChannelEnum.DAEMON.equals(source)) {
			handleDaemonAgentEvent(agentEvent);
		} else if (AgentEventTypeEnum.END_OF_DAY.equals(eventType)) {
			handleEndOfDayEvent(agentEvent, queueDestination);
		} else if (AgentEventTypeEnum.AGENT_RETIRE.equals(eventType)) {
			handleAgentRetireEvent(agentEvent);
		} else {
			throw new InvalidEventFormatException("Unhandled agent event : " + agentEvent.toString());
		}
	}

	/**
	 * A null id is ignored. Only the agent dimension cache is evicted; the static event-type keys
	 * stay cached until clearCachedKeys.
	 */
	public void clearCaches(String agentId) {
		if (agentId != null) {
			dimAgentRepository.evictCache(agentId);
		}
	}

	/**
	 * Mark agent as retired and delete its current status. Handles the case where no DB entry could be found for
	 * the agent. Note that we never remove the dimAgent entry.
	 */
	protected void handleAgentRetireEvent(AgentEvent agentEvent) {
		log.debug("Retiring agent: {}", agentEvent);
		DimAgent existingAgent = dimAgentRepository.loadById(agentEvent.getId());
		if (existingAgent != null) {
			dimAgentRepository.closeAgent(existingAgent);
		} else {
			log.debug("Could not retire agent {} because no DB entry could be found.", agentEvent);
		}
		// Runs whether or not the dimension row was found, so a retire for an unknown agent still
		// removes any status row stored under that id.
		asfAgentStatusRepository.deleteAgentStatus(agentEvent.getId());
	}

	/**
	 * Only CONNECT and DISCONNECT continue; any other daemon event type fails with
	 * InvalidEventFormatException.
	 */
	private void handleDaemonAgentEvent(AgentEvent agentEvent) throws InvalidEventFormatException {
		AgentEventTypeEnum eventType = agentEvent.getEventType();
		if (AgentEventTypeEnum.DISCONNECT.equals(eventType) || AgentEventTypeEnum.CONNECT.equals(eventType)) {
			handleDaemonEvent(agentEvent);
		} else {
			throw new InvalidEventFormatException("Unhandled daemon event type : " + agentEvent.toString());
		}
	}

	/**
	 * Mirrors the daemon gate: JIQL events other than CONNECT and DISCONNECT are rejected.
	 */
	private void handleJiqlAgentEvent(AgentEvent agentEvent) throws InvalidEventFormatException {
		AgentEventTypeEnum eventType = agentEvent.getEventType();
		if (AgentEventTypeEnum.DISCONNECT.equals(eventType) || AgentEventTypeEnum.CONNECT.equals(eventType)) {
			handleJiqlEvent(agentEvent);
		} else {
			throw new InvalidEventFormatException("Unhandled jiql event type : " + agentEvent.toString());
		}
	}

	/**
	 * The order matters: the status row is written before the fact event, because its returned id
	 * is the asfAgentStatusKey stored on the fact event and on the time rows.
	 */
	private void handleDaemonEvent(AgentEvent agentEvent) throws InvalidEventFormatException {
		DimAgent agent = getDimAgent(agentEvent);
		// A CONNECT creates the agent in getDimAgent, but a DISCONNECT can only load it, so a
		// disconnect from an agent never seen before is dropped after a debug log.
		if (agent == null && AgentEventTypeEnum.DISCONNECT.equals(agentEvent.getEventType())) {
			log.debug("Got disconnect event for unknown agent. Cannot update unknown agent status");
			return;
		}
		DimDaemonStatus status = getDimDaemonStatus(agentEvent);
		DimDaemonEventType eventType = getDimDaemonEventType(agentEvent);
		EventTime agentEventTime = new EventTime(agentEvent.getTimestamp());
		Long agentCurrentStatusId = updateDimAgentCurrentDaemonStatus(agentEvent, agent, status);
		FactAgentDaemonEvent factAgentDaemonEvent = createFactAgentDaemonEvent(agentEventTime, agent, status, eventType,
				agentCurrentStatusId);
		// Writes the inserted fact row's id back onto the incoming event, so the caller can see
		// which stat row the event produced.
		agentEvent.setEventIdInStat(factAgentDaemonEvent.getId());
		// Only recomputes if time rows already cover this day, which is the case for a late event
		// on a day already calculated.
		updateFactAgentTimes(agent, agentCurrentStatusId, agentEventTime.getDateKey(), agentEvent);
		// Receives the same agent id, status key and date key as the fact event row above, and
		// runs after the recomputation.
		factAgentTimeRepository.addDummyAgentTimeEntryForAgentIfNotExists(agent.getId(), agentCurrentStatusId, agentEventTime.getDateKey());

	}

	/**
	 * Same flow as handleDaemonEvent, but with the JIQL status, event-type and version dimensions.
	 */
	private void handleJiqlEvent(AgentEvent agentEvent) throws InvalidEventFormatException {
		DimAgent agent = getDimAgent(agentEvent);
		if (agent == null && AgentEventTypeEnum.DISCONNECT.equals(agentEvent.getEventType())) {
			log.debug("Got disconnect event for unknown agent. Cannot update unknown agent status");
			return;
		}
		DimJiqlStatus status = getDimJiqlStatus(agentEvent);
		DimJiqlEventType eventType = getDimJiqlEventType(agentEvent);
		EventTime agentEventTime = new EventTime(agentEvent.getTimestamp());
		// The status id returned here links the fact event and the time rows to the agent's
		// current status.
		Long agentCurrentStatusId = updateDimAgentCurrentJiqlStatus(agentEvent, agent, status);
		FactAgentJiqlEvent factAgentJiqlEvent = createFactAgentJiqlEvent(agentEventTime, agent, status, eventType,
				agentCurrentStatusId);
		agentEvent.setEventIdInStat(factAgentJiqlEvent.getId());
		updateFactAgentTimes(agent, agentCurrentStatusId, agentEventTime.getDateKey(), agentEvent);
		factAgentTimeRepository.addDummyAgentTimeEntryForAgentIfNotExists(agent.getId(), agentCurrentStatusId, agentEventTime.getDateKey());
	}

	/**
	 * Handles two forms: without an agent id the event only fans out per-agent events; with an id
	 * it computes that agent's daily time rows for every day before the event's date key.
	 */
	protected void handleEndOfDayEvent(AgentEvent endOfDayEvent, String queueDestination)
			throws InvalidEventResourceException, QException {
		String timestamp = endOfDayEvent.getTimestamp();
		// Derived before the branch, but only the per-agent path uses it; the broadcast path
		// forwards the raw timestamp instead.
		Integer dateKey = DimUtils.getDimDateIdFromTimestamp(timestamp);
		String agentOrigId = endOfDayEvent.getId();
		boolean isEndOfDayWithoutAgentId = agentOrigId == null;
		
		// Each fanned-out message carries an agent origin id, so when it comes back through
		// handleAgentEvent it takes the per-agent path below.
		if (isEndOfDayWithoutAgentId) {
			sendEndOfDayEventsForAgents(timestamp, queueDestination);
			return;
		}

		log.debug("Received end of day event for agent with origin id {}", agentOrigId);
		//Ignore central.
		if("central".equals(agentOrigId)) {
			return;
		}
		DimAgent agent = dimAgentRepository.getAgent(agentOrigId);
		if (agent == null) {
			// Unlike a DISCONNECT for an unknown agent, which is only logged, a missing agent here
			// is an error that propagates to the caller.
			throw new InvalidEventResourceException("Missing dim_agent entry with origin id : " + agentOrigId);
		}
		AsfAgentStatus currentStatus = asfAgentStatusRepository.getCurrentAgentStatusByOriginId(agent);
		// An agent without a current status has no status key to attach time rows to, so it is
		// skipped with a warning.
		if (currentStatus == null) {
			log.warn("Did not find current status for agent : {}", agent.getName());
			return;
		}
		Timer timer = new Timer();
		// The Timer only measures this calculation, for the debug log below.
		calculateFactAgentTimes(agent.getId(), currentStatus.getId(), dateKey);
		log.debug("Calculated PSF agent times for agent with origin id {} in {} ms", agent.getOriginId(), timer.getElapsedMillis());

	}

	/**
	 * For daemon events the version is passed on as received, even when null; other sources yield
	 * null so that only the matching version key is set on the agent.
	 */
	private DimDaemonVersion getDimDaemonVersion(AgentEvent agentEvent) {
		if (agentEvent.getSource() == AgentChannelEnum.DAEMON) {
			DimDaemonVersion daemonVersion = new DimDaemonVersion();
			daemonVersion.setVersion(agentEvent.getVersion());
			daemonVersion = daemonVersionRepository.getOrCreateVersion(daemonVersion);
			return daemonVersion;
		} else {
			return null;
		}
	}

	/**
	 * Unlike the daemon lookup, a missing JIQL version returns null instead of creating a version
	 * row.
	 */
	private DimJiqlVersion getDimJiqlVersion(AgentEvent agentEvent) {
		if (agentEvent.getSource() == AgentChannelEnum.JIQL) {
			if (agentEvent.getVersion() == null) {
				return null;
			}
			DimJiqlVersion jiqlVersion = new DimJiqlVersion();
			jiqlVersion.setVersion(agentEvent.getVersion());
			jiqlVersion = jiqlVersionRepository.getOrCreateVersion(jiqlVersion);
			return jiqlVersion;
		} else {
			return null;
		}
	}

	/**
	 * CONNECT may create or update the agent row; DISCONNECT only reads it and may return null.
	 * Any other type fails, although the channel gates already filter for these two types.
	 */
	private DimAgent getDimAgent(AgentEvent agentEvent) throws InvalidEventFormatException {
		if (AgentEventTypeEnum.CONNECT.equals(agentEvent.getEventType())) {
			return getDimAgentForConnect(agentEvent);
		} else if (AgentEventTypeEnum.DISCONNECT.equals(agentEvent.getEventType())) {
			return getDimAgentForDisconnect(agentEvent);
		} else {
			throw new InvalidEventFormatException("Unhandled event type for event : " + agentEvent.toString());
		}
	}

	/**
	 * Each version getter returns null for the other channel, so a JIQL event only sets the JIQL
	 * version key and a daemon event only sets the daemon version key.
	 */
	private DimAgent getDimAgentForConnect(AgentEvent agentEvent) {
		//Create or update entry to match the DB info from event
		DimDaemonVersion daemonVersion = getDimDaemonVersion(agentEvent);
		DimJiqlVersion jiqlVersion = getDimJiqlVersion(agentEvent);

		// Both are null for a JIQL event without a version, because the daemon lookup is skipped
		// for that source, so no agent row is written and null is returned.
		if (daemonVersion == null && jiqlVersion == null) {
			log.error("Missing both daemon version and jiql version in agent event : {}", agentEvent.toString());
			return null;
		}

		DimAgent dimAgent = new DimAgent();
		if (jiqlVersion != null) {
			dimAgent.setJiqlVersionKey(jiqlVersion.getId());
		}
		if (daemonVersion != null) {
			dimAgent.setDaemonVersionKey(daemonVersion.getId());
		}
		dimAgent.setName(agentEvent.getAgentName());
		// The event id is the agent's origin id; DISCONNECT and retire look the agent up by this
		// same value.
		dimAgent.setOriginId(agentEvent.getId());
		dimAgent.setHost(agentEvent.getIp());
		// The repository result replaces the local object, so callers get the persisted row whose
		// id is used as the agent key.
		dimAgent = dimAgentRepository.getCreateOrUpdateAgent(dimAgent);
		return dimAgent;
	}

	private DimAgent getDimAgentForDisconnect(AgentEvent agentEvent) {
		return dimAgentRepository.loadById(agentEvent.getId());
	}

	/**
	 * The status name is the event type's enum name, so a JIQL CONNECT maps to a status row named
	 * CONNECT, created on first use.
	 */
	private DimJiqlStatus getDimJiqlStatus(AgentEvent agentEvent) {
		if (agentEvent.getSource() == AgentChannelEnum.JIQL) {
			DimJiqlStatus jiqlStatus = new DimJiqlStatus();
			jiqlStatus.setStatus(agentEvent.getEventType().name());
			jiqlStatus = jiqlStatusRepository.getOrCreateStatus(jiqlStatus);
			return jiqlStatus;
		} else {
			return null;
		}
	}

	/**
	 * Daemon twin of getDimJiqlStatus, which keys the status row by the event type name.
	 */
	private DimDaemonStatus getDimDaemonStatus(AgentEvent agentEvent) {
		if (agentEvent.getSource() == AgentChannelEnum.DAEMON) {
			DimDaemonStatus daemonStatus = new DimDaemonStatus();
			daemonStatus.setStatus(agentEvent.getEventType().name());
			daemonStatus = daemonStatusRepository.getOrCreateStatus(daemonStatus);
			return daemonStatus;
		} else {
			return null;
		}
	}

	/**
	 * Event-type rows are keyed by the same enum name as the status rows, for example DISCONNECT.
	 */
	private DimJiqlEventType getDimJiqlEventType(AgentEvent agentEvent) {
		if (agentEvent.getSource() == AgentChannelEnum.JIQL) {
			DimJiqlEventType jiqlEventType = new DimJiqlEventType();
			jiqlEventType.setName(agentEvent.getEventType().name());
			jiqlEventType = jiqlEventTypeRepository.getOrCreateEventType(jiqlEventType);
			return jiqlEventType;
		} else {
			return null;
		}
	}

	/**
	 * Null for non-daemon sources, so the JIQL path never touches the daemon event-type table.
	 */
	private DimDaemonEventType getDimDaemonEventType(AgentEvent agentEvent) {
		if (agentEvent.getSource() == AgentChannelEnum.DAEMON) {
			DimDaemonEventType dimDaemonEventType = new DimDaemonEventType();
			dimDaemonEventType.setName(agentEvent.getEventType().name());
			dimDaemonEventType = daemonEventTypeRepository.getOrCreateEventType(dimDaemonEventType);
			return dimDaemonEventType;
		} else {
			return null;
		}
	}

	/**
	 * Returns the object the repository hands back after the insert, and handleJiqlEvent reads the
	 * new row's id from it.
	 */
	private FactAgentJiqlEvent createFactAgentJiqlEvent(EventTime agentEventTime, DimAgent agent,
			DimJiqlStatus jiqlStatus, DimJiqlEventType eventType, Long agentCurrentStatusId) {
		FactAgentJiqlEvent jiqlEvent = new FactAgentJiqlEvent();
		jiqlEvent.setJiqlEventTypeKey(eventType.getId());
		addCommonAgentEventFields(jiqlEvent, agentEventTime, agent, agentCurrentStatusId);
		jiqlEvent = factAgentEventRepository.insertFactEvent(jiqlEvent);
		return jiqlEvent;
	}

	/**
	 * Same as the JIQL variant, but it stores the daemon event-type key on the fact row.
	 */
	private FactAgentDaemonEvent createFactAgentDaemonEvent(EventTime agentEventTime, DimAgent agent,
			DimDaemonStatus daemonStatus, DimDaemonEventType daemonEventType, Long agentCurrentStatusId) {
		FactAgentDaemonEvent daemonEvent = new FactAgentDaemonEvent();
		daemonEvent.setDaemonEventTypeKey(daemonEventType.getId());
		addCommonAgentEventFields(daemonEvent, agentEventTime, agent, agentCurrentStatusId);
		daemonEvent = factAgentEventRepository.insertFactEvent(daemonEvent);
		return daemonEvent;
	}

	/**
	 * The date key, time key and seconds all come from one EventTime, so every fact row's keys
	 * refer to the same instant as its parsed timestamp.
	 */
	private void addCommonAgentEventFields(FactAgentEvent factAgentEvent, EventTime agentEventTime, DimAgent agent,
			Long agentCurrentStatusId) {
		factAgentEvent.setDateKey(agentEventTime.getDateKey());
		factAgentEvent.setTimeKey(agentEventTime.getTimeKey());
		factAgentEvent.setTimeSeconds(agentEventTime.getSeconds());
		factAgentEvent.setEventTimestamp(timeUtilV2.getTimeStampFromString(agentEventTime.getTimestamp()));
		factAgentEvent.setAgentKey(agent.getId());
		factAgentEvent.setAsfAgentStatusKey(agentCurrentStatusId);
	}

	private Long updateDimAgentCurrentJiqlStatus(AgentEvent agentEvent, DimAgent agent, DimJiqlStatus jiqlStatus) {
		return updateAsfAgentStatus(agentEvent, agent, jiqlStatus, null);
	}

	private Long updateDimAgentCurrentDaemonStatus(AgentEvent agentEvent, DimAgent agent, DimDaemonStatus daemonStatus) {
		return updateAsfAgentStatus(agentEvent, agent, null, daemonStatus);
	}

	/**
	 * Builds a status object that fills in only one channel's fields, and picks the repository
	 * update by which status is non-null. It returns the id of the agent's current status row,
	 * which is null only when both statuses are missing.
	 */
	private Long updateAsfAgentStatus(AgentEvent agentEvent, DimAgent agent, DimJiqlStatus jiqlStatus,
			DimDaemonStatus daemonStatus) {
		AsfAgentStatus asfAgentStatus = new AsfAgentStatus();
		String timestampStr = agentEvent.getTimestamp();
		Timestamp timestamp = timeUtilV2.getTimeStampFromString(timestampStr);
		asfAgentStatus.setAgentKey(agent.getId());
		asfAgentStatus.setOriginId(agent.getOriginId());

		// The JIQL status wins if both were given; the two callers never pass both.
		if (jiqlStatus != null) {
			setAgentStatusForJiql(agentEvent, jiqlStatus, asfAgentStatus, timestamp);
			return asfAgentStatusRepository.updateJiqlStatus(agent, asfAgentStatus);
		} else if (daemonStatus != null) {
			setAgentStatusForDaemon(agentEvent, daemonStatus, asfAgentStatus, timestamp);
			return asfAgentStatusRepository.updateDaemonStatus(agent, asfAgentStatus);
		} else {
			log.error("Missing both jiqlStatus and daemonStatus in agentEvent {}", agentEvent.toString());
			return null;
		}
	}

	/**
	 * The event time is recorded for every event type, but the status key and status time only
	 * change on CONNECT or DISCONNECT. Those are the only types that reach this method today, so
	 * the default branch changes nothing.
	 */
	private void setAgentStatusForDaemon(AgentEvent agentEvent, DimDaemonStatus daemonStatus,
			AsfAgentStatus asfAgentStatus, Timestamp eventDate) {
		asfAgentStatus.setDaemonEventTime(eventDate);
		switch (agentEvent.getEventType()) {
		case CONNECT:
		case DISCONNECT:
			asfAgentStatus.setDaemonStatusKey(daemonStatus.getId());
			asfAgentStatus.setDaemonStatusTime(eventDate);
			break;
		default:
			break;
		}
		asfAgentStatus.setLastDaemonEventTypeKey(daemonStatus.getId());
	}

	/**
	 * Same rules as the daemon variant, applied to the JIQL fields of the status object.
	 */
	private void setAgentStatusForJiql(AgentEvent agentEvent, DimJiqlStatus jiqlStatus, AsfAgentStatus asfAgentStatus,
			Timestamp eventDate) {
		asfAgentStatus.setJiqlEventTime(eventDate);
		switch (agentEvent.getEventType()) {
		case CONNECT:
		case DISCONNECT:
			asfAgentStatus.setJiqlStatusKey(jiqlStatus.getId());
			asfAgentStatus.setJiqlStatusTime(eventDate);
			break;
		default:
			break;
		}
		asfAgentStatus.setLastJiqlEventTypeKey(jiqlStatus.getId());
	}

	/**
	 * The first call looks up the CONNECT event-type row, creating it if needed, and caches its id
	 * in the static field; later calls skip the repository entirely.
	 */
	protected Long getJiqlConnectKey() {
		if (JIQL_CONNECT_KEY == null) {
			DimJiqlEventType dimJiqlEventType = new DimJiqlEventType();
			dimJiqlEventType.setName(AgentEventTypeEnum.CONNECT.name());
			JIQL_CONNECT_KEY = jiqlEventTypeRepository.getOrCreateEventType(dimJiqlEventType).getId();
		}
		return JIQL_CONNECT_KEY;
	}

	/**
	 * Lazily caches the JIQL DISCONNECT event-type id, in the same way as getJiqlConnectKey.
	 */
	protected Long getJiqlDisconnectKey() {
		if (JIQL_DISCONNECT_KEY == null) {
			DimJiqlEventType dimJiqlEventType = new DimJiqlEventType();
			dimJiqlEventType.setName(AgentEventTypeEnum.DISCONNECT.name());
			JIQL_DISCONNECT_KEY = jiqlEventTypeRepository.getOrCreateEventType(dimJiqlEventType).getId();
		}
		return JIQL_DISCONNECT_KEY;
	}

	/**
	 * The daemon event types have their own table, so their keys are cached separately from the
	 * JIQL ones.
	 */
	protected Long getDaemonConnectKey() {
		if (DAEMON_CONNECT_KEY == null) {
			DimDaemonEventType dimDaemonEventType = new DimDaemonEventType();
			dimDaemonEventType.setName(AgentEventTypeEnum.CONNECT.name());
			DAEMON_CONNECT_KEY = daemonEventTypeRepository.getOrCreateEventType(dimDaemonEventType).getId();
		}
		return DAEMON_CONNECT_KEY;
	}

	/**
	 * Lazily caches the daemon DISCONNECT event-type id until clearCachedKeys resets it.
	 */
	protected Long getDaemonDisconnectKey() {
		if (DAEMON_DISCONNECT_KEY == null) {
			DimDaemonEventType dimDaemonEventType = new DimDaemonEventType();
			dimDaemonEventType.setName(AgentEventTypeEnum.DISCONNECT.name());
			DAEMON_DISCONNECT_KEY = daemonEventTypeRepository.getOrCreateEventType(dimDaemonEventType).getId();
		}
		return DAEMON_DISCONNECT_KEY;
	}

	/**
	 * Sends one message per non-retired agent, all with the same timestamp. A QException from any
	 * agent stops the loop, so later agents in the list get no message.
	 */
	protected void sendEndOfDayEventsForAgents(String timestamp, String queueDestination) throws QException {
		List<DimAgent> agents = dimAgentRepository.getAllNonRetiredAgents();
		for (DimAgent agent : agents) {
			sendEndOfDayEventForAgent(timestamp, agent.getOriginId(), queueDestination);
		}
	}

	/**
	 * The message carries only the id, timestamp and END_OF_DAY type, with no source, so
	 * handleAgentEvent routes it to handleEndOfDayEvent.
	 */
	private void sendEndOfDayEventForAgent(String timestamp, String dimAgentOriginId, String queueDestination) throws QException {
		AgentEvent endOfDayEventForAgent = new AgentEvent();
		endOfDayEventForAgent.setId(dimAgentOriginId);
		endOfDayEventForAgent.setTimestamp(timestamp);
		endOfDayEventForAgent.setEventType(AgentEventTypeEnum.END_OF_DAY);
		String message = getJson(endOfDayEventForAgent);
		endOfDayEventSender.sendEvent(queueDestination, message);
	}

	/**
	 * Same per-agent calculation as the END_OF_DAY path, but for an agent already loaded and
	 * without the timing log.
	 */
	protected void calculateFactAgentTimeForAgent(Integer dateKey, DimAgent agent) {
		AsfAgentStatus currentStatus = asfAgentStatusRepository.getCurrentAgentStatusByOriginId(agent);
		if (currentStatus == null) {
			log.warn("Did not find current status for agent : {}", agent.getName());
			return;
		}
		calculateFactAgentTimes(agent.getId(), currentStatus.getId(), dateKey);
		log.debug("Calculated PSF agent times for agent {}.", agent.getOriginId());
	}

	/**
	 * Starts on the day after the last stored time row for this status. With no stored rows, it
	 * starts on the earliest day that has a JIQL or daemon fact event, and does nothing if neither
	 * exists. It then computes each day strictly before dateKey: with the last stored day D and
	 * dateKey D+3, it computes D+1 and D+2 and leaves dateKey itself alone.
	 */
	protected void calculateFactAgentTimes(Long agentKey, Long asfAgentStatusKey, Integer dateKey) {
		Integer startDateForCalculation = factAgentTimeRepository.getMaxDateKeyForAgentCurrentStatus(asfAgentStatusKey);
		MutableDateTime dateTimeForDimDate;
		if (startDateForCalculation != null) {
			dateTimeForDimDate = DimUtils.initDateTimeFromDimDateKey(startDateForCalculation);
			// This call moves dateTimeForDimDate forward one day; the loop below depends on each
			// call advancing the same object, otherwise the start key would never change.
			startDateForCalculation = DimUtils.getDimDateKeyForNextDay(dateTimeForDimDate);
		} else {
			Integer startDateForCalculationJiql = factAgentEventRepository.getDateKeyForFirstJiqlEvent(asfAgentStatusKey);
			Integer startDateForCalculationDaemon = factAgentEventRepository.getDateKeyForFirstDaemonEvent(asfAgentStatusKey);
			if (startDateForCalculationJiql == null && startDateForCalculationDaemon == null) {
				return;
			} else if (startDateForCalculationDaemon == null) {
				startDateForCalculation = startDateForCalculationJiql;
			} else if (startDateForCalculationJiql == null) {
				startDateForCalculation = startDateForCalculationDaemon;
			} else {
				// When both channels have events, the earlier day wins: a first JIQL event on day
				// 5 and a first daemon event on day 3 start the calculation on day 3.
				startDateForCalculation = Math.min(startDateForCalculationJiql, startDateForCalculationDaemon);
			}
			// In this branch the date object points at the start day itself, so the first loop
			// step computes that day before advancing.
			dateTimeForDimDate = DimUtils.initDateTimeFromDimDateKey(startDateForCalculation);
		}
		while (startDateForCalculation < dateKey) {
			// Both channels are computed for each day, with the JIQL pass running before the
			// daemon pass.
			processJiqlEventsForOneDay(agentKey, asfAgentStatusKey, startDateForCalculation);
			processDaemonEventsForOneDay(agentKey, asfAgentStatusKey, startDateForCalculation);
			startDateForCalculation = DimUtils.getDimDateKeyForNextDay(dateTimeForDimDate);
		}
	}

	/**
	 * Recomputes only when the event's day is on or before the last computed day for this status.
	 * Days after that, or any day when nothing is stored yet (null), are left for the end-of-day
	 * calculation.
	 */
	protected void updateFactAgentTimes(DimAgent agent, Long asfAgentStatusKey, Integer eventDateKey, AgentEvent agentEvent) {
		Integer lastDateInDbKey = factAgentTimeRepository.getMaxDateKeyForAgentCurrentStatus(asfAgentStatusKey);
		if (lastDateInDbKey != null && eventDateKey.compareTo(lastDateInDbKey) <= 0) {
			updateFactAgentTimeForOneDay(agent, asfAgentStatusKey, eventDateKey, agentEvent);
		}

	}

	/**
	 * Recomputes only the event's channel for the given day, then repeats for the next day as long
	 * as a time row exists for it. The recursion depth is therefore the number of consecutive
	 * stored days after the event.
	 */
	protected void updateFactAgentTimeForOneDay(DimAgent agent, Long asfAgentStatusKey, Integer dayToUpdateKey,
			AgentEvent agentEvent) {
		if (agentEvent.getSource() == AgentChannelEnum.JIQL) {
			processJiqlEventsForOneDay(agent.getId(), asfAgentStatusKey, dayToUpdateKey);
		} else {
			processDaemonEventsForOneDay(agent.getId(), asfAgentStatusKey, dayToUpdateKey);
		}
		MutableDateTime dateTimeForDimDate = DimUtils.initDateTimeFromDimDateKey(dayToUpdateKey);
		Integer nextDateKey = DimUtils.getDimDateKeyForNextDay(dateTimeForDimDate);
		FactAgentTime dayAfterAgentTimes = factAgentTimeRepository.getFactAgentTime(asfAgentStatusKey, nextDateKey);
		// Later days are included because their durations start from the previous event, which the
		// recomputed day may have changed.
		if (dayAfterAgentTimes != null) {
			updateFactAgentTimeForOneDay(agent, asfAgentStatusKey, nextDateKey, agentEvent);
		}
	}

	/**
	 * Loads this channel's fact events for one day and status, turns them into durations, and
	 * stores the result through the JIQL-specific store call.
	 */
	protected void processJiqlEventsForOneDay(Long agentKey, Long asfAgentStatusKey, Integer dateKey) {
		List<FactAgentJiqlEvent> agentEvents = factAgentEventRepository.findJiqlAgentEvents(dateKey, asfAgentStatusKey);
		FactAgentTime factAgentTime = calculateFactAgentJiqlTime(agentKey, asfAgentStatusKey, dateKey, agentEvents);
		factAgentTimeRepository.storeTimeForJiql(factAgentTime);
	}

	/**
	 * Daemon counterpart of processJiqlEventsForOneDay, which stores the result through
	 * storeTimeForDaemon.
	 */
	protected void processDaemonEventsForOneDay(Long agentKey, Long asfAgentStatusKey, Integer dateKey) {
		List<FactAgentDaemonEvent> agentEvents = factAgentEventRepository.findDaemonAgentEvents(dateKey, asfAgentStatusKey);
		FactAgentTime factAgentTime = calculateFactAgentDaemonTime(agentKey, asfAgentStatusKey, dateKey, agentEvents);
		factAgentTimeRepository.storeTimeForDaemon(factAgentTime);
	}

	/**
	 * The daemon durations in the returned row come from an empty event list, so they depend only
	 * on the previous daemon event; the JIQL durations use the given events.
	 */
	protected FactAgentTime calculateFactAgentJiqlTime(Long agentKey, Long asfAgentStatusKey, Integer dateKey,
			List<FactAgentJiqlEvent> agentEvents) {
		ConnectDuration jiqlDurations = getJiqlConnectDuration(asfAgentStatusKey, dateKey, agentEvents);
		ConnectDuration daemonDurations = getDaemonConnectDuration(asfAgentStatusKey, dateKey, new ArrayList<FactAgentDaemonEvent>());
		return createFactAgentTime(agentKey, asfAgentStatusKey, dateKey, jiqlDurations, daemonDurations);
	}

	/**
	 * Mirror of the JIQL variant: the JIQL side is computed from an empty list, and only the
	 * daemon side uses real events.
	 */
	protected FactAgentTime calculateFactAgentDaemonTime(Long agentKey, Long asfAgentStatusKey, Integer dateKey,
			List<FactAgentDaemonEvent> agentEvents) {
		ConnectDuration jiqlDurations = getJiqlConnectDuration(asfAgentStatusKey, dateKey, new ArrayList<FactAgentJiqlEvent>());
		ConnectDuration daemonDurations = getDaemonConnectDuration(asfAgentStatusKey, dateKey, agentEvents);
		return createFactAgentTime(agentKey, asfAgentStatusKey, dateKey, jiqlDurations, daemonDurations);
	}

	private ConnectDuration getJiqlConnectDuration(Long asfAgentStatusKey, Integer dateKey,
			List<FactAgentJiqlEvent> agentEvents) {
		// The last event before this day sets the connection state at the start of the day, and
		// CalculateTimesUtil uses it together with the connect and disconnect keys.
		FactAgentEvent previousJiqlEvent = factAgentEventRepository.getPreviousJiqlEvent(dateKey, asfAgentStatusKey);
		Long connectKey = getJiqlConnectKey();
		Long disconnectKey = getJiqlDisconnectKey();
		if (log.isDebugEnabled()) {
			log.debug("getJiqlConnectDuration: Starting to calculate durations for jiql events for dimDateKey {} and asfAgentStatusKey {}",dateKey,asfAgentStatusKey);
		}
		return CalculateTimesUtil.calculateTimes(agentEvents, previousJiqlEvent, connectKey, disconnectKey);
	}

	private ConnectDuration getDaemonConnectDuration(Long asfAgentStatusKey, Integer dateKey,
			List<FactAgentDaemonEvent> agentEvents) {
		// Same as the JIQL variant, but it uses the daemon previous event and the daemon
		// event-type keys.
		FactAgentEvent previousDaemonEvent = factAgentEventRepository.getPreviousDaemonEvent(dateKey, asfAgentStatusKey);
		Long connectKey = getDaemonConnectKey();
		Long disconnectKey = getDaemonDisconnectKey();
		if (log.isDebugEnabled()) {
			log.debug("getDaemonConnectDuration: Starting to calculate durations for daemon events for dimDateKey {} and asfAgentStatusKey {}",dateKey,asfAgentStatusKey);
		}
		return CalculateTimesUtil.calculateTimes(agentEvents, previousDaemonEvent, connectKey, disconnectKey);

	}

	/**
	 * A null duration leaves that channel's three fields unset on the row; the agent, status and
	 * date keys are always set.
	 */
	private FactAgentTime createFactAgentTime(Long agentKey, Long asfAgentStatusKey, Integer dateKey,
			ConnectDuration jiqlDurations, ConnectDuration daemonDurations) {
		FactAgentTime factAgentTime = new FactAgentTime();
		factAgentTime.setAgentKey(agentKey);
		factAgentTime.setAsfAgentStatusKey(asfAgentStatusKey);
		if (daemonDurations != null) {
			factAgentTime.setDaemonConnectDuration(daemonDurations.getTotalConnectDuration());
			factAgentTime.setDaemonDisconnectDuration(daemonDurations.getTotalDisconnectDuration());
			factAgentTime.setDaemonNumDisconnects(daemonDurations.getNoOfDisconnects());
		}
		factAgentTime.setDateKey(dateKey);
		if (jiqlDurations != null) {
			factAgentTime.setJiqlConnectDuration(jiqlDurations.getTotalConnectDuration());
			factAgentTime.setJiqlDisconnectDuration(jiqlDurations.getTotalDisconnectDuration());
			factAgentTime.setJiqlNumDisconnects(jiqlDurations.getNoOfDisconnects());
		}

		return factAgentTime;
	}

	/**
	 * Any JsonProcessingException is rethrown as a QException with code E3505, which stops
	 * sendEndOfDayEventsForAgents for the remaining agents.
	 */
	protected <T> String getJson(T pojoToConvert) throws QException {
		try {
			return mapper.writeValueAsString(pojoToConvert);
		} catch (JsonProcessingException e) {
			throw new QException(QExceptionCode.E3505);
		}
	}

	/**
	 * Returns a new, empty ConnectDuration on every call.
	 */
	protected ConnectDuration getAgentDurations() {
		return new ConnectDuration();
	}

	/**
	 * Because the keys are static, this reset affects every instance, and the next lookup goes
	 * back to the repositories, creating the rows again if they are missing.
	 */
	protected void clearCachedKeys() {
		JIQL_CONNECT_KEY = null;
		JIQL_DISCONNECT_KEY = null;
		DAEMON_CONNECT_KEY = null;
		DAEMON_DISCONNECT_KEY = null;

	}

}
