/*
 * Keeps an agent's local configuration in step with a central server and reacts to configuration
 * traffic from it. handleCommand and handleEvent route each command or event by type and then by
 * name to a private handler. The handlers send commands through the connection manager, persist
 * what comes back, and reset runtime branch state. Connection initialization, branch publish,
 * branch delete and branch saves all run under the shared CONFIGURATION_SEMAPHORE. Per-group
 * timestamps held by the configuration timestamp manager decide whether a group is fetched again.
 * Branch publish requests are stored in the branch config DAO and then handed to a
 * BranchPublishTask thread that is started on demand. Every collaborator is injected through a
 * setter and must be set before any handler runs.
 */
package com.raltarel.qp.jiql.core.cm;

import com.raltarel.qp.api.Branch;
import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.CommandType;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.connectors.dto.User;
import com.raltarel.qp.api.device.DeviceManager;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.api.plugin.Plugin;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.constants.SystemParameterDefaultValues;
import com.raltarel.qp.core.aaa.util.SecurityUtil;
import com.raltarel.qp.core.agent.ConfigurationGroup;
import com.raltarel.qp.core.api.ConnectionManager;
import com.raltarel.qp.core.common.QPCommand;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.dto.AgentUserUpdates;
import com.raltarel.qp.core.util.ExceptionUtil;
import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.qagent.BranchInfoXml;
import com.raltarel.qp.core.xml.qagent.ConfigurationTimestampsXml;
import com.raltarel.qp.core.xml.qagent.JiqlBranchInfoListXml;
import com.raltarel.qp.core.xml.qagent.JiqlBranchXml;
import com.raltarel.qp.core.xml.qagent.SystemParameterXml;
import com.raltarel.qp.core.xml.qagent.UserXml;
import com.raltarel.qp.core.xml.qagent.intf.JiqlTicketLayoutList;
import com.raltarel.qp.core.xml.qagent.v2.ConfigurationXmlV2;
import com.raltarel.qp.core.xml.qagent.v3.JiqlTicketLayoutListXmlV3;
import com.raltarel.qp.core.xml.qagent.validator.JiqlXmlValidatorFactory;
import com.raltarel.qp.core.xml.qagent.validator.XmlValidator;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.About;
import com.raltarel.qp.jiql.core.BlockedBranches;
import com.raltarel.qp.jiql.core.BranchManager;
import com.raltarel.qp.jiql.core.SystemManager;
import com.raltarel.qp.jiql.core.SystemParameterCache;
import com.raltarel.qp.jiql.core.UserManager;
import com.raltarel.qp.jiql.core.appointment.AppointmentSyncManager;
import com.raltarel.qp.jiql.core.cfm.CfmResult;
import com.raltarel.qp.jiql.core.cfm.CfmSendEventManager;
import com.raltarel.qp.jiql.core.cfm.EndType;
import com.raltarel.qp.jiql.core.cfm.PresentationPointManager;
import com.raltarel.qp.jiql.core.cfm.SessionManager;
import com.raltarel.qp.jiql.core.cfm.VisitManager;
import com.raltarel.qp.jiql.core.cfm.VisitURLGenerator;
import com.raltarel.qp.jiql.core.cfm.WorkProfileManager;
import com.raltarel.qp.jiql.core.cfm.displayqueue.BranchSemaphoreMap;
import com.raltarel.qp.jiql.core.cfm.queue.QueueManager;
import com.raltarel.qp.jiql.core.cfm.queue.delay.DelayQueueRestarterManager;
import com.raltarel.qp.jiql.core.cfm.semaphore.BranchInfoBranchSemaphore;
import com.raltarel.qp.jiql.core.cm.cache.JiqlCacheManager;
import com.raltarel.qp.jiql.core.cm.cfm.SurfaceApplicationConfigurationManager;
import com.raltarel.qp.jiql.core.cm.content.ContentSyncManager;
import com.raltarel.qp.jiql.core.cm.content.SyncAgentProfileFileManager;
import com.raltarel.qp.jiql.core.cm.content.SyncJourneyFilesManager;
import com.raltarel.qp.jiql.core.cm.content.SyncPlaylistFilesManager;
import com.raltarel.qp.jiql.core.cm.content.SyncPluginFilesManager;
import com.raltarel.qp.jiql.core.cm.content.SyncSurfaceApplicationFilesManager;
import com.raltarel.qp.jiql.core.cm.content.SyncTicketTemplateFilesManager;
import com.raltarel.qp.jiql.core.cm.content.SyncUttFilesManager;
import com.raltarel.qp.jiql.core.cm.content.SyncWidgetFilesManager;
import com.raltarel.qp.jiql.core.cm.reset.BranchResetManager;
import com.raltarel.qp.jiql.core.connectors.transformers.UserJiqlServiceTransformerBean;
import com.raltarel.qp.jiql.core.connectors.transformers.VisitJiqlServiceTransformerBean;
import com.raltarel.qp.jiql.core.domain.BranchConfigDao;
import com.raltarel.qp.jiql.core.domain.BranchConfigJpa;
import com.raltarel.qp.jiql.core.domain.BranchJpa;
import com.raltarel.qp.jiql.core.domain.QAgentSystemParameterJpa;
import com.raltarel.qp.jiql.core.domain.QPUserJpa;
import com.raltarel.qp.jiql.core.journey.JourneyConfigurationManager;
import com.raltarel.qp.jiql.core.playlist.PlaylistConfigurationManager;
import com.raltarel.qp.jiql.core.stat.event.AgentDeviceEventManagerBean;
import com.raltarel.qp.jiql.core.stat.event.AgentStatEventManagerBean;
import com.raltarel.qp.jiql.core.stat.event.schedule.EndOfDayEventManagerBean;
import com.raltarel.qp.jiql.core.stat.event.schedule.QueueSchedulerManagerBean;
import com.raltarel.qp.jiql.core.ticket.TicketTemplateJpa;
import com.raltarel.qp.jiql.core.ticket.TicketTemplateManager;
import com.raltarel.qp.jiql.core.util.EventTime;
import com.raltarel.qp.jiql.core.util.EventTimeUtil;
import com.raltarel.qp.jiql.core.util.PropertiesUtil;
import com.raltarel.qp.jiql.core.util.XMLDomainUtil;
import com.raltarel.qp.jiql.plugins.PluginManager;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Handles configuration information coming from and to a Q-Agent.
 */
public class ConfigurationManagerBean implements ConfigurationManager {

	private static final Logger log = LoggerFactory.getLogger(ConfigurationManagerBean.class);

	/**
	 * Milliseconds that reVerifyForThreadSafety sleeps between its two liveness checks of the
	 * publish thread. Thread.sleep takes milliseconds, so 1000 is one second.
	 */
	private static final long BRANCH_PUBLISH_TASK_THREAD_GRACE_TIME = 1000;

	/**
	 * Static agent identity sent as qAgentId in commands and events. Every constructor call
	 * overwrites it from PropertiesUtil, so the literal "central" survives only while that lookup
	 * throws. isCentral compares against that literal.
	 */
	private static String qAgentId = "central";

	/**
	 * Value false, passed as the session flag to sessionManager.resetSessions in resetCFM. The
	 * user delete handlers remove sessions separately through deleteUserSession.
	 */
	private static final Boolean DO_NOT_DELETE_USER_SESSIONS = false;

	/**
	 * Public static monitor shared by every instance. It serializes connection initialization,
	 * startBranchPublish, branch delete, resetCFM and the public saveBranchConfiguration. The lock
	 * order is this monitor first, then the branch semaphore. The private saveBranchConfiguration
	 * takes the branch semaphore and then calls resetCFM, which takes this monitor again. That
	 * only works without inverting the order because every caller of the private method already
	 * holds this monitor.
	 */
	public final static Object CONFIGURATION_SEMAPHORE = new Object();

	/**
	 * Built in setTransactionManager from the injected manager. It stays null until that setter
	 * has run, and it is handed to each new BranchPublishTask.
	 */
	private TransactionTemplate transactionTemplate;

	/**
	 * Source of per-branch monitors: getBranchSemaphore(branchId) yields the object locked around
	 * saving and resetting one branch. Work on different branches therefore only contends on
	 * CONFIGURATION_SEMAPHORE.
	 */
	private BranchSemaphoreMap branchSemaphoreMap = new BranchSemaphoreMap();

	private AppointmentSyncManager appointmentSyncManager;

	private BranchConfigDao branchConfigDao;

	private BranchManager branchManager;

	private CfmConfigurationManager cfmConfigurationManager;

	private ConnectionManager connectionManager;

	private ContentSyncManager contentSyncManager;

	private DeviceConfigurationManager deviceConfigurationManager;

	private DeviceManager deviceManager;

	private JourneyConfigurationManager journeyConfigurationManager;

	private PlaylistConfigurationManager playlistConfigurationManager;

	private SessionManager sessionManager;

	private SurfaceApplicationConfigurationManager surfaceApplicationConfigurationManager;

	private SystemManager systemManager;

	private TicketTemplateManager ticketTemplateManager;

	private UserManager userManager;

	private VisitManager visitManager;

	private QueueManager queueManager;

	private BranchResetManager branchResetManager;

	private XmlUnitManager xmlUnitManager;

	private SyncJourneyFilesManager syncJourneyFilesManager;

	private SyncPlaylistFilesManager syncPlaylistFilesManager;

	private SyncAgentProfileFileManager syncAgentProfileFileManager;

	private SyncSurfaceApplicationFilesManager syncSurfaceApplicationFilesManager;

	private SyncWidgetFilesManager syncWidgetFilesManager;

	private SyncUttFilesManager syncUttFilesManager;

	private SyncTicketTemplateFilesManager syncTicketTemplateFilesManager;

	private SyncPluginFilesManager syncPluginFilesManager;

	private CfmSendEventManager cfmSendEventManager;

	private PresentationPointManager presentationPointManager;

	private BranchInfoBranchSemaphore branchInfoBranchSemaphore;

	private WorkProfileManager workProfileManager;

	private ConfigurationTimestampManager configurationTimestampManager;

	/**
	 * Current publish thread. It is null until the first BRANCH_PUBLISH event, and
	 * reVerifyForThreadSafety replaces it with a new task whenever it is found not alive. shutdown
	 * cancels whatever task is stored here.
	 */
	private BranchPublishTask branchPublishTask = null;

	private PlatformTransactionManager transactionManager;

	private QueueSchedulerManagerBean queueSchedulerManagerBean;

	private EndOfDayEventManagerBean endOfDayEventManagerBean;

	private AgentDeviceEventManagerBean agentDeviceEventManagerBean;

	private AgentStatEventManagerBean agentStatEventManagerBean;

	/**
	 * One XML binder used for parsing branch and ticket configurations (xml2Java) and for
	 * re-serializing branch configurations (java2Xml).
	 */
	private XmlUtil parser = new XmlUtil();

	private TimeUtilV2 timeUtilV2 = new TimeUtilV2();

	private EventTimeUtil eventTimeUtil = new EventTimeUtil();

	private DelayQueueRestarterManager delayQueueRestarterManager;

	/**
	 * True only when the system property product.environment equals "cloud" at construction time.
	 */
	private boolean isCloud = false;

	private JiqlCacheManager jiqlCacheManager;

	private PluginManager pluginManager;

	private VisitURLGenerator visitURLGenerator;

	private SystemParameterCache systemParameterCache;

