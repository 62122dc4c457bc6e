/*
 * Keeps a non-central agent's profile files in line with the profile content held on central.
 * syncAgentProfileFiles lists the files under the agent's webapp and app directories, fetches
 * checksums from central with sleeper-based retries, and maps each central path to an agent path
 * with transformToAgentPath. It then deletes agent files that central no longer lists, clears
 * leftover sync state, hands the rest to ContentSyncManager, and tells central whether downloads
 * started or nothing changed. handleIsMediaSynchronizedCommand reuses the same listing and path
 * mapping to return, as a serialized set, the agent paths whose checksums differ from central.
 * allContentIsDownloaded sends the closing success or failure event once downloads end.
 */
package com.raltarel.qp.jiql.core.cm.content;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.CommandType;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.command.ResultType;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.core.api.ConnectionManager;
import com.raltarel.qp.core.common.QPCommand;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.domain.cms.AgentContentResourceDTO;
import com.raltarel.qp.core.domain.cms.ContentResourceDTO;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.cms.CMSManager;
import com.raltarel.qp.jiql.core.cms.CMSUtil;
import com.raltarel.qp.jiql.core.cms.ContentSyncState;
import com.raltarel.qp.jiql.core.cms.ContentType;
import com.raltarel.qp.jiql.core.util.PropertiesUtil;
import com.raltarel.qp.util.Sleeper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Service class for handling synchronization of agent profile files from central agent.
 */
public class SyncAgentProfileFileManagerBean implements SyncAgentProfileFileManager {

    private static final Logger log = LoggerFactory.getLogger(SyncAgentProfileFileManagerBean.class);

    // patterns for the profile content paths on central
    private Pattern patternForAgent = Pattern.compile("agentProfiles[/|\\\\]+[a-zA-Z0-9-_\\.]+[/|\\\\]agent",
            Pattern.CASE_INSENSITIVE);
    /**
     * Each pattern looks for agentProfiles, then one or more separator characters, a profile name
     * segment and the named directory. Case is ignored, and the match may sit anywhere inside the
     * path.
     */
    private Pattern patternForApp = Pattern.compile("agentProfiles[/|\\\\]+[a-zA-Z0-9-_\\.]+[/|\\\\]app",
            Pattern.CASE_INSENSITIVE);
    private Pattern patternForWebapp = Pattern.compile("agentProfiles[/|\\\\]+[a-zA-Z0-9-_\\.]+[/|\\\\]webapp",
            Pattern.CASE_INSENSITIVE);
    private Pattern patternForConf = Pattern.compile("agentProfiles[/|\\\\]+[a-zA-Z0-9-_\\.]+[/|\\\\]conf",
            Pattern.CASE_INSENSITIVE);

    private CMSManager cmsManager;

    private ConnectionManager connectionManager;

    private ContentSyncManager contentSyncManager;

    private ContentSyncTask contentSyncAgentProfileFilesTask;

    /**
     * Null until getSleeper creates the default or setSleeper supplies one; only the checksum
     * retry loop uses it.
     */
    Sleeper sleeper;

    @Autowired
    public void setCmsManager(CMSManager cmsManager) {
        this.cmsManager = cmsManager;
    }

