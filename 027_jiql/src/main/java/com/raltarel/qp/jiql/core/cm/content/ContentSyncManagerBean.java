/*
 * Keeps an agent's content files in step with central by comparing checksums and queuing a
 * download for each file that differs or is missing. One downloadChangedOrNewFiles overload asks
 * central for checksums of the given paths and uses each central path as the agent path. The other
 * reads local checksums from the CMS manager and drops matching files. It registers each remaining
 * file for synchronization, then publishes one download event per file on its own scheduler. The
 * download interval "HH:mm-HH:mm" (default 00:00-23:59) comes from the system parameter cache,
 * both for events and for the window checks.
 */
package com.raltarel.qp.jiql.core.cm.content;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.core.api.ConnectionManager;
import com.raltarel.qp.core.domain.cms.AgentContentResourceDTO;
import com.raltarel.qp.core.domain.cms.ContentResourceDTO;
import com.raltarel.qp.core.util.CommandFactory;
import com.raltarel.qp.core.util.EventFactory;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QRuntimeException;
import com.raltarel.qp.jiql.core.SystemParameterCache;
import com.raltarel.qp.jiql.core.cms.CMSManager;
import com.raltarel.qp.jiql.core.cms.ContentType;
import com.raltarel.qp.jiql.core.cms.MediaDownloadRegistry;
import com.raltarel.qp.jiql.core.events.listener.PublishEventTask;
import com.raltarel.qp.jiql.core.util.PropertiesUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.ConcurrentTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;

public class ContentSyncManagerBean implements ContentSyncManager {

	private static final Logger log = LoggerFactory.getLogger(ContentSyncManagerBean.class);

	private CMSManager cmsManager;
	private ConnectionManager connectionManager;
	private ContentSyncTask contentSyncDeleteTask;
	private ContentSyncTask contentSyncFutureTask;
	private TimeUtilV2 timeUtilV2 = new TimeUtilV2();
	/**
	 * Download events are published through this scheduler, off the caller's thread, so
	 * sendMediaDownloadEvent returns before the event is delivered.
	 */
	private final ConcurrentTaskScheduler publishScheduler = new ConcurrentTaskScheduler();
	private SystemParameterCache systemParameterCache;

	@Autowired
	public void setCmsManager(CMSManager cmsManager) {
		this.cmsManager = cmsManager;
	}