	private BlockedBranches blockedBranches;

	private ResetManagerNewTxBean resetManagerNewTxBean;

	/**
	 * Constructor.
	 */
	public ConfigurationManagerBean() {

		// A failing PropertiesUtil lookup is only logged at debug level. The static qAgentId then
		// keeps its previous value: "central" for the first instance, or whatever an earlier
		// instance loaded.
		try {
			qAgentId = PropertiesUtil.getAgentId();
		} catch (Exception e) {
			log.debug(e.getMessage());
		}

		// Detect whether we run in the cloud environment
		String environment = System.getProperty("product.environment");
		// The null check is needed because System.getProperty returns null for an unset property.
		if (environment != null && environment.equals("cloud")) {
			isCloud = true;
		}
	}

	/**
	 * Stop the thread that publishes the branches gracefully
	 */
	public void shutdown() {
		// Only the publish thread is stopped here; the schedules started during connection
		// initialization are left to their own managers.
		if (branchPublishTask != null)
			branchPublishTask.cancel();
	}

	/**
	 * Handles a {@link Command}.
	 *
	 * @param command
	 *            the command
	 *
	 * @param caller
	 *            the caller of the command
	 *
	 * @throws QException
	 *             QException if error occurs
	 */
	@Override
	public Result handleCommand(Command command, Object caller) throws QException {

		// Logs the full command only when debug is on, to avoid building its string otherwise.
		if (log.isDebugEnabled()) {
			log.debug("Received command [{}].", command);
		}

		Result result = null;

		// CFM_LOGIC always answers with a successful QPResult(true), because handleCommandReset
		// reports its own failure as an event rather than throwing. QAGENT answers whatever
		// handleAgentCommand returns. Every other command type is only logged and returns null, so
		// callers must cope with a null Result.
		switch (command.getCommandType()) {

		case CFM_LOGIC:
			handleCommandTypeCfmLogic(command);
			result = new QPResult(true);
			break;
		case QAGENT:
			result = handleAgentCommand(command);
			break;
		default:
			if (log.isDebugEnabled()) {
				log.debug("We Don't Serve Their Kind Here! Your [{}] command has to wait outside", command
						.getCommandType().name());
			}
			break;
		}

		return result;
	}

	private Result handleAgentCommand(Command command) throws QException {

		// Unknown QAGENT command names answer "N/A" instead of null. Only PREPARE_LOGS is
		// forwarded, and it goes to the device manager unchanged.
		Result result = new QPResult("N/A");

		switch (command.getCommand()) {
		case "PREPARE_LOGS":
			result = handlePrepareUnitLogFiles(command);
			break;
		default:
			break;
		}

		return result;
	}

	private Result handlePrepareUnitLogFiles(Command command) throws QException {
		// The device manager's Result is returned as is, so its content is decided there.
		return deviceManager.handleCommand(command);
	}

	private void handleCommandTypeCfmLogic(Command command) throws QException {
		// RESET_CFM is the only CFM_LOGIC command acted on; any other name is only logged at debug
		// level.
		switch (command.getCommand()) {
		case "RESET_CFM":
			handleCommandReset();
			break;
		default:
			if (log.isDebugEnabled()) {
				log.debug("We Don't Serve Their Kind Here! Your [{}] command has to wait outside", command.getCommand());
			}
			break;
		}

	}

	/**
	 * Handles an {@link Event}.
	 *
	 * @param event
	 *            the event
	 * @throws QException
	 *             QException if error occurs
	 */
	@Override
	public void handleEvent(Event event) throws QException {

		if (log.isDebugEnabled()) {
			log.debug("Received event [{}].", event);
		}

		// Routes by event type, and each sub-handler then switches on the event name. Types with
		// no case, and names a sub-handler does not list, are dropped without an exception.
		switch (event.getEventType()) {

		case CONNECTION:
			handleEvtTypeConnection(event);
			break;

		case SYS_CONFIG:
			handleEvtTypeSysConfig(event);
			break;

		case CUSTOMER_JOURNEY:
			handleEvtTypeCustomerJourney(event);
			break;

		case AAA_CONFIG:
			handleEvtTypeAAAConfig(event);
			break;

		case CFM_CONFIG:
			handleEvtTypeCfmConfig(event);
			break;

		case CFM:
			handleEvtTypeCfmFromDeviceManagementService(event);
			break;

		default:
			if (log.isDebugEnabled()) {
				log.debug("We Don't Serve Their Kind Here! Your [{}] event has to wait outside", event.getEventName());
			}
			break;
		}
	}

	/**
	 * Handles an {@link Event} of type CFM_CONFIG.
	 *
	 * @param event
	 *            the event.
	 * @throws QException
	 *             QException if error occurs
	 */
	protected void handleEvtTypeCfmConfig(Event event) throws QException {
		// DELETE_JOURNEY is accepted both here and under CUSTOMER_JOURNEY, and both paths call the
		// same journey manager method.
		switch (event.getEventName()) {
		case "BRANCH_PUBLISH":
			handleEvtBranchPublish(event);
			break;
		case "BRANCH_DELETE":
			handleEvtBranchDelete(event);
			break;
		case "DELETE_JOURNEY":
			journeyConfigurationManager.handleEvtJourneyDelete(event);
			break;
		default:
			/* Do not throw exception if event is unknown. */
		}
	}

	/**
	 * Queues a branch publish and makes sure the publishing task is running.
	 *
	 * @param event
	 *            the event.
	 * @throws QException
	 *             QException if error occurs
	 */
	protected final void handleEvtBranchPublish(Event event) throws QException {
		// The parameters are cast directly, so a non-Integer branchId or version throws
		// ClassCastException before anything is stored. A missing branchId is stored as null;
		// startBranchPublish later rejects it with E1050.
		Integer branchId = (Integer) event.getParameter("branchId");
		Integer version = (Integer) event.getParameter("version");

		String branchUpdateTimestamps = (String) event.getParameter("branchUpdateTimeStamps");
		String widgetVersions = (String) event.getParameter("widgetVersions");

		// The request is persisted before the thread check, so it survives even if the publish
		// thread happens to be stopped at this moment. This call never publishes the branch
		// itself.
		branchConfigDao.addBranchPublish(branchId, version, branchUpdateTimestamps, widgetVersions);
		reVerifyForThreadSafety();
	}

	/**
	 * Synchronized on this bean, so two publish events arriving together cannot both create a
	 * thread. If the first check finds a live task, it returns at once. If the task is null or
	 * dead, it sleeps 1000 ms and checks again, and only creates and starts a new task when the
	 * second check still finds none alive. Other callers block for the whole sleep.
	 */
	private synchronized void reVerifyForThreadSafety() {
		if (isBranchPublishThreadDeadOrNotYetStarted()) {
			try {
				// Wait a second before checking the task again
				Thread.sleep(BRANCH_PUBLISH_TASK_THREAD_GRACE_TIME);
			} catch (InterruptedException ie) {
				// ignore
			}
			if (isBranchPublishThreadDeadOrNotYetStarted()) {
				log.info("Starting branch publishing task.");
				branchPublishTask = new BranchPublishTask(this, branchConfigDao, transactionTemplate, blockedBranches,
						cfmSendEventManager);
				branchPublishTask.start();
			}
		}
	}

	private boolean isBranchPublishThreadDeadOrNotYetStarted() {
		// A task that was created but never started, or whose run has ended, counts as not alive.
		return branchPublishTask == null || !branchPublishTask.isAlive();
	}

	/**
	 * USER_UPDATE and USER_DEL are handled locally. LDAP_GROUP_UPDATE is passed whole to the
	 * system manager, and other names are ignored.
	 */
	protected void handleEvtTypeAAAConfig(Event event) throws QException {
		switch (event.getEventName()) {
		case "USER_UPDATE":
			handleStaffUpdateEvent(event);
			break;
		case "USER_DEL":
			handleStaffDeleteEvent(event);
			break;
		case "LDAP_GROUP_UPDATE":
			systemManager.handleEvent(event);
			break;
		default:
			// No need to handle other QAgent events
		}
	}

	/**
	 * After an update of journeys, playlists or their schedules, current content is synced and
	 * then future content is synced. Delete events only update the configuration and trigger no
	 * file sync.
	 */
	protected void handleEvtTypeCustomerJourney(Event event) throws QException {
		switch (event.getEventName()) {
		case "UPDATE_JOURNEY":
			journeyConfigurationManager.handleEvtJourneyUpdate(event);
			// Passes null as the branch id. syncCfmMedia passes the same null to these file
			// managers when it syncs media for every branch.
			syncJourneyFilesManager.syncCurrentContent(null);
			syncJourneyFilesManager.syncFutureContent();
			break;
		case "DELETE_JOURNEY":
			journeyConfigurationManager.handleEvtJourneyDelete(event);
			break;
		case "UPDATE_JOURNEY_SCHEDULES":
			journeyConfigurationManager.handleEvtJourneySchedulesUpdate(event);
			syncJourneyFilesManager.syncCurrentContent(null);
			syncJourneyFilesManager.syncFutureContent();
			break;
		case "UPDATE_PLAYLIST":
			playlistConfigurationManager.handleEvtPlaylistUpdate(event);
			syncPlaylistFilesManager.syncCurrentContent(null);
			syncPlaylistFilesManager.syncFutureContent();
			break;
		case "UPDATE_PLAYLIST_SCHEDULES":
			playlistConfigurationManager.handleEvtPlaylistSchedulesUpdate(event);
			syncPlaylistFilesManager.syncCurrentContent(null);
			syncPlaylistFilesManager.syncFutureContent();
			break;
		case "DELETE_PLAYLIST":
			playlistConfigurationManager.handleEvtPlaylistDelete(event);
			break;
		default:
			// No need to handle other QAgent events
		}
	}

	private void handleEvtTypeConnection(Event event) throws QException {

		// Only CONNECTION_ESTABLISHED starts work; CONNECTION_LOST is accepted and does nothing,
		// and other names fall through.
		switch (event.getEventName()) {

		case "CONNECTION_ESTABLISHED":
			handleConnectionEstablished();
			break;

		case "CONNECTION_LOST":

			break;

		// no default
		}
	}

	/**
	 * Handles the reception of a CONNECTION_ESTABLISHED event.
	 *
	 * @throws QException
	 *             if error occurs.
	 */
	private void handleConnectionEstablished() throws QException {

		// Runs the whole startup exchange with central under CONFIGURATION_SEMAPHORE, so no branch
		// publish or delete can interleave with it.
		log.debug("starting handleConnectionEstablished event handler");

		synchronized (CONFIGURATION_SEMAPHORE) {

			log.debug("Starting to initialize connection to central server.");

			// System
			ConfigurationXmlV2 configurationXmlV2 = sendInitCommandToCentral();

			// User
			sendGetAgentUsersToCentral(configurationXmlV2);

			// Branch
			boolean isAssignedBranches = sendInitBranchesCommandToCentral();

			// Media
			syncAgentProfileFiles(configurationXmlV2);

			// Plugins
			sendGetPluginsToCentral(configurationXmlV2);

			// The schedules are started after the configuration has been pulled. Each one reads
			// its expression from systemParameterCache, falling back to a default where one is
			// given.
			startAppointmentSynchronization();
			startContentSynchronization();
			syncAllCfmMedia(configurationXmlV2);
			syncWidgets(configurationXmlV2);
			startQueueScheduling();
			startEndOfDayScheduling();

			// When branches are assigned, the startup banner is not logged here.
			// printStartedMessageToLogfile is public and guards against a second print.
			if (!isAssignedBranches) {
				printStartedMessageToLogfile();
			}
			log.debug("Finished initializing connection.");
		}

	}