    @Autowired
    public void setConnectionManager(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    @Autowired
    public void setContentSyncManager(ContentSyncManager contentSyncManager) {
        this.contentSyncManager = contentSyncManager;
    }

    @Autowired
    public void setContentSyncAgentProfileFileTask(ContentSyncTask contentSyncAgentProfileFilesTask) {
        this.contentSyncAgentProfileFilesTask = contentSyncAgentProfileFilesTask;
    }

    @Override
    public void syncAgentProfileFiles(String qagentId, boolean forceSync) throws QException {
        // A central agent has nothing to pull, so it returns before any listing, deletion or
        // event.
        if (PropertiesUtil.isCentralAgent()) {
            return;
        }

        // Outside the download window a non-forced call only schedules the task for the window
        // start and returns; forceSync bypasses the window check entirely.
        if (!forceSync && !contentSyncManager.isTimeWithinAllowedDownloadInterval()) {
            Date startTime = contentSyncManager.getStartDateForDownloadWindow();
            contentSyncAgentProfileFilesTask.schedule(startTime);
            return;
        }

        log.info("Checking if there are new or changed agent profile content that needs to be downloaded.");
        // Listed before deletion because deleteFilesNoLongerNeeded removes each deleted path from
        // this same set, so the download step later compares against what actually remains on
        // disk.
        Set<String> filePathsOnAgent = getProfileFilesOnAgent();
        List<AgentContentResourceDTO> profileContentFromCentral = getProfileContentFromCentral(qagentId);
        // If central returned null after the retries were given up, nothing is deleted, since
        // findProfileFilesToDelete returns an empty set for a null list.
        deleteFilesNoLongerNeeded(filePathsOnAgent, profileContentFromCentral);
        // The shared sync state entry under key 0 is checked for agent profile downloads left from
        // an earlier run; any found are logged and the state reset before new downloads are
        // queued.
        if (CMSUtil.getContentSyncStateMap().get(0) != null) {
            ContentSyncState profileSyncState = CMSUtil.getContentSyncStateMap().get(0);
            if (profileSyncState.hasDownloadsForContentType(ContentType.AGENT_PROFILE)) {
                log.warn("Starting to execute synchronization of agent profile files,"
                        + " but detected previous entries in the internal sync state. Cleanup will commence.");
                profileSyncState.logFileContentsForContentType(ContentType.AGENT_PROFILE);
                profileSyncState.resetState();
            }
        }
        // Passes no branch id; the returned count decides below which event goes to central.
        int noOfNewOrChangedFiles = contentSyncManager.downloadChangedOrNewFiles(filePathsOnAgent,
                profileContentFromCentral, ContentType.AGENT_PROFILE, null);

        // A positive count sends the sync-start event and zero sends the up-to-date event; the
        // final complete or failed event comes later through allContentIsDownloaded.
        if (noOfNewOrChangedFiles > 0) {
            log.info("Will download a total of " + noOfNewOrChangedFiles + " agent profile files.");
            sendMediaSynchronizingEventToCentral(qagentId);
        } else {
            log.info("Agent profile content up to date.");
            sendMediaUpToDateEventToCentral(qagentId);
        }
    }

    /**
     * Requests the profile content checksums from central. If central answers with error E12020, the method waits
     * with the sleeper and tries again; it gives up when the sleeper reports so.
     *
     * @throws QException
     */
    protected List<AgentContentResourceDTO> getProfileContentFromCentral(String qagentId) throws QException {
        Command cmd = new QPCommand("GET_AGENT_PROFILE_CHECKSUMS", CommandType.MEDIA);
        cmd.setParameter("qAgentId", qagentId);

        /* the list to be returned */
        List<AgentContentResourceDTO> centralAgentProfileContent = null;

        // Loops until a non-null list arrives. Only error E12020 is retried and any other
        // QException propagates. When the sleeper's sleep returns true the loop breaks and the
        // method returns null, which the path mapping and deletion steps both tolerate.
        do {
            try {
                centralAgentProfileContent = contentSyncManager.requestChecksumsFromCentral(cmd);
            } catch (QException e) {
                if (e.getErrorCode() != QExceptionCode.E12020.getCode()) {
                    throw e;
                }
                if (getSleeper().sleep()) {
                    break;
                }
            }
        } while (centralAgentProfileContent == null);

        // Changes the list in place: it sets each agent path and drops the entries that have no
        // known mapping.
        addAgentFilePathsToContentResources(centralAgentProfileContent);

        return centralAgentProfileContent;
    }

    /**
     * Folder structure on agent is different to what central is using for profile content. Therefore the file path on
     * agent must be looked up and added here. Any content with unknown directory structure must be discarded.
     *
     * @param agentContentResources
     * @throws QException
     */
    private void addAgentFilePathsToContentResources(List<AgentContentResourceDTO> agentContentResources)
            throws QException {

        List<AgentContentResourceDTO> agentContentResourceToBeRemoved = new ArrayList<AgentContentResourceDTO>();

        // A null list from an abandoned retry passes through unchanged.
        if (agentContentResources != null) {
            for (AgentContentResourceDTO agentContentResource : agentContentResources) {
                String agentFilePath = transformToAgentPath(agentContentResource.getCentralFilePath());
                agentContentResource.setAgentFilePath(agentFilePath);
                // Collected rather than removed here, because removing from a standard java.util
                // list inside a for-each loop fails with ConcurrentModificationException.
                if (agentFilePath == null) {
                    agentContentResourceToBeRemoved.add(agentContentResource);
                }
            }

            for (AgentContentResourceDTO agentContentResource : agentContentResourceToBeRemoved) {
                // List.remove(Object) removes the first element equal to this one.
                agentContentResources.remove(agentContentResource);
            }
        }
    }

    /**
     * Get the list of agent profile files that are present on the agent, from both the webapp and the app
     * directories.
     *
     * @return list of agent profile files currently on agent.
     */
    private Set<String> getProfileFilesOnAgent() {
        // Only the webapp and app trees are listed; the webapp/agent and webapp/agent/conf targets
        // of transformToAgentPath fall inside webapp.
        Set<String> filesInWebApp = cmsManager.getFilesInDirectory("webapp");
        Set<String> filesInApp = cmsManager.getFilesInDirectory("app");

        Set<String> allFiles = new HashSet<>();
        // The set merges duplicates, so a path returned by both listings appears once.
        allFiles.addAll(filesInWebApp);
        allFiles.addAll(filesInApp);

        if (log.isDebugEnabled()) {
            log.debug("Profile files on agent: {}", Arrays.toString(allFiles.toArray()));
        }

        return allFiles;
    }

    @Override
    public Result handleIsMediaSynchronizedCommand(Command command) throws QException {
        // The checksums parameter holds a JSON array of central resources, which is converted to
        // DTOs and then to agent resource DTOs before path mapping.
        Serializable checksums = command.getParameter("checksums");

        List<ContentResourceDTO> contentResourcesFromCentral = JsonUtil.convertArrayResult(checksums,
                ContentResourceDTO[].class, ContentResourceDTO.class);

        List<AgentContentResourceDTO> contentResourcesFromCentralConvertedToAgentContentResources = ContentPathUtil
                .convertToAgentContentResourceDTOs(contentResourcesFromCentral);

        Set<String> profileFilesOnAgent = getProfileFilesOnAgent();
        Map<String, String> checksumsOnAgent = cmsManager.getChecksumForFiles(profileFilesOnAgent);

        log.info("Checking if agent profile media is synchronized.");

        // the set that will be serialized and sent back to central
        HashSet<String> nonSynchronizedFiles = new HashSet<String>();

        for (AgentContentResourceDTO contentResourceFromCentralConvertedToAgentContentResource : contentResourcesFromCentralConvertedToAgentContentResources) {
            String agentFilePath = transformToAgentPath(contentResourceFromCentralConvertedToAgentContentResource
                    .getCentralFilePath());
            contentResourceFromCentralConvertedToAgentContentResource.setAgentFilePath(agentFilePath);
            // A file that is absent on the agent gives a null checksum here, and isFileUpToDate
            // judges that against central's entry.
            String checksumOnAgent = checksumsOnAgent.get(agentFilePath);

            if (!contentSyncManager.isFileUpToDate(contentResourceFromCentralConvertedToAgentContentResource,
                    checksumOnAgent)) {
                nonSynchronizedFiles.add(contentResourceFromCentralConvertedToAgentContentResource.getAgentFilePath());
                log.warn("Found non-synchronized file: {}",
                        contentResourceFromCentralConvertedToAgentContentResource.getAgentFilePath());
            }
        }

        if (nonSynchronizedFiles.size() > 0) {
            log.warn("Found {} non-synchronized files.", nonSynchronizedFiles.size());
        } else {
            log.info("All agent profile files are up to date.");
        }

        // Declared as HashSet rather than Set because SerializationUtils.serialize takes a
        // Serializable; central receives the Java-serialized set of out-of-date agent paths.
        return new QPResult(SerializationUtils.serialize(nonSynchronizedFiles), ResultType.SERIALIZED_JAVA);
    }

    /**
     * Transforms the central file path to the path the agent uses, by replacing the first
     * agentProfiles/&lt;profile&gt;/agent, app, webapp or conf part.
     *
     * @param filePathOnCentral
     * @return the path on agent, or null if no known directory structure matches
     * @throws QException
     */
    protected String transformToAgentPath(String filePathOnCentral) throws QException {
        String filePathOnAgent = null;

        // The patterns are tried in the order agent, app, webapp, conf, and the first match wins.
        // replaceFirst swaps only the matched span and keeps any prefix and the rest of the path,
        // so agentProfiles/default/agent/img/logo.png becomes webapp/agent/img/logo.png.
        Matcher matcherForAgent = patternForAgent.matcher(filePathOnCentral);
        if (matcherForAgent.find()) {
            filePathOnAgent = matcherForAgent.replaceFirst("webapp/agent");
            logFilePathOnCentralAndFilePathOnAgent(filePathOnCentral, filePathOnAgent);
            return filePathOnAgent;
        }

        Matcher matcherForApp = patternForApp.matcher(filePathOnCentral);
        if (matcherForApp.find()) {
            // Example: /base/agentProfiles/p1/app/main.js becomes /base/app/main.js, keeping the
            // leading /base.
            filePathOnAgent = matcherForApp.replaceFirst("app");
            logFilePathOnCentralAndFilePathOnAgent(filePathOnCentral, filePathOnAgent);
            return filePathOnAgent;
        }

        Matcher matcherForWebapp = patternForWebapp.matcher(filePathOnCentral);
        if (matcherForWebapp.find()) {
            filePathOnAgent = matcherForWebapp.replaceFirst("webapp");
            logFilePathOnCentralAndFilePathOnAgent(filePathOnCentral, filePathOnAgent);
            return filePathOnAgent;
        }

        Matcher matcherForConf = patternForConf.matcher(filePathOnCentral);
        if (matcherForConf.find()) {
            // Example: agentProfiles/p1/conf/settings.xml becomes webapp/agent/conf/settings.xml,
            // nesting conf under the agent directory.
            filePathOnAgent = matcherForConf.replaceFirst("webapp/agent/conf");
            logFilePathOnCentralAndFilePathOnAgent(filePathOnCentral, filePathOnAgent);
            return filePathOnAgent;
        }

        if (log.isDebugEnabled()) {
            log.debug("Cannot find a suitable agent path for central file : {}", filePathOnCentral);
        }

        // Null tells addAgentFilePathsToContentResources to drop the resource.
        return null;
    }

    private void logFilePathOnCentralAndFilePathOnAgent(String filePathOnCentral, String filePathOnAgent) {
        if (log.isDebugEnabled()) {
            log.debug("File path on central: {}, File path on agent: {}", filePathOnCentral, filePathOnAgent);
        }
    }

    /**
     * Loop through all existing profile files on the agent and delete those which no longer exists on central.
     *
     * @param centralAgentContentResources
     * @throws QException
     */
    protected void deleteFilesNoLongerNeeded(Set<String> profileFilePathsOnAgent,
            List<AgentContentResourceDTO> centralAgentContentResources) throws QException {
        // we can ignore any deletion if the list of agent profile files is null
        if (profileFilePathsOnAgent == null) {
            // A null agent set skips both the deletion and removeEmptyDirectories.
            return;
        }
        log.debug("Starting to delete no longer used profile files.");

        Set<String> profileFilesOnAgentToDelete = findProfileFilesToDelete(centralAgentContentResources,
                profileFilePathsOnAgent);

        for (String profileFileToDelete : profileFilesOnAgentToDelete) {
            logRemoveFileOnAgent(profileFileToDelete);
            // Each deleted path is also removed from the caller's set, which syncAgentProfileFiles
            // then passes to the download step.
            cmsManager.removeFile(profileFileToDelete);
            profileFilePathsOnAgent.remove(profileFileToDelete);
        }

        // Runs after every call with a non-null set, even when nothing was deleted.
        cmsManager.removeEmptyDirectories();

        log.debug("Finished deleting no longer used profile files.");
    }

    private Set<String> findProfileFilesToDelete(List<AgentContentResourceDTO> centralAgentContentResources,
            Set<String> filePathsOnAgent) {

        Set<String> clonedProfileFilePathsOnAgentToDelete = new HashSet<String>();

        // A null central list from abandoned retries, or an empty agent set, means there is
        // nothing to delete, so an empty set is returned rather than every agent file.
        if (centralAgentContentResources == null || filePathsOnAgent.size() <= 0) {
            return clonedProfileFilePathsOnAgentToDelete;
        }
        // Works on a copy so the caller's set is not changed here. For example, agent files
        // {webapp/a.png, app/b.js} minus central agent paths {app/b.js} leave {webapp/a.png} to
        // delete.
        clonedProfileFilePathsOnAgentToDelete.addAll(filePathsOnAgent);

        // remove all existing files from the deletion set.
        for (AgentContentResourceDTO centralAgentContentResource : centralAgentContentResources) {
            if (clonedProfileFilePathsOnAgentToDelete.remove(centralAgentContentResource.getAgentFilePath())) {
                logExistingFileOnAgent(centralAgentContentResource.getAgentFilePath());
            }
        }
        return clonedProfileFilePathsOnAgentToDelete;
    }

    private void logExistingFileOnAgent(String profileFilePathOnAgent) {
        if (log.isTraceEnabled()) {
            log.trace("Keeping profile file already on agent {}.", profileFilePathOnAgent);
        }
    }

    private void logRemoveFileOnAgent(String profileFilePathOnAgent) {
        if (log.isTraceEnabled()) {
            log.trace("Removing profile file from agent {}.", profileFilePathOnAgent);
        }
    }

    /**
     * Sends event to central that the agent is currently synchronizing media
     *
     * @throws QException
     */
    private void sendMediaSynchronizingEventToCentral(String qagentId) throws QException {
        String eventName = "EVT_AGENT_MEDIA_SYNC_START";
        Event event = new QPEvent(eventName, EventType.CMS);
        event.setParameter("qAgentId", qagentId);
        connectionManager.sendEvent(event);
    }

    /**
     * Sends event to central that the agent is up to date with media synchronization
     *
     * @throws QException
     */
    private void sendMediaUpToDateEventToCentral(String qagentId) throws QException {
        String eventName = "EVT_AGENT_MEDIA_UP_TO_DATE";
        Event event = new QPEvent(eventName, EventType.CMS);
        event.setParameter("qAgentId", qagentId);
        connectionManager.sendEvent(event);
    }

    /**
     * Sending message to central with information that agent has completed synchronization of content
     *
     * @param failure
     *            true if any file failed
     */
    @Override
    public void allContentIsDownloaded(boolean failure) {
        // The flag picks the failed or the complete event; both are sent through the same helper.
        if (failure) {
            sendMediaSyncCompleteEventToCentral("EVT_AGENT_MEDIA_SYNC_FAILED");
        } else {
            sendMediaSyncCompleteEventToCentral("EVT_AGENT_MEDIA_SYNC_COMPLETE");
        }
    }

    private void sendMediaSyncCompleteEventToCentral(String eventName) {
        try {
            Event event = new QPEvent(eventName, EventType.CMS);
            // Reads the agent id from properties instead of taking it as a parameter. A failed
            // send is only logged, so callers never see the QException.
            String qagentId = PropertiesUtil.getAgentId();
            event.setParameter("qAgentId", qagentId);
            connectionManager.sendEvent(event);
        } catch (QException e) {
            log.error("Failed to send sync message to central for event " + eventName + ", " + e.getMessage(),
                    QException.getQPStackTrace(e));
        }
    }

    /**
     * Sleeper used between checksum retrieval retries, created lazily with a value of 30000.
     *
     * @return the sleeper
     */
    public Sleeper getSleeper() {
        // A sleeper supplied earlier through setSleeper is kept; otherwise the one built on first
        // use is reused by every later retry loop.
        if (sleeper == null) {

            sleeper = new Sleeper(30000L);
        }
        return sleeper;
    }

    /**
     * Replaces the sleeper used between checksum retrieval retries.
     *
     * @param sleeper
     */
    public void setSleeper(Sleeper sleeper) {
        this.sleeper = sleeper;
    }
}