	@Autowired
	public void setConnectionManager(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	@Autowired
	public void setContentSyncFutureTask(ContentSyncTask contentSyncFutureTask) {
		this.contentSyncFutureTask = contentSyncFutureTask;
	}

	@Autowired
	public void setContentSyncDeleteTask(ContentSyncTask contentSyncDeleteTask) {
		this.contentSyncDeleteTask = contentSyncDeleteTask;
	}

	@Autowired
	public void setSystemParameterCache(SystemParameterCache systemParameterCache) {
		this.systemParameterCache = systemParameterCache;
	}

	@Override
	public void syncChecksums() throws QException {
		// Checksum sync runs only on an agent that is not the central agent; on the central agent
		// this is a no-op.
		if (PropertiesUtil.isCentralAgent()) {
			return;
		}
		cmsManager.syncChecksums();
	}

	@Override
	public void startSyncTask(String cronString) {
		// A malformed cron expression makes the CronTrigger constructor throw
		// IllegalArgumentException before anything is scheduled.
		contentSyncFutureTask.schedule(new CronTrigger(cronString));
	}

	@Override
	public void startDeleteTask(String cronString) {
		contentSyncDeleteTask.schedule(new CronTrigger(cronString));
	}

	@Override
	public int downloadChangedOrNewFiles(Set<String> filePathsOnAgent, ContentType contentType, Integer branchId)
			throws QException {
		// An empty set returns 0 without sending any command to central; a null set throws
		// NullPointerException here.
		if (filePathsOnAgent.size() == 0) {
			return 0;
		}
		Command cmd = CommandFactory.createContentResourceChecksumCommand(filePathsOnAgent);
		List<AgentContentResourceDTO> agentContentResources = requestChecksumsFromCentral(cmd);
		// The agent path must be set before filtering, because local checksums are looked up by
		// agent path.
		addAgentFilePathToContentResource(agentContentResources);

		// The count returned is the number of files found out of date, not the number of downloads
		// that finish.
		return downloadChangedOrNewFiles(filePathsOnAgent, agentContentResources, contentType, branchId);
	}

	@Override
	public int downloadChangedOrNewFiles(Set<String> filePathsOnAgent,
			List<AgentContentResourceDTO> profileContentFromCentral, ContentType contentType, Integer branchId)
			throws QException {
		if (log.isDebugEnabled()) {
			log.debug("Getting checksums for {} number of files.", filePathsOnAgent.size());
		}
		Map<String, String> checksumsFromQagent = cmsManager.getChecksumForFiles(filePathsOnAgent);
		if (log.isDebugEnabled()) {
			log.debug("Got {} number of checksums.", checksumsFromQagent.size());
		}
		return compareChecksumsAndDownload(profileContentFromCentral, checksumsFromQagent, contentType, branchId);
	}

	@Override
	public List<AgentContentResourceDTO> requestChecksumsFromCentral(Command cmd) throws QException {
		Result result = connectionManager.sendCommand(cmd);

		// The result must be a JSON string; a result of any other type fails this cast with
		// ClassCastException.
		String json = (String) result.getResult();
		List<ContentResourceDTO> centralChecksums = JsonUtil.convertArrayResult(json, ContentResourceDTO[].class,
				ContentResourceDTO.class);
		return convertToAgentContentResourceDTOs(centralChecksums);
	}

	private List<AgentContentResourceDTO> convertToAgentContentResourceDTOs(
			List<ContentResourceDTO> centralChecksums) {
		List<AgentContentResourceDTO> ret = new ArrayList<AgentContentResourceDTO>();
		// A null conversion result yields an empty list, so nothing is queued.
		if (centralChecksums != null) {
			for (ContentResourceDTO contentResource : centralChecksums) {
				ret.add(new AgentContentResourceDTO(contentResource));
			}
		}
		return ret;
	}

	private void addAgentFilePathToContentResource(List<AgentContentResourceDTO> agentContentResources) {
		if (agentContentResources != null) {
			for (AgentContentResourceDTO agentContentResource : agentContentResources) {
				agentContentResource.setAgentFilePath(agentContentResource.getCentralFilePath());
			}
		}
	}

	private int compareChecksumsAndDownload(List<AgentContentResourceDTO> profileContentFromCentral,
			Map<String, String> checksumsFromQagent, ContentType contentType, Integer branchId) throws QException {

		List<AgentContentResourceDTO> filesToDownload = filterAlreadySyncedResources(profileContentFromCentral,
				checksumsFromQagent);
		// Every file is registered for synchronization before any download event is sent; if a
		// registration throws, no events go out.
		addFilesToContentSyncList(filesToDownload, contentType, branchId);
		String downloadInterval = systemParameterCache.getSystemParameterValue("media.agent.download.interval",
				"00:00-23:59");
		downloadResources(filesToDownload, contentType, downloadInterval);
		// This count also includes files whose event was skipped because their URL was already
		// being downloaded.
		return filesToDownload.size();
	}

	private void addFilesToContentSyncList(List<AgentContentResourceDTO> agentContentResources, ContentType contentType,
			Integer branchId) throws QException {
		for (AgentContentResourceDTO agentContentResource : agentContentResources) {
			cmsManager.startContentSynchronization(branchId, contentType, agentContentResource.getAgentFilePath());
		}
	}

	private void downloadResources(List<AgentContentResourceDTO> filesToDownload, ContentType contentType,
			String downloadInterval) throws QException {
		for (AgentContentResourceDTO fileItem : filesToDownload) {
			addDownload(fileItem, contentType, downloadInterval);
		}
	}

	private List<AgentContentResourceDTO> filterAlreadySyncedResources(
			List<AgentContentResourceDTO> profileContentFromCentral, Map<String, String> checksumsFromAgent)
			throws QException {
		List<AgentContentResourceDTO> filesThatNeedsToBeDownloaded = new LinkedList<>();
		// The central list must not be null. Output keeps central order.
		for (AgentContentResourceDTO agentContentResource : profileContentFromCentral) {
			// A path with no local checksum gets null here, which isUpToDate treats as out of
			// date.
			if (isFileUpToDate(agentContentResource, checksumsFromAgent.get(agentContentResource.getAgentFilePath()))) {
				logFileThatIsUpToDate(agentContentResource);
			} else {
				filesThatNeedsToBeDownloaded.add(agentContentResource);
			}
		}
		return filesThatNeedsToBeDownloaded;
	}

	/**
	 * Returns true only when the file exists on the agent and the central checksum is non-empty
	 * and equal to the agent's. For example, both "abc" with the file present gives true; a
	 * central value of "" or a missing file gives false.
	 */
	@Override
	public boolean isFileUpToDate(AgentContentResourceDTO agentContentResource, String checksumFromAgent)
			throws QException {

		String checksumFromCentral = agentContentResource.getChecksum();
		// The existence check runs even when the agent checksum is already null.
		boolean fileExistOnAgent = cmsManager.doesFileExist(agentContentResource.getAgentFilePath());
		if (checksumFromAgent == null || !fileExistOnAgent) {
			if (log.isTraceEnabled()) {
				log.trace("File {} does not exist on agent or checksum is missing.",
						agentContentResource.getAgentFilePath());
			}
			return false;
		}
		if (checksumFromCentral == null || checksumFromCentral.equals("")) {
			if (log.isTraceEnabled()) {
				log.trace("File {} exist on agent but is missing checksum on central.",
						agentContentResource.getAgentFilePath());
			}
			return false;
		} else if (!checksumFromCentral.equals(checksumFromAgent)) {
			if (log.isTraceEnabled()) {
				log.trace("Checksums on central {} and agent {} differ for agent file {}.",
						new Object[] { checksumFromCentral, checksumFromAgent, agentContentResource.getAgentFilePath() });
			}
			return false;
		} else {
			return true;
		}
	}

	private void addDownload(AgentContentResourceDTO fileToDownload, ContentType contentType, String downloadInterval)
			throws QException {
		// schedule download in the media download event queue
		logSendingMediaDownloadEvent(fileToDownload);
		// This event name always takes the direct-download branch in sendMediaDownloadEvent.
		sendMediaDownloadEvent("EVT_DOWNLOAD_FILE_DIRECTLY", fileToDownload, downloadInterval, contentType,
				fileToDownload.getChecksum());
	}

	protected void logFileThatIsUpToDate(AgentContentResourceDTO agentContentResource) {
		if (log.isTraceEnabled()) {
			log.trace("Content with central path : " + agentContentResource.getCentralFilePath() + " is up to date");
		}
	}

	protected void logSendingMediaDownloadEvent(AgentContentResourceDTO fileToDownload) {
		if (log.isTraceEnabled()) {
			log.trace("Sending event to download queue. Central file path : " + fileToDownload.getCentralFilePath());
		}
	}

	private void sendMediaDownloadEvent(String eventName, AgentContentResourceDTO agentContentResource,
			String downloadInterval, ContentType contentType, String centralChecksum) throws QException {
		// Protocol, host and port are read again for every file queued.
		String PROTOCOL = systemParameterCache.getSystemParameterValue("agent.runtime.central.http.protocol");
		String HOST = PropertiesUtil.getProperty("central.host");
		// A missing or non-numeric port throws NumberFormatException here, outside the try, so it
		// is not wrapped in QRuntimeException.
		Integer PORT = Integer.parseInt(
				systemParameterCache.getSystemParameterValue("agent.runtime.central.http.port"));

		String filePathOnCentral = agentContentResource.getCentralFilePath();
		try {
			String contentServletRoot = getContentServletRoot();

			String downloadUrl = PROTOCOL + "://" + HOST + ":" + PORT + contentServletRoot + filePathOnCentral;
			// A URL already registered as being downloaded is skipped silently, so the same file
			// is never queued twice at once.
			if (MediaDownloadRegistry.getInstance().isBeingDownloaded(downloadUrl)) {
				return;
			}

			Event downloadEvent = null;
			// Both branches build the same event and differ only in the debug message.
			if (eventName.equals("EVT_DOWNLOAD_FILE_DIRECTLY")) {
				downloadEvent = EventFactory.createDownloadMediaResourceEvent(eventName, downloadUrl,
						agentContentResource.getAgentFilePath());
				if (log.isDebugEnabled()) {
					log.debug("Downloading content for path on central: " + filePathOnCentral);
				}
			} else {
				downloadEvent = EventFactory.createDownloadMediaResourceEvent(eventName, downloadUrl,
						agentContentResource.getAgentFilePath());
				if (log.isDebugEnabled()) {
					log.debug("Scheduling download of content for path on central: " + filePathOnCentral);
				}
			}
			downloadEvent.setParameter("dowloadInterval", downloadInterval);
			// A null checksum or content type is left off the event rather than set to null.
			if (centralChecksum != null)
				downloadEvent.setParameter("centralChecksum", centralChecksum);
			if (contentType != null)
				downloadEvent.setParameter("contentType", contentType);
			// Publishing runs asynchronously on a shared scheduler. Failures inside the
			// publish task do not reach the catch below.
			publishScheduler.execute(new PublishEventTask(connectionManager, downloadEvent));

		} catch (Exception e) {
			// Only the message is kept; the original exception is not attached as the cause.
			throw new QRuntimeException(e.getMessage());
		}
	}

	@Override
	public boolean isTimeWithinAllowedDownloadInterval() {
		String downloadInterval = systemParameterCache.getSystemParameterValue("media.agent.download.interval",
				"00:00-23:59");
		if (log.isDebugEnabled()) {
			log.debug("The allowed download time interval is between " + downloadInterval);
		}
		// Value of downloadInterval is something like 14:00-22:00
		String[] startEndInterval = downloadInterval.split("-");
		String currentDateTime = timeUtilV2.getServerTimeAsString();
		// Takes characters 11 to 16 of the server time. For a value like 2015-03-01T14:30:00 that
		// is "14:30:", which is compared as a string with the zero-padded HH:mm bounds.
		String currentTime = currentDateTime.substring(11, 17);

		// An interval whose end sorts before its start, such as 22:00-02:00, is treated as
		// crossing midnight.
		if (timeIntervalContainsMidnight(startEndInterval[0], startEndInterval[1])) {
			return isTimeInIntervalWithPeriodOverMidnight(startEndInterval[0],
					startEndInterval[1], currentTime);
		} else {
			return isTimeInIntervalWithPeriodNotOverMidnight(startEndInterval[0],
					startEndInterval[1], currentTime);
		}
	}

	protected boolean timeIntervalContainsMidnight(String startTime, String endTime) {
		// String comparison matches time order only because both values are zero-padded HH:mm. For
		// example, "02:00" sorts before "22:00".
		if (endTime.compareTo(startTime) < 0)
			return true;
		return false;
	}

	protected boolean isTimeInIntervalWithPeriodOverMidnight(String startTime, String endTime, String currentTime){
		//Usual interval: 22:00-02:00
		if (startTime.compareTo(currentTime) < 0)
			return true;
		// Over midnight, a time counts as inside if it is after the start or before the end. With
		// 22:00-02:00, both 23:10 and 01:30 qualify.
		if (endTime.compareTo(currentTime) > 0)
			return true;
		return false;
	}

	protected boolean isTimeInIntervalWithPeriodNotOverMidnight(String startTime, String endTime, String currentTime){
		//Usual interval: 08:00-22:00
		if (startTime.compareTo(currentTime) < 0 && endTime.compareTo(currentTime) > 0)
			return true;
		return false;
	}

    @Override
    public Date getStartDateForDownloadWindow() {
        String downloadInterval = systemParameterCache.getSystemParameterValue("media.agent.download.interval",
                "00:00-23:59");
		long startTimeInMillis = getDownloadStartTime(downloadInterval);
		long nowInMillis = System.currentTimeMillis();
		// If today's start time is still ahead, it is returned; otherwise the same time one day
		// later (86,400,000 ms) is returned. For example, at 23:00 with 22:00-06:00 the result is
		// tomorrow at 22:00.
		if (startTimeInMillis > nowInMillis) {
			return new Date(startTimeInMillis);
		}
		else {
			return new Date(startTimeInMillis + (1000 * 60 * 60 * 24));
		}
    }

    private long getDownloadStartTime(String downloadInterval) {
		try {
			String[] startEndInterval = downloadInterval.split("-");
			String[] downloadStartTime = startEndInterval[0].split(":");
			int hour = Integer.parseInt(downloadStartTime[0]);
			int minutes = Integer.parseInt(downloadStartTime[1]);
			// An hour or minute outside the clock range falls back to a midnight start instead of
			// failing.
			if(hour < 0 || hour > 23 || minutes < 0 || minutes > 59) {
				hour = 0;
				minutes = 0;
			} 
			DateTime now = new DateTime();
			// These steps subtract the current hour, minute and second to reach today's midnight,
			// then add the configured start. Milliseconds are kept, so at 15:42:10.500 a 22:00
			// start gives 22:00:00.500 today.
			DateTime startTime = now.minusHours(now.getHourOfDay());
			startTime = startTime.minusMinutes(now.getMinuteOfHour());
			startTime = startTime.minusSeconds(now.getSecondOfMinute());
			startTime = startTime.plusHours(hour);
			startTime = startTime.plusMinutes(minutes);
			return startTime.getMillis();
		} catch (Exception e) {
			log.error("Failed to parse start time for content download. Using default", e);
			// On a parse failure the current time is returned. getStartDateForDownloadWindow then
			// finds it not in the future and returns now plus one day.
			return System.currentTimeMillis();
		}
	}
    
	private String getContentServletRoot() throws QException {
		// This prefix goes between the port and the central file path when download URLs are
		// built.
		return systemParameterCache.getSystemParameterValue("media.content.contentServletRoot");
	}
}