	private void syncAgentProfileFiles(ConfigurationXmlV2 configurationXmlV2) throws QException {
		// Checks the agent-wide MEDIA group but does not update its timestamp. syncAllCfmMedia
		// checks the same group later in the same initialization and then stores it. Both checks
		// therefore see the same stored value, so both syncs run or neither does.
		if (!isCentralConfigurationUpdated(configurationXmlV2, 0, ConfigurationGroup.MEDIA)) {
			return;
		}
		syncAgentProfileFileManager.syncAgentProfileFiles(qAgentId, false);
	}

	/**
	 * Reads two schedule parameters and falls back to the given default expressions when a
	 * parameter is missing. One schedule drives the appointment fetch task and the other the
	 * appointment delete task.
	 */
	protected void startAppointmentSynchronization() {
		String appointmentSyncFetch = systemParameterCache.getSystemParameterValue(
				"appointment.sync.fetch", "0 0 3 * * *");
		appointmentSyncManager.startSyncTask(appointmentSyncFetch);

		String appointmentSyncDelete = systemParameterCache.getSystemParameterValue(
				"appointment.sync.delete", "0 0 2 * * *");
		appointmentSyncManager.startDeleteTask(appointmentSyncDelete);
	}

	/**
	 * Same pattern for content: one schedule drives the media download task and the other the
	 * media delete task, each with its own default expression.
	 */
	protected void startContentSynchronization() {
		String mediaDownloadSchedule = systemParameterCache.getSystemParameterValue(
				"media.agent.download.schedule",
				"0 0 3 * * *");
		contentSyncManager.startSyncTask(mediaDownloadSchedule);

		String mediaDeleteSchedule = systemParameterCache.getSystemParameterValue(
				"media.agent.delete.schedule",
				"0 0 23 * * *");
		contentSyncManager.startDeleteTask(mediaDeleteSchedule);
	}

	protected void startQueueScheduling() {
		try {
			// No default is given, so the schedule comes entirely from the stored parameter.
			String statUploadSchedule = systemParameterCache.getSystemParameterValue("stat.upload.schedule");
			queueSchedulerManagerBean.init(statUploadSchedule);
			DateTime dt = new DateTime(new Date());
			// If the current time is outside the upload schedule at startup, the device and visit
			// stat JMS queues are paused right away. Otherwise they are left as they are.
			if (!queueSchedulerManagerBean.isInSchedule(dt)) {
				agentStatEventManagerBean.pauseJmsQueue("agentDeviceEventQueue");
				agentStatEventManagerBean.pauseJmsQueue("agentVisitEventQueue");
			}
		} catch (QException e) {
			// A QException is only logged, so a bad schedule does not abort connection
			// initialization.
			log.error("Could not schedule stat event");
		}
	}

	protected void startEndOfDayScheduling() {
		// The default comes from the SystemParameterDefaultValues constant and is used when
		// stat.endOfDay.schedule.agent is not set.
		String defaultValue = SystemParameterDefaultValues.STAT_END_OF_DAY_SCHEDULE_AGENT.toString();
		String endOfDaySchedule = systemParameterCache.getSystemParameterValue("stat.endOfDay.schedule.agent",defaultValue);
		endOfDayEventManagerBean.init(endOfDaySchedule);
	}

	/**
	 * Send an {@link QPCommand} to the central qagent with command
	 * INIT as command. The result will be an agent system
	 * configuration.
	 *
	 * @throws QException
	 *             if error occurs.
	 */
	private ConfigurationXmlV2 sendInitCommandToCentral() throws QException {
		if (log.isDebugEnabled()) {
			log.debug("Sending CMD_INIT command to Central");
		}

		// The agent id is read fresh from PropertiesUtil here, not taken from the static field. It
		// is sent both as qAgentId and as channelId.
		String qpAgentName = PropertiesUtil.getProperty("agent.name");
		String jiqlId = PropertiesUtil.getAgentId();
		String version = About.getBuildVersion();

		/* Send INIT Command to central */
		QPCommand cmd = new QPCommand("INIT", CommandType.QAGENT_MANAGER);
		cmd.setParameter("swVer", version);
		cmd.setParameter("agent.name", qpAgentName);
		cmd.setParameter("qAgentId", jiqlId);
		cmd.setParameter("channelId", jiqlId);
		// Requests version 2 of the configuration XML, which
		// ConfigurationManagerUtil.getConfigurationXmlV2 then unpacks from the result.
		cmd.setParameter("configurationXmlVersion", 2);
		// INIT is marked for unlimited resends, so this call keeps trying until central answers
		// instead of failing initialization.
		setInfiniteMaxSendRetries(cmd);

		QPResult qpResult = (QPResult) connectionManager.sendCommand(cmd);

		ConfigurationXmlV2 configurationXmlV2 = ConfigurationManagerUtil.getConfigurationXmlV2(qpResult);
		/* Save system data from INIT command */
		systemManager.saveSystemConfiguration(configurationXmlV2.getSystemConfiguration());

		QPCommand deviceTypeCommand = new QPCommand("UPDATE_DEVICE_TYPES", CommandType.DEVICE_MANAGER);
		// Device types from INIT go to the device configuration manager as an UPDATE_DEVICE_TYPES
		// command. They are cast to Serializable because command parameters must be serializable.
		deviceTypeCommand.setParameter("deviceType", (Serializable) configurationXmlV2.getDeviceTypes());
		deviceConfigurationManager.handleCommand(deviceTypeCommand);
		return configurationXmlV2;
	}

	/**
	 * Ensures the banner is logged at most once per instance. It is set only when info logging is
	 * enabled, so with info off a later call can still print it.
	 */
	private boolean printedMessage = false;

	public final void printStartedMessageToLogfile() {
		if (!printedMessage && log.isInfoEnabled()) {
			log.info(new StringBuilder()
					.append("\n\n--------------------------------------------------------------------------------------------------------\n")
					.append("---------------------------------- RALTAREL ORCHESTRA ").append(About.getReleaseName())
					.append(" SUCCESSFULLY STARTED ----------------------------\n")
					.append("--------------------------------------------------------------------------------------------------------\n")
					.toString());
			printedMessage = true;
		}
	}

	/**
	 * Send a {@link QPCommand} to the central qagent with command
	 * GET_PLUGINS.
	 *
	 * @throws QException
	 *             if error
	 */
	protected void sendGetPluginsToCentral(ConfigurationXmlV2 configurationXmlV2) throws QException {
		// Gated on the agent-wide PLUGINS timestamp under branch id 0. The stored timestamp is
		// updated only after the fetch returns without throwing, so a failed fetch leaves the old
		// value and is retried at the next connection.
		if (!isCentralConfigurationUpdated(configurationXmlV2, 0, ConfigurationGroup.PLUGINS)) {
			return;
		}
		sendGetPluginsToCentral();
		updateConfigurationTimestamp(0, ConfigurationGroup.PLUGINS, configurationXmlV2);
	}

	protected void sendGetPluginsToCentral() throws QException {
		if (log.isDebugEnabled()) {
			log.debug("Sending CMD_GET_PLUGINS command to Central");
		}

		QPCommand cmdGetPlugins = new QPCommand("GET_PLUGINS", CommandType.QAGENT_MANAGER);
		cmdGetPlugins.setParameter("qAgentId", qAgentId);
		// Unlike INIT and GET_BRANCHES, this command sets no maxRetries parameter.
		QPResult qpResult = (QPResult) connectionManager.sendCommand(cmdGetPlugins);

		if (qpResult == null) {
			log.error("Command GET_PLUGINS returned a NULL result, not merging any plugins into agent database.");
			return;
		}

		// The result is a byte array holding a serialized ArrayList of Plugin. Each plugin is
		// passed to pluginManager.add in list order.
		@SuppressWarnings("unchecked")
		List<Plugin> plugins = (ArrayList<Plugin>) SerializationUtils.deserialize((byte[]) qpResult.getResult());
		for (Plugin plugin : plugins) {
			pluginManager.add(plugin);
		}
	}

	/**
	 * Send a {@link QPCommand} to the central qagent with command
	 * GET_AGENT_USERS.
	 *
	 * @throws QException
	 *             if error
	 */
	private void sendGetAgentUsersToCentral(ConfigurationXmlV2 configurationXmlV2) throws QException {
		// Returns early when the stored USER timestamp already matches central. Otherwise the
		// central USER timestamp is extracted (null if INIT carried none) so it can be stored once
		// the users are fetched.
		if (!isCentralConfigurationUpdated(configurationXmlV2, 0, ConfigurationGroup.USER)) {
			return;
		}

		String centralUpdateTime = null;
		if (configurationXmlV2 != null && configurationXmlV2.getConfigurationTimestamps() != null) {
			centralUpdateTime = configurationXmlV2.getConfigurationTimestamps().getTimeStampForConfigurationGroup(
					ConfigurationGroup.USER);
		}
		sendGetAgentUsersToCentral(centralUpdateTime);
	}

	/**
	 * Send a {@link QPCommand} to the central qagent with command
	 * GET_AGENT_USERS.
	 *
	 * @throws QException
	 *             if error
	 */
	private void sendGetAgentUsersToCentral(Map<String, String> configurationTimestampMap, boolean newVersion)
			throws QException {

		// During a publish with a newer branch version, the timestamp gate is skipped and users
		// are always fetched.
		if (!newVersion && !isCentralConfigurationUpdated(configurationTimestampMap, 0, ConfigurationGroup.USER)) {
			return;
		}

		String centralUpdateTime = null;
		if (configurationTimestampMap != null) {
			centralUpdateTime = configurationTimestampMap.get(ConfigurationGroup.USER.name());
		}
		sendGetAgentUsersToCentral(centralUpdateTime);
	}

	private void sendGetAgentUsersToCentral(String centralUpdateTime) throws QException {

		if (log.isDebugEnabled()) {
			log.debug("Sending CMD_GET_AGENT_USERS command to Central");
		}

		// The last USER timestamp stored at the agent is sent so central can report only changes;
		// user timestamps are kept under branch id 0.
		String lastUpdateTime = configurationTimestampManager.getTimeStampByBranchAndGroup(
				0, ConfigurationGroup.USER);

		// The sentinel "UNKNOWN" is sent as null rather than as a literal string.
		if ("UNKNOWN".equals(lastUpdateTime)) {
			lastUpdateTime = null;
		}

		QPCommand cmdGetAgentUsers = new QPCommand("GET_AGENT_USERS", CommandType.QAGENT_MANAGER);
		cmdGetAgentUsers.setParameter("qAgentId", qAgentId);
		cmdGetAgentUsers.setParameter("lastUserUpdate", lastUpdateTime);

		// Every locally known user id goes with the request, so central can also name users that
		// must be deleted here.
		addUserIdsToCommand(cmdGetAgentUsers);

		QPResult qpResult = (QPResult) connectionManager.sendCommand(cmdGetAgentUsers);

		// The result is JSON converted to AgentUserUpdates. Updated ids are fetched one at a time
		// with GET_USER, and deleted ids are removed locally by id.
		if (qpResult != null) {
			// Update
			AgentUserUpdates updates = JsonUtil.convert(qpResult.getResult(),
					AgentUserUpdates.class);
			for (Integer userId : updates.getUpdatedUsers()) {
				getOneUserFromCentral(userId);
			}
			// Delete
			for (Integer userId : updates.getDeletedUsers()) {
				deleteUser(userId);
			}
		}

		// The stored USER timestamp is written after processing, whether or not central returned a
		// result.
		configurationTimestampManager.updateTimestamp(0, ConfigurationGroup.USER, centralUpdateTime);
	}

	private boolean isCentralConfigurationUpdated(ConfigurationXmlV2 configurationXmlV2, Integer branchId,
			ConfigurationGroup configurationGroup) throws QException {
		// A missing configuration, or one without timestamps, counts as changed, so the caller
		// fetches.
		if (configurationXmlV2 == null || configurationXmlV2.getConfigurationTimestamps() == null) {
			return true;
		}
		ConfigurationTimestampsXml configurationTimestamps = configurationXmlV2.getConfigurationTimestamps();
		String lastUserUpdateCentral = configurationTimestamps.getTimeStampForConfigurationGroup(configurationGroup);
		return isCentralConfigurationUpdated(lastUserUpdateCentral, branchId, configurationGroup);
	}

	private boolean isCentralConfigurationUpdated(Map<String, String> configurationTimestamps, Integer branchId,
			ConfigurationGroup configurationGroup) throws QException {
		if (configurationTimestamps == null) {
			return true;
		}
		// Timestamps in the map are keyed by the configuration group's enum name; an absent key
		// yields null.
		String lastUpdateCentral = configurationTimestamps.get(configurationGroup.name());
		return isCentralConfigurationUpdated(lastUpdateCentral, branchId, configurationGroup);
	}

	/**
	 * Decides from the stored agent timestamp and the central one. Agent null means fetch. Agent
	 * "UNKNOWN" with central null means skip. Equal non-null values mean skip. Any other pair
	 * means fetch. Example: agent "T1" with central "T1" skips; agent "T1" with central "T2"
	 * fetches; agent "T1" with central null fetches; agent "UNKNOWN" with central "T2" fetches.
	 */
	protected boolean isCentralConfigurationUpdated(String lastUpdateCentral, Integer branchId,
			ConfigurationGroup configurationGroup) throws QException {
		String lastUpdateAgent = configurationTimestampManager.getTimeStampByBranchAndGroup(branchId, configurationGroup);
		if (lastUpdateAgent == null) {
			if (log.isDebugEnabled()) {
				log.debug(
						"No timestamp saved at agent for branch ID : {} and configuration group : {}. Data will be fetched from central",
						branchId, configurationGroup);
			}
			return true;
		}
		if (lastUpdateAgent.equals("UNKNOWN") && lastUpdateCentral == null) {
			log.info(
					"No timestamp saved centrally for branch ID : {} and configuration group : {}. Data has however already been fetched at least once. Will not fetch from central.",
					branchId, configurationGroup);
			return false;
		}
		if (lastUpdateCentral != null && lastUpdateAgent.equals(lastUpdateCentral)) {
			log.info(
					"Timestamp for branch ID : {} and configuration group : {} match. No data will be fetched from central",
					branchId, configurationGroup);
			return false;
		}
		if (log.isDebugEnabled()) {
			log.debug(
					"No matching timestamp for branch ID : {} and configuration group : {}. Data will be fetched from central",
					branchId, configurationGroup);
		}
		return true;
	}

	private void updateConfigurationTimestamp(Integer branchId, ConfigurationGroup group,
			Map<String, String> configurationTimestamps) throws QException {
		// Stores the central value for the group, or null when the map is null or has no entry for
		// the group.
		String centralTimestamp = null;
		if (configurationTimestamps != null && configurationTimestamps.containsKey(group.name())) {
			centralTimestamp = configurationTimestamps.get(group.name());
		}
		configurationTimestampManager.updateTimestamp(branchId, group, centralTimestamp);
	}

	private void updateConfigurationTimestamp(Integer branchId, ConfigurationGroup group,
			ConfigurationXmlV2 configurationXmlV2) throws QException {
		String centralTimestamp = null;
		// Same as the map overload, but reads the value from the configuration XML's timestamps.
		if (configurationXmlV2 != null && configurationXmlV2.getConfigurationTimestamps() != null) {
			centralTimestamp = configurationXmlV2.getConfigurationTimestamps().getTimeStampForConfigurationGroup(group);
		}
		configurationTimestampManager.updateTimestamp(branchId, group, centralTimestamp);
	}

	/**
	 * Send a {@link QPCommand} to the central qagent with command
	 * GET_BRANCHES. This to get information for all branches
	 * assigned to this qagent.
	 *
	 * @return true if there have been branches assigned to this agent. false if not.
	 * @throws QException
	 *             if error occurs.
	 */
	protected final boolean sendInitBranchesCommandToCentral() throws QException {
		boolean assignedBranches = false;
		if (log.isDebugEnabled()) {
			log.debug("Sending CMD_GET_BRANCHES command to Central");
		}

		// Ids of the branches already stored locally are sent with the request. The returned list
		// is only checked for emptiness and logged; no branch data is saved here.
		List<Branch> allBranches = branchManager.findAllBranches();
		ArrayList<Integer> branchIdList = new ArrayList<Integer>();
		if (allBranches != null) {
			for (Branch branch : allBranches) {
				branchIdList.add(branch.getId());
			}
		}

		QPCommand cmdGetBranches = new QPCommand("GET_BRANCHES", CommandType.QAGENT_MANAGER);
		cmdGetBranches.setParameter("qAgentId", qAgentId);
		cmdGetBranches.setParameter("branches", branchIdList);
		// Like INIT, GET_BRANCHES is resent without limit until central answers.
		setInfiniteMaxSendRetries(cmdGetBranches);

		QPResult qpResult = (QPResult) connectionManager.sendCommand(cmdGetBranches);
		JiqlBranchInfoListXml jiqlBranchInfoListXml = ConfigurationManagerUtil.getJiqlBranchInfoListXml(qpResult);
		// Returns true only when central returns a non-null, non-empty branch list.
		if (jiqlBranchInfoListXml.getBranches() != null && jiqlBranchInfoListXml.getBranches().size() > 0) {
			assignedBranches = true;
		}
		if (log.isDebugEnabled() && assignedBranches) {
			StringBuilder branches = new StringBuilder();
			for (BranchInfoXml branchInfoXml : jiqlBranchInfoListXml.getBranches()) {
				branches.append(' ').append(branchInfoXml.getId());
			}
			log.debug("The following branches [{} ] are assigned to this agent. Will get branches as CFM_CONFIG events",
					branches.toString());
		}
		return assignedBranches;
	}

	/**
	 * if server is up, keep resending the request.
	 *
	 * @param cmdGetBranches
	 */
	private void setInfiniteMaxSendRetries(QPCommand cmdGetBranches) {
		// -1 is the maxRetries value that the doc comment says makes the connection manager keep
		// resending while the server is up.
		cmdGetBranches.setParameter("maxRetries", -1);
	}

	/**
	 * Publishes a branch configuration, fetching from central whatever has changed.
	 *
	 * @return the result of the branch reset, or null if nothing was reset or the publish failed
	 */
	@Override
	public CfmResult startBranchPublish(Integer branchId, Integer version,
			Map<String, String> branchConfigurationTimeStamps, Map<String, String> widgetVersions) {
		// The whole publish runs under CONFIGURATION_SEMAPHORE, so publishes, deletes and
		// initialization never overlap.
		synchronized (CONFIGURATION_SEMAPHORE) {
			CfmResult cfmResult = null;
			log.info("Published branch configuration received for branch with id {} and version {} ", branchId, version);
			try {
				if (branchId == null) {
					throw new QException(QExceptionCode.E1050, new String[] { "branchId" });
				}
				Integer currentVersion = getCurrentBranchConfigVersion(branchId);
				// Example: stored version 4 and published version 5 give newVersion true. Every
				// group is then fetched regardless of timestamps, and the branch XML is
				// downloaded. With 5 and 5, only groups whose timestamps differ are fetched, and
				// the branch XML is skipped. A null on either side unboxes and throws
				// NullPointerException, which the Throwable catch reports as a publish failure.
				boolean newVersion = currentVersion < version;

				// Fonts, surface apps, ticket templates, users and widgets are refreshed before
				// the branch configuration. Schedules, appointments and media are refreshed after
				// it.
				sendGetFontsCommandToCentral(branchConfigurationTimeStamps, newVersion);
				sendGetSurfaceAppsCommandToCentral(branchConfigurationTimeStamps, newVersion);
				sendGetTicketsCommandsToCentral(branchConfigurationTimeStamps, newVersion);
				sendGetAgentUsersToCentral(branchConfigurationTimeStamps, newVersion);
				syncWidgets(widgetVersions, newVersion);
				cfmResult = sendGetBranchFromCentral(branchId, version, newVersion);
				sendGetJourneySchedulesFromCentral(branchConfigurationTimeStamps, branchId, newVersion);
				sendGetPlaylistSchedulesFromCentral(branchConfigurationTimeStamps, branchId, newVersion);
				syncAppointmentForBranch(branchConfigurationTimeStamps, branchId, newVersion);
				// Runs on every publish, independent of newVersion and timestamps.
				updateAppointmentStatusAtCentral(branchConfigurationTimeStamps, branchId);
				syncBranchCfmMedia(branchConfigurationTimeStamps, branchId, newVersion);
				/* 
				 * Runs on every publication, independent of newVersion.
				 */
				cfmConfigurationManager.deleteUnusedConfiguration();
				// Clears the cached transformer date formats after the new configuration is in
				// place.
				resetVariablesInMemory();
				// Delay queues are processed for the branch even when no new version was fetched.
				processDelayQueue(branchId);

				// The stat publish event is sent only when a newer branch version was saved.
				if (newVersion) {
					sendStatPublishEvent(branchId);
				}
			} catch (QException qe) {
				// Any failure skips the remaining steps and tells central BRANCH_PUBLISH_FAIL with
				// the exception message. If the branch save had already succeeded, its CfmResult
				// is still returned; otherwise null is returned.
				sendBranchPublishFail(branchId, version, qe);
				log.error("Could not publish branch [" + branchId + "] with configuration version [" + version + "]", qe);
			} catch (Throwable t) {
				sendBranchPublishFail(branchId, version, t);
				log.error("Unhandled runtime error at publish of branch with id: " + branchId, t);
			}
			return cfmResult;
		}
	}

	/**
	 * Errors are logged and swallowed, so a stat failure never turns a finished publish into a
	 * failure.
	 */
	private void sendStatPublishEvent(Integer branchId) {
		try {
			agentDeviceEventManagerBean.sendPublishEvent(branchId);
		} catch (Exception e) {
			log.error("Could not send stat publish event for branch with id " + branchId, e);
		}
	}

	@Override
	public void syncWidgets() {
		// Passes null widget versions, the same value the publish path uses when a newer branch
		// version forces a full widget sync.
		syncWidgetFilesManager.syncWidgets(null);
	}

	public void syncWidgets(Map<String, String> widgetVersions, boolean newVersion) {
		// For a newer version the known widget versions are ignored (null is passed). Otherwise
		// the published versions are handed over as they are.
		syncWidgetFilesManager.syncWidgets(newVersion ? null : widgetVersions);
	}

	public void syncWidgets(ConfigurationXmlV2 configurationXmlV2) {
		Map<String, String> widgetVersions = null;
		// Uses the widget versions from the INIT configuration when present, and null otherwise.
		if (configurationXmlV2 != null && configurationXmlV2.getWidgetVersions() != null) {
			widgetVersions = configurationXmlV2.getWidgetVersions().getVersions();

		}
		syncWidgetFilesManager.syncWidgets(widgetVersions);
	}

	private void syncAppointmentForBranch(Map<String, String> configurationTimestamps, Integer branchId,
			boolean newVersion) throws QException {
		// Appointments are synced per branch, gated on the APPOINTMENT_CREATED timestamp unless
		// the branch version is new. The timestamp is stored only after the sync returns.
		if (!newVersion && !isCentralConfigurationUpdated(configurationTimestamps, branchId,
				ConfigurationGroup.APPOINTMENT_CREATED)) {
			return;
		}
		appointmentSyncManager.syncAppointmentForBranch(branchId);
		updateConfigurationTimestamp(branchId, ConfigurationGroup.APPOINTMENT_CREATED, configurationTimestamps);
	}

	private void updateAppointmentStatusAtCentral(Map<String, String> configurationTimestamps, Integer branchId)
			throws QException {
		String lastUserUpdateCentral = null;
		if (configurationTimestamps != null) {
			// Passes the central APPOINTMENT_ARRIVED timestamp, or null, straight to the sync
			// manager. No local timestamp is compared or stored for that group here.
			lastUserUpdateCentral = configurationTimestamps.get(ConfigurationGroup.APPOINTMENT_ARRIVED.name());
		}
		appointmentSyncManager.updateAppointmentsStatusAtCentral(branchId, lastUserUpdateCentral);
	}

	private void sendGetPlaylistSchedulesFromCentral(Map<String, String> configurationTimestamps, Integer branchId,
			boolean newVersion) throws QException {
		// Playlist and journey schedules are tracked per branch under the branch's own id, not
		// under 0.
		if (!newVersion && !isCentralConfigurationUpdated(configurationTimestamps, branchId, ConfigurationGroup.PLAYLIST)) {
			return;
		}
		playlistConfigurationManager.getPlaylistSchedulesFromCentral(qAgentId, branchId);
		updateConfigurationTimestamp(branchId, ConfigurationGroup.PLAYLIST, configurationTimestamps);
	}

	private void sendGetJourneySchedulesFromCentral(Map<String, String> configurationTimestamps, Integer branchId,
			boolean newVersion) throws QException {
		if (!newVersion && !isCentralConfigurationUpdated(configurationTimestamps, branchId, ConfigurationGroup.JOURNEY)) {
			return;
		}
		journeyConfigurationManager.getJourneySchedulesFromCentral(qAgentId, branchId);
		updateConfigurationTimestamp(branchId, ConfigurationGroup.JOURNEY, configurationTimestamps);
	}

	private void sendGetSurfaceAppsCommandToCentral(Map<String, String> configurationTimestamps, boolean newVersion)
			throws QException {
		// Surface apps and fonts are agent-wide groups stored under branch id 0. Example: a
		// publish of branch 7 stores the central FONTS value under 0. A later publish of branch 8
		// carrying the same FONTS value then skips fonts, unless branch 8's version is new.
		if (!newVersion
				&& !isCentralConfigurationUpdated(configurationTimestamps, 0, ConfigurationGroup.SURFACE_APPLICATION)) {
			return;
		}
		surfaceApplicationConfigurationManager.sendGetSurfaceAppsCommandToCentral(qAgentId);
		updateConfigurationTimestamp(0, ConfigurationGroup.SURFACE_APPLICATION, configurationTimestamps);
	}

	private void sendGetFontsCommandToCentral(Map<String, String> configurationTimestamps, boolean newVersion)
			throws QException {
		if (!newVersion && !isCentralConfigurationUpdated(configurationTimestamps, 0, ConfigurationGroup.FONTS)) {
			return;
		}
		surfaceApplicationConfigurationManager.sendGetFontsCommandToCentral(qAgentId);
		updateConfigurationTimestamp(0, ConfigurationGroup.FONTS, configurationTimestamps);
	}

	protected void sendBranchConfigRetrieved(Integer branchId, Integer version) {
		QPEvent qpEvent = new QPEvent("CFM_CONFIG_RETRIEVED", EventType.QAGENT);
		qpEvent.setParameter("branchId", branchId);
		qpEvent.setParameter("version", version);

		try {
			// The retrieved notice is best effort: a send failure is logged and does not fail the
			// publish.
			connectionManager.sendEvent(qpEvent);
		} catch (QException e) {
			log.error("Could not send {} event : {} ", "CFM_CONFIG_RETRIEVED", e.getMessage());
		}
	}

	protected void sendBranchPublishFail(Integer branchId, Integer version, Throwable t) {
		QPEvent qpEvent = new QPEvent("BRANCH_PUBLISH_FAIL", EventType.QAGENT);
		qpEvent.setParameter("branchId", branchId);
		qpEvent.setParameter("version", version);
		// The eventData parameter carries the throwable's message, which may be null.
		qpEvent.setParameter("eventData", t.getMessage());

		try {
			connectionManager.sendEvent(qpEvent);
		} catch (QException e) {
			log.error("Could not send {}", qpEvent, e);
		}
	}

	private void processDelayQueue(Integer branchId) {
		try {
			// A QException is logged with the branch id and swallowed, so delay queue trouble
			// never fails the publish.
			delayQueueRestarterManager.processDelayQueuesOnBranch(branchId);
		} catch (QException e) {
			if (log.isErrorEnabled()) {
				log.error("Could not process delay queue after start of Branch [{}], message: {}", "" + branchId,
						e.getMessage());
			}
		}

	}

	/**
	 * Syncs the media files of all branches if the media configuration at central has changed.
	 */
	@Override
	public void syncAllCfmMedia(ConfigurationXmlV2 configurationXmlV2) throws QException {
		// Checks and then stores the agent-wide MEDIA timestamp under branch id 0, and syncs every
		// branch by passing null.
		if (!isCentralConfigurationUpdated(configurationXmlV2, 0, ConfigurationGroup.MEDIA)) {
			return;
		}
		syncCfmMedia(null);
		updateConfigurationTimestamp(0, ConfigurationGroup.MEDIA, configurationXmlV2);
	}

	protected void syncBranchCfmMedia(Map<String, String> branchConfigurationTimeStamps, Integer branchId,
			boolean newVersion) throws QException {
		// Per-branch MEDIA timestamp, bypassed when the branch version is new.
		if (!newVersion
				&& !isCentralConfigurationUpdated(branchConfigurationTimeStamps, branchId, ConfigurationGroup.MEDIA)) {
			return;
		}
		syncCfmMedia(branchId);
		updateConfigurationTimestamp(branchId, ConfigurationGroup.MEDIA, branchConfigurationTimeStamps);
	}

	protected void syncCfmMedia(Integer branchId) {
		// A null branch id means every branch. UTT files are then synced branch by branch from the
		// id list, while the other file managers receive the null itself.
		if (branchId == null) {
			List<Integer> allBranchIds = null;
			try {
				allBranchIds = branchManager.findAllBranchIds();
			} catch (QException e) {
				// If the branch list cannot be read, UTT sync is skipped but the remaining file
				// managers still run.
				log.error("Failed to retreive all branches, " + e.getMessage(), QException.getQPStackTrace(e));
			}
			if (allBranchIds != null) {
				for (Integer idForBranch : allBranchIds) {
					syncUttFilesManager.syncUttFiles(qAgentId, idForBranch);
				}
			}
		} else {
			syncUttFilesManager.syncUttFiles(qAgentId, branchId);
		}
		syncSurfaceApplicationFilesManager.syncCurrentContent(branchId);
		syncTicketTemplateFilesManager.syncCurrentContent(branchId);
		syncJourneyFilesManager.syncCurrentContent(branchId);
		syncPlaylistFilesManager.syncCurrentContent(branchId);
		// Future journey and playlist content is synced with no branch argument, even for a
		// single-branch call.
		syncJourneyFilesManager.syncFutureContent();
		syncPlaylistFilesManager.syncFutureContent();
		syncPluginFilesManager.syncPlugins(branchId);
	}

	private void handleEvtTypeCfmFromDeviceManagementService(Event event) throws QException {
		// RESET is the only CFM event name handled; any other name is ignored.
		switch (event.getEventName()) {
		case "RESET":
			handleEvtReset(event);
			break;

		default:
			break;
		}
	}

	/**
	 * Handles a RESET {@link Event} received from the Device Service
	 *
	 * @param event
	 *            the event.
	 * @throws QException
	 *             QException if error occurs
	 */
	private void handleEvtReset(Event event) throws QException {
		Integer branchId = (Integer) event.getParameter("branchId");
		// Only single-branch resets are supported. A branch id that is not stored locally is
		// ignored without an error.
		if (branchId != null) {
			// reset branch with branch id if it exist in db
			BranchJpa branch = branchManager.getBranch(branchId);
			if (branch != null) {
				resetBranch(branchId);
			}

		} else {
			// reset of all branches is not supported
			log.info("RESET for all branches are currently not supported");
		}
	}

	private void resetBranch(Integer branchId) throws QException {
		// tryToBlockBranch sits inside the try, so the finally unblocks the branch even when
		// blocking or the reset throws.
		try {
			// block the branch while it is being reset
			blockedBranches.tryToBlockBranch(branchId);

			log.info("RESET branch [{}]", branchId);

			// The reset runs in its own transaction through resetManagerNewTxBean. A null result
			// sends no stat events.
			CfmResult cfmresult = resetManagerNewTxBean.resetBranchInNewTransaction(branchId);

			if (cfmresult != null) {
				cfmSendEventManager.sendStatEvents(branchId, cfmresult);
			}
		} finally {
			blockedBranches.unBlockBranch(branchId);
		}
	}

	protected void handleCommandReset() throws QException {
		try {
			// Branches are reset one after another. The first exception stops the loop and sends
			// EVT_AGENT_RESET_CFM_FAILED, while branches already reset stay reset.
			for (Integer branchId : branchManager.findAllBranchIds()) {
				resetBranch(branchId);
			}
			// The done event goes only after every branch reset without error.
			sendResetCfmEvent(qAgentId, "EVT_AGENT_RESET_CFM_DONE");
		} catch (Exception e) {
			sendResetCfmEvent(qAgentId, "EVT_AGENT_RESET_CFM_FAILED");
		}
	}

	private void sendResetCfmEvent(String agentId, String eventName) {
		Event event = new QPEvent(eventName, EventType.QAGENT);
		event.setParameter("qAgentId", agentId);
		try {
			// A send failure is logged and swallowed; handleCommandReset still returns normally.
			connectionManager.sendEvent(event);
		} catch (QException e1) {
			log.error("Failed to send event {}. Error: {}.", event.toString(), e1.getMessage());
		}
	}

	/**
	 * Resets the cached date time formats of the service transformers.
	 */
	protected void resetVariablesInMemory() {
		// These are static fields, so the reset affects every transformer instance at once.
		VisitJiqlServiceTransformerBean.dateTimeFormat = null;
		UserJiqlServiceTransformerBean.dateTimeFormat = null;
	}

	/**
	 * Handles a BRANCH_DELETE {@link Event}.
	 *
	 * @param event
	 *            the event.
	 * @throws QException
	 *             QException if error occurs
	 */
	private void handleEvtBranchDelete(Event event) throws QException {
		// Deletion runs under CONFIGURATION_SEMAPHORE, so it cannot interleave with a publish. A
		// branch id with no local branch is ignored.
		synchronized (CONFIGURATION_SEMAPHORE) {
			Integer branchId = (Integer) event.getParameter("branchId");
			if (log.isDebugEnabled()) {
				log.debug("Received EVT_BRANCH_DELETE event from Central for branch ", branchId);
			}

			BranchJpa branch = branchManager.getBranch(branchId);

			if (branch != null) {
				// The branch name is read before the delete transaction runs, so it is still
				// available for the final log line.
				String branchName = branch.getName();

				// The branch is reset and deleted in a new transaction first. The stored XML,
				// device configuration, CFM configuration and timestamps are then removed, and the
				// MI cache is told last.
				CfmResult cfmResult = resetManagerNewTxBean.deleteBranchInNewTransaction(branchId);
				if (cfmResult != null) {
					cfmSendEventManager.sendStatEvents(branchId, cfmResult);
				}

				branchConfigDao.deleteByBranch(branchId);
				deviceConfigurationManager.deleteAllBranchConfiguration(branchId);
				cfmConfigurationManager.deleteAllBranchConfiguration(branchId);
				configurationTimestampManager.deleteTimestampsForBranch(branchId);
				sendDeleteBranchToMICache(branchId);

				log.info("Branch [{}] deleted.", branchName);
			}
		}
	}

	private void sendGetTicketsCommandsToCentral(Map<String, String> configurationTimestamps, boolean newVersion)
			throws QException {
		// Ticket templates are an agent-wide group stored under branch id 0.
		if (!newVersion && !isCentralConfigurationUpdated(configurationTimestamps, 0,
				ConfigurationGroup.TICKET_TEMPLATE)) {
			return;
		}
		sendGetTicketsCommandsToCentral();
		updateConfigurationTimestamp(0, ConfigurationGroup.TICKET_TEMPLATE, configurationTimestamps);
	}

	private void sendGetTicketsCommandsToCentral() throws QException {

		if (log.isDebugEnabled()) {
			log.debug("Sending CMD_GET_TICKET_TEMPLATES command to Central for QAgent ", qAgentId);
		}

		QPCommand getTicketLayoutCommand = new QPCommand("GET_TICKETS", CommandType.QAGENT_MANAGER);
		getTicketLayoutCommand.setParameter("qAgentId", qAgentId);
		// Requests ticket format 3, matching the JiqlTicketLayoutListXmlV3 class the reply is
		// parsed into.
		getTicketLayoutCommand.setParameter("ticketVersion", 3);
		addTicketTemplateModifiedTime(getTicketLayoutCommand);

		Result result = connectionManager.sendCommand(getTicketLayoutCommand);
		// A null result or a non-String payload fails with E5322, which aborts a running publish
		// through its catch.
		if (result == null || result.getResult() == null || !(result.getResult() instanceof String)) {
			throw new QException(QExceptionCode.E5322, new String[] { qAgentId });
		}
		String ticketLayoutListXml = (String) result.getResult();
		InputStream is = null;
		// The XML string is encoded as UTF-8 before parsing; the catch only covers the checked
		// exception that getBytes declares.
		try {
			is = new ByteArrayInputStream(ticketLayoutListXml.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new QException(QExceptionCode.E5051);
		}
		JiqlTicketLayoutList ticketLayoutList = (JiqlTicketLayoutList) parser.xml2Java(is,
				JiqlTicketLayoutListXmlV3.class);
		if (log.isDebugEnabled()) {
			int size = 0;
			if (ticketLayoutList.getTicketLayouts() != null) {
				size = ticketLayoutList.getTicketLayouts().size();
			}
			log.debug("Received {} Ticket Layouts from central ", size);
		}
		// Whatever list central returns, possibly null, is handed to the template manager.
		ticketTemplateManager.saveTicketTemplates(ticketLayoutList.getTicketLayouts());
	}

	private void addTicketTemplateModifiedTime(QPCommand getTicketLayoutCommand) throws QException {

		List<TicketTemplateJpa> oldTickets = ticketTemplateManager.getAll();
		HashMap<String, Serializable> ticketMap = new HashMap<String, Serializable>();
		if (oldTickets != null) {
			for (TicketTemplateJpa ticketTemplate : oldTickets) {
				// Each local template is sent as its id string mapped to the getTime() value of
				// its modify time. An empty map is sent when no templates exist.
				ticketMap.put(ticketTemplate.getId().toString(), ticketTemplate.getModifyTime().getTime());
			}
		}

		getTicketLayoutCommand.setParameter("tickets", ticketMap);
	}

	private void getOneUserFromCentral(Integer userId) {
		// Every exception for one user is caught and logged, so a single bad user does not stop
		// the loop over updated ids.
		try {
			QPCommand cmdGetUser = new QPCommand("GET_USER", CommandType.QAGENT_MANAGER);
			cmdGetUser.setParameter("userId", userId);
			Serializable result = connectionManager.sendCommand(cmdGetUser).getResult();

			// Unlike the ticket and branch parsers, this path builds a new XmlUtil per call. It
			// reads the String result as UTF-8.
			UserXml userXml = new XmlUtil().xml2Java(IOUtils.toInputStream((String) result, Charset.forName("UTF-8")),
					UserXml.class);
			QPUserJpa user = XMLDomainUtil.createUserFromXML(userXml);
			userManager.updateUser(user);
			
			if (log.isDebugEnabled()) {
				log.debug("Received user {} with id {} from central", user.getUsername(), user.getId());
			}
		} catch (Exception e) {
			log.warn("Failed to fetch user with id  {} from central. Continuing with next user.", userId);
		}
	}

	protected void addUserIdsToCommand(QPCommand cmdGetUsers) throws QException {
		// A HashSet drops duplicate ids before the set is converted to JSON for the users
		// parameter.
		List<Integer> allUserIds = userManager.getAllUserIds();
		HashSet<Integer> userIdSet = new HashSet<Integer>();
		userIdSet.addAll(allUserIds);
		cmdGetUsers.setParameter("users", JsonUtil.convert(userIdSet));
	}

	/**
	 * Send a {@link QPCommand} to the central qagent with command
	 * GET_BRANCH if there is a new version, and save the received branch configuration.
	 *
	 * @param branchId
	 * @param version
	 *
	 * @return the result of the branch reset, or null if no new version was fetched
	 * @throws QException
	 *             if error occurs.
	 */
	private CfmResult sendGetBranchFromCentral(Integer branchId, Integer version, boolean newVersion)
			throws QException {
		if (log.isDebugEnabled()) {
			log.debug("Sending CMD_GET_BRANCH command to Central for branch ", branchId);
		}

		JiqlBranchXml branchXml = null;
		CfmResult cfmResult = null;
		// The branch XML is downloaded and saved only for a newer version. The save uses
		// isDevelopmentVersion false and EndType.PUBLISH, and central is then told the
		// configuration was retrieved.
		if (newVersion) {
			QPCommand cmdGetBranch = new QPCommand("GET_BRANCH", CommandType.QAGENT_MANAGER);
			cmdGetBranch.setParameter("qAgentId", qAgentId);
			cmdGetBranch.setParameter("version", version);
			cmdGetBranch.setParameter("branchId", branchId);
			// Requests version 2 of the branch XML.
			cmdGetBranch.setParameter("branchXmlVersion", 2);

			Result branchConfig = connectionManager.sendCommand(cmdGetBranch);
			String xml = (String) branchConfig.getResult();

			branchXml = parseBranchConfiguration(xml);

			cfmResult = saveBranchConfiguration(branchXml, version, false, EndType.PUBLISH);

			sendBranchConfigRetrieved(branchId, version);
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Branch already at same version as central. No updates needed.", branchId);
			}
		}
		// The branch reset is scheduled on every publish, even when no new version was fetched.
		branchResetManager.schedule(branchId);
		return cfmResult;
	}

	protected void handleEvtTypeSysConfig(Event event) throws QException {
		// EVT_PARAMETER_UPDATE is the only SYS_CONFIG event name handled.
		switch (event.getEventName()) {
		case "EVT_PARAMETER_UPDATE":
			handleParameterUpdateEvent(event);
			break;

		default:
			// Do nothing if event not known.
		}
	}

	private void handleParameterUpdateEvent(Event event) throws QException {
		String id = (String) event.getParameter("parameterId");
		String value = (String) event.getParameter("parameterValue");

		QAgentSystemParameterJpa updatedParameter = new QAgentSystemParameterJpa(id, value);
		// The cache is updated before the side effects below, so reloaded components see the new
		// value.
		systemParameterCache.update(updatedParameter);

		// Check if this parameter needs any special attention
		if (id.startsWith("stat") || id.equals("license.serial.number")) {
			agentStatEventManagerBean.reloadJmsConfiguration();
		} else if (id.equals("fault.upload.enabled")) {
			deviceManager.updateFaultSendingEnabled(value);
		}
	}

	private void handleStaffDeleteEvent(Event event) {
		String username = (String) event.getParameter("userName");
		// A blank or whitespace-only user name becomes null, which triggers the lookup by userId
		// below.
		username = StringUtils.trimToNull(username);
		try {
			if (username == null) {
				Integer userid = (Integer) event.getParameter("userId");
				// The lookup by id is tried only for a positive id, and the local user store is
				// used without contacting central.
				if (userid != null && userid > 0) {
					// fetch by userID rather than connecting with QP-Central
					User user = userManager.getUser(userid);
					if (user != null) {
						username = user.getUserName();
					}
				}
			}
			if (StringUtils.isNotEmpty(username)) {
				userManager.deleteUser(username);
				// After a delete, the user is also removed from the agent realm cache.
				SecurityUtil.expungeUserFromAgentRealmCache(username);
			}
		} catch (Exception e) {
			log.error("Could not delete user [{}] : {}", username, e.getMessage());
			return;
		} finally {
			// The finally clause runs even after the return in the catch block, so session
			// deletion is always attempted, with whatever username was found, possibly null.
			sessionManager.deleteUserSession(username, true);
		}
	}

	/**
	 *
	 * @param userId
	 *            ID of the user
	 */
	private void deleteUser(Integer userId) {
		String username = null;
		try {
			// Ids that are null or not positive leave username null, so nothing is deleted, but
			// the finally block still runs.
			if (userId != null && userId > 0) {
				User user = userManager.getUser(userId);
				if (user != null) {
					username = user.getUserName();
				}
			}
			if (StringUtils.isNotEmpty(username)) {
				userManager.deleteUser(username);
			}
		} catch (Exception e) {
			log.error("Could not delete user with ID [{}] and username [{}]: {}", userId, username, e.getMessage());
			return;
		} finally {
			// Session deletion is attempted in every case, as in handleStaffDeleteEvent. Unlike
			// that handler, this one does not touch the realm cache.
			sessionManager.deleteUserSession(username, true);
		}
	}

	/**
	 * Handles the reception of a USER_UPDATE event sent by central to the Agent.
	 *
	 * @param event
	 *            the event received from qpconnector.
	 */
	protected void handleStaffUpdateEvent(Event event) {
		String userName = null;
		try {
			// The user parameter must be a String of user XML read as UTF-8. Parse, mapping or
			// save failures are only logged, with userName still null if parsing failed.
			UserXml userXml = new XmlUtil().xml2Java(
					IOUtils.toInputStream((String) event.getParameter("user"), Charset.forName("UTF-8")), UserXml.class);
			QPUserJpa user = XMLDomainUtil.createUserFromXML(userXml);
			userName = user.getUsername();
			userManager.updateUser(user);
			// The realm cache entry is removed only after the updated user has been saved.
			SecurityUtil.expungeUserFromAgentRealmCache(userName);
		} catch (Exception e) {
			log.error("Could not update user [" + userName + "] message: " + e.getMessage(),
					QException.getQPStackTrace(e));
		}
	}

	/**
	 *
	 * @param branchId
	 * @return the stored configuration version of the branch
	 * @throws QException
	 */
	private Integer getCurrentBranchConfigVersion(Integer branchId) throws QException {
		if (branchId != null) {
			// Returns whatever the DAO stores for the branch. startBranchPublish compares it with
			// the published version by unboxing both.
			return branchConfigDao.getVersion(branchId);
		} else {
			throw new QException(QExceptionCode.E1050, new String[] { "Branch Id" });
		}
	}

	/**
	 * Send a {@link QPEvent} to the central QAgent with that a Q-Agent has deployed a branch.
	 *
	 * @param branchId
	 *            the branch id
	 * @param version
	 *            the version of the branch configuration
	 * @throws QException
	 */
	@Override
	public void sendBranchDeployed(Integer branchId, Integer version) throws QException {

		QPEvent branchDeployedEvent = new QPEvent("BRANCH_DEPLOYED", EventType.QAGENT);
		branchDeployedEvent.setParameter("qAgentId", qAgentId);
		branchDeployedEvent.setParameter("branchId", branchId);
		branchDeployedEvent.setParameter("version", version);
		// The device manager handles the event first. If it throws QException, central is never
		// told the branch was deployed.
		deviceManager.handleEvent(branchDeployedEvent);
		connectionManager.sendEvent(branchDeployedEvent);
	}

	/**
	 * Saves/Updates a branch configuration.
	 *
	 * @param jiqlBranchXml
	 * @param version
	 * @throws QException
	 */
	private CfmResult saveBranchConfiguration(JiqlBranchXml jiqlBranchXml, Integer version,
			boolean isDevelopmentVersion, EndType endType) throws QException {

		if (log.isDebugEnabled()) {
			log.debug("Persisting new configuration for branch {}. Configuration version: {}", jiqlBranchXml.getName(),
					version);
		}

		BranchJpa branchJpa = null;
		CfmResult cfmResult = null;
		try {
			Integer branchId = jiqlBranchXml.getId();

			// Everything after parsing runs under the branch's own semaphore, so concurrent resets
			// of the same branch wait.
			synchronized (branchSemaphoreMap.getBranchSemaphore(branchId)) {
				// The raw configuration is stored, multiple units are expanded on the parsed
				// object, and only then is it validated. The branch entity is written only after
				// validation passes.
				persistBranchXmlAsIs(jiqlBranchXml, version);
				xmlUnitManager.createMultipleUnits(jiqlBranchXml);
				validateXmlStructure(jiqlBranchXml);
				branchJpa = saveBranch(jiqlBranchXml, version);

				// The reset is told not to notify the MI cache. The single MI reset follows after
				// the new CFM configuration has been saved, so subscribers see the new state.
				cfmResult = resetCFM(branchId, false /* Do not notify MI Cache */, endType);
				// The old CFM configuration is deleted before the new one is saved.
				cfmConfigurationManager.deleteCfmConfiguration(branchId);
				cfmConfigurationManager.saveCfmConfiguration(branchJpa, jiqlBranchXml);
				sendResetToMICache(branchId);
				// isDevelopmentVersion is false from a publish and true from the public
				// saveBranchConfiguration.
				deviceConfigurationManager.updateBranchUnits(branchJpa, jiqlBranchXml, isDevelopmentVersion);
			}
		} catch (Exception e) {
			log.error("Could not save branch configuration : " + e.getMessage(), ExceptionUtil.getQStackTrace(e));
			// The exception is logged and rethrown unchanged; Java's precise rethrow lets a catch
			// of Exception rethrow under a throws clause that names only QException.
			throw e;
		}
		return cfmResult;
	}

	private void validateXmlStructure(JiqlBranchXml jiqlBranchXml) throws QException {
		// The factory picks a validator for this particular XML, and any validation failure
		// propagates as QException.
		XmlValidator validator = JiqlXmlValidatorFactory.getValidator(jiqlBranchXml);
		validator.validate(jiqlBranchXml);
	}

	/**
	 * Resets sessions, visits, queues and caches of a branch.
	 *
	 * @param branchId
	 * @param notifyMICache
	 *            Indicates if a RESET should be sent to the MI Cache.
	 * @throws QException
	 */
	@Override
	public CfmResult resetCFM(Integer branchId, boolean notifyMICache, EndType endType) throws QException {
		CfmResult cfmResult;
		// Lock order is CONFIGURATION_SEMAPHORE, then the branch semaphore, the same order the
		// save path uses.
		synchronized (CONFIGURATION_SEMAPHORE) {
			synchronized (branchSemaphoreMap.getBranchSemaphore(branchId)) {

				// One EventTime, derived from the branch through the branch manager, is shared by
				// the session and visit resets so both record the same end time.
				EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);

				CfmResult resetSessionsResult = sessionManager.resetSessions(eventTime, branchId,
						DO_NOT_DELETE_USER_SESSIONS, endType);
				CfmResult resetVisitsResult = visitManager.resetVisits(eventTime, branchId, endType);
				// The combined result carries only the session and visit reset results; its first
				// part is null.
				cfmResult = new CfmResult(null, resetSessionsResult, resetVisitsResult);
				// Queues, visit links in sessions, work profiles, presentation points, branch info
				// and Spring caches are all cleared after sessions and visits end.
				queueManager.resetQueues(branchId);
				sessionManager.removeVisitsFromSessions(branchId);
				workProfileManager.resetCaches(branchId);
				presentationPointManager.clearCache(branchId);

				if (notifyMICache) {
					sendResetToMICache(branchId);
				}

				branchInfoBranchSemaphore.clearCache(branchId);

				jiqlCacheManager.resetSpringCaches(branchId);

				// The device manager is told last. Its failure is logged only at debug level and
				// never fails the reset.
				sendDeviceManagerResetEvent(branchId);
			}
		}

		return cfmResult;
	}

	/**
	 * Send a {@link QPEvent} to the MI Cache with an reset event.
	 *
	 * @param branchId
	 *            the branch id
	 */
	private void sendResetToMICache(Integer branchId) {
		QPEvent miEvent = new QPEvent("MI_CACHE_RESET", EventType.MI);
		miEvent.setParameter("branchId", branchId);
		// MI events go to local subscribers through the listener registry and are not sent over
		// the connection.
		connectionManager.getEventListenerRegistryBean().notifySubscriber(miEvent);
	}

	/**
	 * Send a {@link QPEvent} to the MI Cache with an delete event.
	 *
	 * @param branchId
	 *            the branch id
	 */
	private void sendDeleteBranchToMICache(Integer branchId) {
		QPEvent miEvent = new QPEvent("BRANCH_DELETE", EventType.MI);
		miEvent.setParameter("branchId", branchId);
		connectionManager.getEventListenerRegistryBean().notifySubscriber(miEvent);
	}

	@Override
	public void evictRuntimeCaches(Integer branchId, Throwable error) {
		// A null branch id is ignored. Otherwise the eviction, with or without an error, is left
		// to the queue manager.
		if (branchId == null) {
			return;
		}

		queueManager.evictRuntimeCaches(branchId, error);
	}

	@Override
	public void evictRuntimeCaches(Integer branchId) {
		if (branchId == null) {
			return;
		}

		queueManager.evictRuntimeCaches(branchId);

	}

	@Override
	public void commitResetCFMAndClearDeviceCaches(Integer branchId) {

		// Clear device caches
		deviceConfigurationManager.cleanCachesForBranch(branchId);

		// Notify at last
		sendDeviceManagerResetComplete(branchId);

	}

	void sendDeviceManagerResetComplete(Integer branchId) {
		// Any Throwable is caught and logged at warn level, so the commit notice never throws to
		// the caller.
		try {
			QPEvent branchDeployedEvent = new QPEvent("RESET_COMMIT", EventType.QAGENT);
			branchDeployedEvent.setParameter("qAgentId", qAgentId);
			branchDeployedEvent.setParameter("branchId", branchId);
			deviceManager.handleEvent(branchDeployedEvent);
		} catch (Throwable t) {
			log.warn("Could not send RESET_COMMIT to Device manager : " + t.getMessage(), t);
		}
	}

	private void persistBranchXmlAsIs(JiqlBranchXml jiqlBranchXml, Integer version) throws QException {

		if (log.isDebugEnabled()) {
			log.debug("Start to persist Branch XML as it is");
		}

		// The parsed object is re-serialized instead of storing the received string. lastModified
		// takes the server time as a string.
		String branchConfigXml = parser.java2Xml(jiqlBranchXml);
		BranchConfigJpa branchConfig = new BranchConfigJpa();
		branchConfig.setVersion(version);
		branchConfig.setBranchId(jiqlBranchXml.getId());
		branchConfig.setConfiguration(branchConfigXml);
		branchConfig.setLastModified(timeUtilV2.getServerTimeAsString());
		// The stored row is keyed by branch id and holds the version that
		// getCurrentBranchConfigVersion later compares against.
		branchConfigDao.update(branchConfig);

		if (log.isDebugEnabled()) {
			log.debug("Persisted branch config with id {}", branchConfig.getBranchId());
		}
	}

	/**
	 * @param jiqlBranchXml
	 * @throws QException
	 */
	protected BranchJpa saveBranch(JiqlBranchXml jiqlBranchXml, Integer version) throws QException {
		if (log.isDebugEnabled()) {
			log.debug("Save branch with name: " + jiqlBranchXml.getName());
		}

		// The branch entity is built from the XML, and the object returned by the branch manager's
		// update is the one returned here.
		BranchJpa branchJpa = createBranchJpa(jiqlBranchXml, version);
		return (BranchJpa) branchManager.update(branchJpa);
	}

	/**
	 * Create or update a {@link BranchJpa} Only basic branch data will be saved.
	 *
	 * @param jiqlBranchXml
	 * @throws QException
	 */
	protected BranchJpa createBranchJpa(JiqlBranchXml jiqlBranchXml, Integer version) throws QException {
		// An existing branch is updated in place. A new one is created with central's branch id
		// forced onto it, so local and central ids match.
		BranchJpa branchJpa = branchManager.getBranch(jiqlBranchXml.getId());
		/* Branch does not exist, create a new branch */
		if (branchJpa == null) {
			branchJpa = new BranchJpa();
			// Force the ID of the branch to be the branchID from QCentral
			branchJpa.setId(jiqlBranchXml.getId());
		}
		branchJpa.setName(jiqlBranchXml.getName());
		branchJpa.setPrefix(jiqlBranchXml.getPrefix());
		branchJpa.setEnabled(jiqlBranchXml.getEnabled());
		// A missing time zone keeps the branch's current one. TimeZone.getTimeZone returns GMT for
		// an id it does not recognize.
		if (jiqlBranchXml.getTimeZone() != null) {
			branchJpa.setTimeZone(TimeZone.getTimeZone(jiqlBranchXml.getTimeZone()));
		}
		// The configuration version is stored on the branch entity as well as on the raw config
		// row.
		branchJpa.setConfigurationVersion(version);
		branchJpa.setDescription(jiqlBranchXml.getDescription());
		branchJpa.setOpeningHour(jiqlBranchXml.getOpeningHour());
		branchJpa.setClosingHour(jiqlBranchXml.getClosingHour());
		branchJpa.setParameterMap(getSerializableMapParameterMap(jiqlBranchXml.getParameters()));
		return branchJpa;
	}

	private Map<String, Serializable> getSerializableMapParameterMap(List<SystemParameterXml> parameters) {
		Map<String, Serializable> map = new HashMap<String, Serializable>();

		// Builds a HashMap from parameter id to value, so a later parameter with a duplicate id
		// overwrites an earlier one. Each value is cast to Serializable.
		for (SystemParameterXml parameter : parameters) {
			String key = parameter.getId();
			Object value = parameter.getValue();
			map.put(key, (Serializable) value);
		}
		return map;
	}

	@Override
	public BranchConfigJpa getBranchConfig(Integer branchId) throws QException {
		// The DAO result is cast to BranchConfigJpa and returned as found.
		return (BranchConfigJpa) branchConfigDao.findById(branchId);
	}

	@Override
	public CfmResult saveBranchConfiguration(String branchConfig, Integer version) throws QException {
		JiqlBranchXml branchXml = parseBranchConfiguration(branchConfig);
		Integer branchId = branchXml.getId();

		CfmResult cfmResult;
		// The save runs under CONFIGURATION_SEMAPHORE as a development version with EndType.RESET.
		synchronized (CONFIGURATION_SEMAPHORE) {
			cfmResult = saveBranchConfiguration(branchXml, version, true, EndType.RESET);
		}

		// RESET_COMMIT is sent after the lock is released, and only if the save did not throw.
		sendDeviceManagerResetComplete(branchId);

		return cfmResult;
	}

	private JiqlBranchXml parseBranchConfiguration(String branchConfig) throws QException {
		InputStream is = null;
		try {
			is = new ByteArrayInputStream(branchConfig.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new QException(QExceptionCode.E5051);
		}
		// The XML is parsed from UTF-8 bytes into a JiqlBranchXml.
		return parser.xml2Java(is, JiqlBranchXml.class);
	}

	/**
	 * Will send RESET event to Device Manager.
	 *
	 * @param branchId
	 *            the branch id
	 */

	private void sendDeviceManagerResetEvent(Integer branchId) {
		try {
			// The device manager is told to reset the branch. A QException from it is logged only
			// when debug is on.
			QPEvent resetEvent = new QPEvent("RESET", EventType.QAGENT);
			resetEvent.setParameter("branchId", branchId);
			deviceManager.handleEvent(resetEvent);
		} catch (QException e) {
			if (log.isDebugEnabled()) {
				log.debug("DeviceManager experienced an error when handling RESET for branch : " + branchId,
						QException.getQPStackTrace(e));
			}
		}
	}

	/**
	 * Whether this agent runs as central.
	 */
	protected boolean isCentral() {
		// True only while qAgentId still holds the literal "central".
		return qAgentId.equals("central");
	}

	private String writeToDebugFile(String xml) {
		// The file is named after the current local time in the JVM temp directory. A write
		// failure is logged at debug level and yields null instead of a path.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ss");
		String fileName = new StringBuilder().append(System.getProperty("java.io.tmpdir")).append("/")
				.append("QAgentConfiguration-").append(dateFormat.format(new Date())).append(".xml").toString();
		try {
			File f = new File(fileName);
			Writer fw = new BufferedWriter(new FileWriter(f));
			fw.write(xml);
			fw.close();
			return fileName;
		} catch (IOException ioe) {
			log.debug("Could not write to debug file " + fileName);
			return null;
		}
	}

	public ConnectionManager getConnectionManager() {
		return connectionManager;
	}

	public void setConnectionManager(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	// ----------------------------- Spring setup ---------------------------------

	public void setBranchManager(BranchManager branchManager) {
		this.branchManager = branchManager;
	}

	public void setCfmConfigurationManager(CfmConfigurationManager cfmConfigurationManager) {
		this.cfmConfigurationManager = cfmConfigurationManager;
	}

	public void setDeviceConfigurationManager(DeviceConfigurationManager deviceConfigurationManager) {
		this.deviceConfigurationManager = deviceConfigurationManager;
	}

	public void setDeviceManager(DeviceManager deviceManager) {
		this.deviceManager = deviceManager;
	}

	public void setTicketTemplateManager(TicketTemplateManager ticketTemplateManager) {
		this.ticketTemplateManager = ticketTemplateManager;
	}

	public void setBranchConfigDao(BranchConfigDao branchConfigDao) {
		this.branchConfigDao = branchConfigDao;
	}

	public void setSessionManager(SessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

	public void setSystemManager(SystemManager systemManager) {
		this.systemManager = systemManager;
	}

	public void setXmlUnitManager(XmlUnitManager xmlUnitManager) {
		this.xmlUnitManager = xmlUnitManager;
	}

	public void setJourneyConfigurationManager(JourneyConfigurationManager journeyConfigurationManager) {
		this.journeyConfigurationManager = journeyConfigurationManager;
	}

	public void setPlaylistConfigurationManager(PlaylistConfigurationManager playlistConfigurationManager) {
		this.playlistConfigurationManager = playlistConfigurationManager;
	}

	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	public void setAppointmentSyncManager(AppointmentSyncManager appointmentSyncManager) {
		this.appointmentSyncManager = appointmentSyncManager;
	}

	public void setSurfaceApplicationConfigurationManager(
			SurfaceApplicationConfigurationManager surfaceApplicationConfigurationManager) {
		this.surfaceApplicationConfigurationManager = surfaceApplicationConfigurationManager;
	}

	public void setContentSyncManager(ContentSyncManager contentSyncManager) {
		this.contentSyncManager = contentSyncManager;
	}

	@Autowired
	public void setQueueSchedulerManagerBean(QueueSchedulerManagerBean queueSchedulerManagerBean) {
		this.queueSchedulerManagerBean = queueSchedulerManagerBean;
	}

	@Autowired
	public void setEndOfDayEventManagerBean(EndOfDayEventManagerBean endOfDayEventManagerBean) {
		this.endOfDayEventManagerBean = endOfDayEventManagerBean;
	}

	@Autowired
	public void setAgentDeviceEventManagerBean(AgentDeviceEventManagerBean agentDeviceEventManagerBean) {
		this.agentDeviceEventManagerBean = agentDeviceEventManagerBean;
	}

	@Autowired
	public void setAgentStatEventManagerBean(AgentStatEventManagerBean agentStatEventManagerBean) {
		this.agentStatEventManagerBean = agentStatEventManagerBean;
	}

	public void setVisitManager(VisitManager visitManager) {
		this.visitManager = visitManager;
	}

	public void setQueueManager(QueueManager queueManager) {
		this.queueManager = queueManager;
	}

	public void setBranchResetManager(BranchResetManager branchResetManager) {
		this.branchResetManager = branchResetManager;
	}

	public void setJiqlCacheManager(JiqlCacheManager jiqlCacheManager) {
		this.jiqlCacheManager = jiqlCacheManager;
	}

	@Autowired
	public void setSyncJourneyFilesManager(SyncJourneyFilesManager syncCustomerJourneyFilesManager) {
		this.syncJourneyFilesManager = syncCustomerJourneyFilesManager;
	}

	@Autowired
	public void setSyncPlaylistFilesManager(SyncPlaylistFilesManager syncPlaylistFilesManager) {
		this.syncPlaylistFilesManager = syncPlaylistFilesManager;
	}

	@Autowired
	public void setSyncAgentProfileFileManager(SyncAgentProfileFileManager syncAgentProfileFileManager) {
		this.syncAgentProfileFileManager = syncAgentProfileFileManager;
	}

	@Autowired
	public void setSyncSurfaceApplicationFilesManager(
			SyncSurfaceApplicationFilesManager syncSurfaceApplicationFilesManager) {
		this.syncSurfaceApplicationFilesManager = syncSurfaceApplicationFilesManager;
	}

	@Autowired
	public void setSyncWidgetFilesManager(SyncWidgetFilesManager syncWidgetFilesManager) {
		this.syncWidgetFilesManager = syncWidgetFilesManager;
	}

	@Autowired
	public void setSyncUttFilesManager(SyncUttFilesManager syncUttFilesManager) {
		this.syncUttFilesManager = syncUttFilesManager;
	}

	@Autowired
	public void setSyncTicketTemplatesManager(SyncTicketTemplateFilesManager syncTicketTemplatesManager) {
		this.syncTicketTemplateFilesManager = syncTicketTemplatesManager;
	}

	@Autowired
	public void setSyncPluginFilesManager(SyncPluginFilesManager syncPluginFilesManager) {
		this.syncPluginFilesManager = syncPluginFilesManager;
	}

	@Autowired
	public void setDelayQueueRestarterManager(DelayQueueRestarterManager delayQueueRestarterManager) {
		this.delayQueueRestarterManager = delayQueueRestarterManager;
	}

	@Autowired
	public void setCfmSendEventManager(CfmSendEventManager cfmSendEventManager) {
		this.cfmSendEventManager = cfmSendEventManager;
	}

	@Autowired
	public void setPresentationPointManager(PresentationPointManager presentationPointManager) {
		this.presentationPointManager = presentationPointManager;
	}

	@Autowired
	public void setBranchInfoBranchSemaphore(BranchInfoBranchSemaphore branchInfoBranchSemaphore) {
		this.branchInfoBranchSemaphore = branchInfoBranchSemaphore;
	}

	/**
	 * Setting the transaction manager also builds the TransactionTemplate that new publish tasks
	 * receive.
	 */
	public void setTransactionManager(PlatformTransactionManager transactionManager) {
		this.transactionManager = transactionManager;
		this.transactionTemplate = new TransactionTemplate(transactionManager);
	}

	@Autowired
	public void setWorkProfileManager(WorkProfileManager workProfileManager) {
		this.workProfileManager = workProfileManager;
	}

	@Autowired
	public void setPluginManager(PluginManager pluginManager) {
		this.pluginManager = pluginManager;
	}

	@Autowired
	public void setConfigurationTimestampManager(ConfigurationTimestampManager configurationTimestampManager) {
		this.configurationTimestampManager = configurationTimestampManager;
	}

	@Autowired
	public void setVisitURLGeneratorBean(VisitURLGenerator visitURLGenerator) {
		this.visitURLGenerator = visitURLGenerator;
	}

	@Autowired
	public void setSystemParameterCache(SystemParameterCache systemParameterCache) {
		this.systemParameterCache = systemParameterCache;
	}

	@Autowired
	public void setBlockedBranches(BlockedBranches blockedBranches) {
		this.blockedBranches = blockedBranches;
	}

	@Autowired
	public void setResetManagerNewTxBean(ResetManagerNewTxBean resetManagerNewTxBean) {
		this.resetManagerNewTxBean = resetManagerNewTxBean;
	}

}
