/*
 * Keeps a database of MD5 checksums for files under the install's media folder and answers
 * checksum queries for static content, agent profiles, unit templates and plugins. A throttled
 * scan walks the media tree, rehashes only files whose last-modified time differs from the stored
 * record, and bumps the media configuration timestamp when anything changed. Scans, checksum
 * removal and profile extraction all serialize on one lock object. The scanRequired flag lets
 * other callers request a scan and wait until one has run. Query methods collect relative file
 * paths on disk, then look them up through ContentResourceDao and return JSON lists of
 * ContentResourceDTO.
 */
package com.raltarel.qp.core.media;

import com.raltarel.elk.cms.api.FileService;
import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.core.agent.ConfigurationGroup;
import com.raltarel.qp.core.agent.ConfigurationTimestampManager;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.domain.agent.AgentManager;
import com.raltarel.qp.core.domain.agent.QueueAgentDao;
import com.raltarel.qp.core.domain.agent.QueueAgentJpa;
import com.raltarel.qp.core.domain.agent.QueueAgentProfileJpa;
import com.raltarel.qp.core.domain.cms.ContentResourceDTO;
import com.raltarel.qp.core.domain.cms.ContentResourceDao;
import com.raltarel.qp.core.domain.cms.ContentResourceJpa;
import com.raltarel.qp.core.util.FileUtil;
import com.raltarel.qp.core.websocket.server.WebSocketServer;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QRuntimeException;
import com.raltarel.qp.sysadm.init.AgentProfileInstaller;
import com.raltarel.qp.sysadm.init.AgentProfileInstallerBean;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.security.PermitAll;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.EJBException;
import javax.ejb.Local;
import javax.ejb.Singleton;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bean-managed concurrency means the container does not serialize calls, so the methods that
 * change disk or database state synchronize on contentResourceWriteLock themselves.
 */
@Local(MediaManager.class)
@Singleton
@PermitAll
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class MediaManagerBean implements MediaManager
{

    private static final Logger log = LoggerFactory.getLogger(MediaManagerBean.class);
    private static final String QP_HOME_ENV = "QP_HOME";
    public static final String DEFAULT_MEDIA_FOLDER = "/media";
    /**
     * In seconds; getScanIntervalMillis multiplies it by 1000 and uses it when no valid
     * mediaScanInterval property is set.
     */
    private final long DEFAULT_SCAN_INTERVAL = 20;
    /**
     * Epoch millis at the end of the last completed scan; starting at 0 makes the first scan
     * always run, since now minus 0 exceeds any interval.
     */
    private long lastScan = 0;
    /**
     * Zero means the interval has not been computed yet; getScanIntervalMillis fills it on first
     * use.
     */
    private long scanIntervalMillis = 0;
    /**
     * Cleared by stop and by a database EJBException so the rest of a running walk skips saving;
     * each completed scan sets it back to true.
     */
    private boolean online = true;

    /**
     * Set under the lock by setScanRequired and cleared in the scan's finally block;
     * isScanRequired reads it without the lock.
     */
    boolean scanRequired = true;

    /**
     * Install root taken from the QP_HOME system property in init; all media paths are built from
     * it.
     */
    private String rootInstallFolder;

    /**
     * Used both to build the scan root and as the root that FileUtil.getPathFromRoot measures
     * relative paths from, so stored keys depend on it.
     */
    private String mediaFolder = DEFAULT_MEDIA_FOLDER;
    
    @EJB 
    private WebSocketServer webSocketServer;
    
    @EJB 
    private ContentResourceDao contentResourceDao;

    @EJB
    private QueueAgentDao queueAgentDao;

    @EJB
    private AgentManager queueEngineManager;

    @EJB
    private AgentProfileInstaller agentProfileInstaller;
    
    @EJB
    private FileService fileService;
    
    @EJB
    private ConfigurationTimestampManager configurationTimestampManager;

    /**
     * Guards the scan, checksum removal, profile directory creation and writes to scanRequired, so
     * none of them interleave.
     */
    private final Object contentResourceWriteLock = new Object();

    public MediaManagerBean()
    {
    }

    @PostConstruct
    public void init() 
    {
        mediaFolder = DEFAULT_MEDIA_FOLDER;

        // Read from JVM system properties, not the process environment, which is why the error
        // message asks for a -D flag.
        rootInstallFolder = System.getProperty(QP_HOME_ENV);
        // A missing or blank value aborts bean startup, since every path in this class is built
        // from it.
        if ((rootInstallFolder == null) || rootInstallFolder.trim().length() == 0) {
            throw new QRuntimeException( "Cannot start Media Scanner, QP_HOME environment variable must be passed to the JVM using the -DQP_HOME=.... flag");
        }
    }

    @PreDestroy
    public void stop()
    {
        log.info( "Stopping MediaManager. Media synchronization will continue at next startup");
        // Any walk still running sees online false and stops writing checksum records for the
        // remaining files.
        this.online = false;
    }

    /**
     * Turns an absolute file into the key form stored in the database, relative to the media
     * folder with no leading slash, so it matches the keys in contentMap; any saved record is
     * added to updatedContent for the caller to count.
     */
    private void updateChecksumIfMissing(File f, String mediaFolder, Map<String, ContentResourceJpa> contentMap, Set<ContentResourceJpa> updatedContent)
    {
        if(log.isTraceEnabled())
        {
            log.trace( "Updating checksum for file: " + f.getPath() );
        }
        String relativePathToFile = FileUtil.getPathFromRoot( f, mediaFolder );

        //remove the leading slash if exists
        relativePathToFile = FileUtil.trimLeadingSlash(relativePathToFile);


        ContentResourceJpa resource = contentMap.get(relativePathToFile);
        ContentResourceJpa updatedResource = this.saveContentResource( f, relativePathToFile, resource );

        if (updatedResource != null) {
            updatedContent.add( updatedResource );
        }

    }

    /**
     * Returns the newly saved entity, or null when the file is unchanged, the bean is offline, or
     * hashing or saving failed; only the first case avoids reading the whole file.
     */
    protected ContentResourceJpa saveContentResource( File f, String relativePathToFile, ContentResourceJpa resource )
    {
        ContentResourceJpa returnJpa = null;
        try{
            if(online) {
                //if content resource exists, check if last modified differs from the stored last modified value
                long lastModifed = f.lastModified();
                // Example: stored last-modified 1000 and file 1000 means no work; file 2000 or no
                // stored record means the file is hashed and saved again.
                if(resource == null || resource.getLastModified().getTimeInMillis() != lastModifed)
                {
                    String checksum = FileUtil.getMD5HashOfFile( f );

                    // A new entity is always built, even when a record was loaded, and handed to
                    // the DAO's save.
                    ContentResourceJpa contentJpa = new ContentResourceJpa();
                    contentJpa.setFile( relativePathToFile );
                    contentJpa.setChecksum( checksum );
                    
                    Calendar lastModified = Calendar.getInstance();
                    lastModified.setTimeInMillis( f.lastModified() );
                    contentJpa.setLastModified(lastModified);


                    contentResourceDao.saveContentResource( contentJpa );
                    online = true;
                    returnJpa = contentJpa;
                    if(log.isDebugEnabled())
                    {
                        log.debug( "Updated content resource entry for file ["+ relativePathToFile +"], hash ["+ checksum +"]" );
                    }
                } 
            }
        }
        catch (EJBException e)
        {
            // A container or database failure marks the bean offline, so every later file in this
            // walk is skipped instead of failing the same way.
            online = false;
            log.debug( "Could not checksum for file: " + f.getPath(), QException.getQPStackTrace( e ));
        }
        catch (Exception e)
        {
            // Other failures, such as an unreadable file, affect only this file; the walk
            // continues with the next one.
            log.error( "Error when updating checksum for file: " + f.getPath(), QException.getQPStackTrace( e ));
        }
        return returnJpa;

    }

    /**
     * removeChecksums Deletes the given directory and removes the checksums stored for the resources in it.
     */
    @Override
    public void removeChecksums(File directory) throws QException, IOException
    {
        // Holding the lock keeps a scan from re-adding records for files that are being deleted.
        synchronized (contentResourceWriteLock) {
            doRemoveChecksums(directory);
        }
    }

    /**
     * Callers must hold contentResourceWriteLock; both removeChecksums and createProfileDirectory
     * do.
     */
    private void doRemoveChecksums(File directory) throws IOException, QException
    {
        String relativePathToFiles = FileUtil.getPathFromRoot(directory, this.mediaFolder);

        //strip off starting slash in path
        String pathWithoutStartingSlash = relativePathToFiles.substring(1, relativePathToFiles.length());

        // Files are deleted before the records; if the deletion throws IOException, the database
        // rows under this directory are left as they are.
        FileUtils.deleteDirectory(directory);
        contentResourceDao.deleteByDirectory(pathWithoutStartingSlash);
        if(log.isDebugEnabled())
        {
            log.debug( "Deleted content resources for files in [" + relativePathToFiles + "]" );
        }
    }



    @Override
    public Result getContentResourceChecksums(List<String> filePaths) throws QException {

        ArrayList<ContentResourceDTO> retList = new ArrayList<>();

        if(filePaths == null || filePaths.size() == 0)
            return new QPResult( JsonUtil.convert(retList));

        // The set removes duplicate requests and, after found paths are removed from it, holds
        // exactly the paths with no stored record.
        Set<String> set = new HashSet<>();

        for(String filePath : filePaths){
            set.add(filePath);
        }
        List<ContentResourceJpa> contentResourceJpas = contentResourceDao.getByFileNames(set);

        for (ContentResourceJpa jpa : contentResourceJpas)
        {
            ContentResourceDTO dto = new ContentResourceDTO();
            dto.setFilePath(jpa.getFile());
            dto.setChecksum(jpa.getChecksum());
            retList.add(dto);
            set.remove(jpa.getFile());

        }

        for(String path : set)
        {
            ContentResourceDTO dto = new ContentResourceDTO();
            dto.setFilePath(path);
            retList.add(dto);
        }

        return new QPResult( JsonUtil.convert(retList));
    }


    @Override
    public Result getStaticContentResourceChecksums() throws QException {

        ArrayList<ContentResourceDTO> retList = new ArrayList<>();

        Set<String> set = new HashSet<>();

        File rootCmsDir = new File(rootInstallFolder+File.separator+DEFAULT_MEDIA_FOLDER);

        for(File dir : rootCmsDir.listFiles())
        {
            if(dir.isDirectory() && notInBlackList(dir.getName()))
            {
                addFilesToSet(dir, set);
            }
        }

        List<ContentResourceJpa> contentResourceJpas = contentResourceDao.getByFileNames(set);

        for (ContentResourceJpa jpa : contentResourceJpas)
        {
            ContentResourceDTO dto = new ContentResourceDTO();
            dto.setFilePath(jpa.getFile());
            dto.setChecksum(jpa.getChecksum());
            retList.add(dto);
        }
        return new QPResult( JsonUtil.convert(retList));
    }


    @Override
    public Result getAgentProfileResourceChecksums(Command command) throws QException {
        String agentId = (String)command.getParameter("qAgentId");
        File rootAgentProfileDir = getRootFolderForAgentProfile(agentId);

        ArrayList<ContentResourceDTO> retList = new ArrayList<>();

        // Null when the agent has no prepared or current profile, giving an empty result.
        if(rootAgentProfileDir != null)
        {
            Set<String> set = new HashSet<>();
            addFilesToSet(rootAgentProfileDir, set);

            List<ContentResourceJpa> contentResourceJpas = contentResourceDao.getByFileNames(set);

            for (ContentResourceJpa jpa : contentResourceJpas)
            {
                ContentResourceDTO dto = new ContentResourceDTO();
                dto.setFilePath(jpa.getFile());
					dto.setChecksum(jpa.getChecksum());
					retList.add(dto);
					set.remove(jpa.getFile());
	
				}
				if (set.size() > 0) {
					for (String filePath : set) {
						ContentResourceDTO dto = new ContentResourceDTO();
						dto.setFilePath(filePath);
						dto.setChecksum("null");
						retList.add(dto);
					}
				}
            }
        
        return new QPResult( JsonUtil.convert(retList));
    }


    /**
     * Builds QP_HOME/media/agentProfiles/<folder>; a missing folder is only logged and still
     * returned, and addFilesToSet then finds nothing in it.
     */
    private File getRootFolderForAgentProfile(String agentId) throws QException
    {
        String agentProfileFolderName = getAgentProfileFolderName(agentId);

        if(agentProfileFolderName != null)
        {
            StringBuffer sb = new StringBuffer();
            sb.append(rootInstallFolder);
            sb.append(File.separator+ "media");
            sb.append(File.separator+ "agentProfiles");
            sb.append(File.separator+agentProfileFolderName);

            File rootAgentProfileDir = new File(sb.toString());
            if(!rootAgentProfileDir.exists())
            {
                log.error("The media folder for agent profile {} for agent id {} does not exist",rootAgentProfileDir.getAbsolutePath(), agentId );
            }
            return rootAgentProfileDir;
        }
        return null;
    }

    /**
     * Get the folder name of the current prepared agent profile for the given agent, or its current profile if no
     * prepared profile exists.
     * 
     * @param agentId id of the agent
     * @return the profile folder name, or null if the agent has no prepared or current profile
     */
    private String getAgentProfileFolderName(String agentId) throws QException
    {
        // A prepared profile takes precedence over the current one, so files are reported for the
        // profile the agent is moving to.
        QueueAgentJpa agent = (QueueAgentJpa)queueAgentDao.findById(agentId);
        QueueAgentProfileJpa preparedAgentProfile = agent.getPreparedProfile();
        if(preparedAgentProfile == null)
        {
            QueueAgentProfileJpa currentAgentProfile = agent.getCurrentProfile();
            if(currentAgentProfile == null)
            {
                log.debug("The agent {} with id {}, does not have any prepared or current agent profile ", agent.getName(),agent.getId());
                return null;
            }
            else
            {
                return  currentAgentProfile.getFolderName();
            }
        }
        else
        {
            return preparedAgentProfile.getFolderName();
        }
    }

    /**
     * Recursive walk adding each regular file's path relative to the media folder, minus its first
     * character, which matches the stored key form; a missing path or a plain file makes listFiles
     * return null, so nothing is added.
     */
    private void addFilesToSet(File dir, Set<String> set)
    {
        if(dir.listFiles() != null)
        {
            for (File f : dir.listFiles())
            {
                if (f.isDirectory())
                {
                    addFilesToSet(f, set);
                }
                else
                {
                    set.add(FileUtil.getPathFromRoot(f, this.mediaFolder).substring(1));
                }
            }
        }
    }

    /**
     * Case-insensitive prefix match on the bare directory name, for example an entry "tmp"
     * excludes "TMP_old".
     */
    private boolean notInBlackList(String fileName)
    {
        for(String blacklistEntry : MediaDistributorSingleton.blacklistAutoDistribution)
        {
            if(fileName.toLowerCase().startsWith(blacklistEntry.toLowerCase()))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public File createProfileDirectory(InputStream inputStream, String folderName) throws QException,IOException
    {
        String mediaDir = fileService.getContentDirectory();
        File profileDirectory = new File (mediaDir + AgentProfileInstallerBean.AGENT_PROFILE_DIR + folderName);
        synchronized (this.contentResourceWriteLock) {

            if (profileDirectory.exists()) {
                doRemoveChecksums(profileDirectory);
            }
            profileDirectory.mkdirs();
            this.agentProfileInstaller.extractAndReturnFilePaths(inputStream, profileDirectory);
        }
        return profileDirectory;        
    }
    
    @Override
    public void scanMediaRepoForResourcesWithoutChecksum() {

        synchronized (this.contentResourceWriteLock) {
            try {
                long now = System.currentTimeMillis();
                // Example: with a 20000 ms interval and lastScan at 100000, a call at 115000 is
                // skipped and a call at 120001 scans.
                if (now - lastScan > this.getScanIntervalMillis()) {
                    if (log.isDebugEnabled()) {
                        log.debug("Starting a media resource scan");
                    }
                    File rootDir = new File(rootInstallFolder + "/" + mediaFolder);
                    scanDirWithVisitor(rootDir);

                    // Taken after the walk, so the interval counts from when the scan finished,
                    // not from when it started.
                    lastScan = System.currentTimeMillis();
                    this.online = true;
                } else if (log.isDebugEnabled()) {
                    log.debug("Omitting media resource scan. Previous scan was executed within the last 20 seconds");
                }
            } finally {
                this.scanRequired = false;
            }
        }
    }
        
    @Override
    public void setScanRequired() {
        // Taking the lock makes this wait for a running scan, so the flag is raised only after
        // that scan has cleared it.
        synchronized (this.contentResourceWriteLock) {
            this.scanRequired = true;
        }
    }
    
    @Override
    public boolean isScanRequired() {
        return this.scanRequired;
    }
    
    @Override
    public void waitForScanRequiredToComplete() {
        while(isScanRequired()) {
            synchronized (this.contentResourceWriteLock) {
                // wait until the running scan releases the lock
            }
        }
    }

    /**
     * Case-sensitive suffix match on the absolute path, unlike the name-prefix match in
     * notInBlackList; a match makes the visitor skip the whole subtree.
     */
    private boolean inBlackList(File currentDirectory)
    {
        for(String entry : MediaDistributorSingleton.blacklistChecksumCalculation)
        {
            if(currentDirectory.getAbsolutePath().endsWith(entry))
            {
                return true;
            }
        }
        return  false;
    }

    /**
     * Loads every stored record once into a map so each visited file costs a lookup rather than a
     * query, walks the tree following symbolic links with no depth limit, then updates the media
     * configuration timestamp once if any record was saved.
     */
    private void scanDirWithVisitor(File directory)
    {

        // If loading fails the map is empty, so every file is treated as new and is hashed and
        // saved again.
        Map<String, ContentResourceJpa> allContentMap = getAllContentResourcesFromDB();
        Set<ContentResourceJpa> updatedContent = new HashSet<>();
        QPFileVisitor fv = new QPFileVisitor(allContentMap, updatedContent);
        try
        {
            if(directory.exists())
            {
                Set<FileVisitOption> fileVisitOptions = new HashSet<FileVisitOption>();
                fileVisitOptions.add(FileVisitOption.FOLLOW_LINKS);
                Files.walkFileTree(Paths.get(directory.getAbsolutePath()), fileVisitOptions, Integer.MAX_VALUE, fv);

                if (!updatedContent.isEmpty()) 
                {
                    if (log.isDebugEnabled()) {
						log.debug("Updated content entries for {} files.",updatedContent.size());
                    }
                    try {
						// Called once per scan, not once per file, and only when at least one
						// record changed.
						this.configurationTimestampManager.agentConfigurationUpdated("0",
								ConfigurationGroup.MEDIA);
                    } 
                    catch (QException e) {
						log.error("Failed to update the configuration time stamp for media");
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Walk errors end this scan early; the caller still records it as completed and resets
            // lastScan.
            log.error("Something went wrong when walking the file tree while updating checksums: " + e.getMessage(), QException.getQPStackTrace( e ));
        }

    }

    /**
     * Keys are the stored file paths; if two records share a path the later one in the list wins,
     * and a failed query yields an empty map instead of an exception.
     */
    private Map<String, ContentResourceJpa> getAllContentResourcesFromDB() {
        Map<String, ContentResourceJpa> contentResourceMap = new HashMap<>();

        try {
            List<ContentResourceJpa> contentList = contentResourceDao.getAll();
            if (contentList != null && !contentList.isEmpty()) {
                for (ContentResourceJpa resource : contentList) {
                    contentResourceMap.put(resource.getFile(), resource);
                }
            }
        } catch (QException e) {

            if (log.isDebugEnabled()) {
				log.debug("Unable to fetch all content resource during media scan.", e);
            } else {
				log.warn("Unable to fetch all content resource during media scan. Error=" + e.getMessage());
            }
        }
        return contentResourceMap;
    }

    /**
     * Inner, not static, so it calls the enclosing bean's updateChecksumIfMissing and inBlackList
     * and reads its mediaFolder.
     */
    class QPFileVisitor extends SimpleFileVisitor<Path>
    {
        private Map<String, ContentResourceJpa> allContentMap;
        private Set<ContentResourceJpa> updatedContent;

        public QPFileVisitor(Map<String, ContentResourceJpa> allContentMap, Set<ContentResourceJpa> updatedContent)
        {
            this.allContentMap = allContentMap;
            this.updatedContent = updatedContent;
        }
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
        {
            // Always continues, because updateChecksumIfMissing handles failures per file itself.
            updateChecksumIfMissing(file.toFile(), mediaFolder, this.allContentMap, this.updatedContent);
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
        {
            if(inBlackList(dir.toFile()))
            {
                return FileVisitResult.SKIP_SUBTREE;
            }
            // A directory removed after being queued but before it is visited is skipped instead
            // of failing the walk.
            if (dir.toFile() != null && dir.toFile().exists()) {
					return FileVisitResult.CONTINUE;
            } 
                //in case the directory is deleted while scan is progression, return SKIP_SUBTREE
            return FileVisitResult.SKIP_SUBTREE;
        }
    }



    @Override
    public void handleEventAgentMediaSyncStart(Event event)
    {
        if (log.isDebugEnabled()) {
            log.debug("Starting to synchronize agent profile files for agent with id {}", (String)event.getParameter("qAgentId"));
        }
    }

    @Override
    public void handleEventAgentMediaSyncComplete(Event event)
    {
        if (log.isDebugEnabled())
            log.debug("Synchronizion of agent profile files for agent with id {} done", (String)event.getParameter("qAgentId") );
    }

    @Override
    public Result getUnitTemplateResourceChecksums(Command command) throws QException
    {
        // Entries are media-relative folder paths that may carry a "#" suffix.
        List<String> unitTemplateDirectories =  (ArrayList<String>) command.getParameter("filePaths");
        ArrayList<ContentResourceDTO> retList = new ArrayList<>();
        if(unitTemplateDirectories != null)
        {
            Set<String> set = new HashSet<>();
            for(String unitTemplateFolder :unitTemplateDirectories)
            {

                //the path may have a "#" suffix attached;
                //   just use the folder part before the "#"
                if(unitTemplateFolder.contains("#"))
                {
                    // Example: "templates/queue#2" becomes "templates/queue".
                    String[] split = unitTemplateFolder.split("#");
                    unitTemplateFolder= split[0];
                }

                // Null means the path escapes the media folder, so that entry adds no files.
                File templateFolder = getUnitTemplateFolder(unitTemplateFolder);
                if(templateFolder != null)
                {
                    addFilesToSet(templateFolder, set);
                }
            }

            // Only files that have a stored record appear in the result; unknown files are
            // omitted.
            List<ContentResourceJpa> contentResourceJpas = contentResourceDao.getByFileNames(set);


            for (ContentResourceJpa jpa : contentResourceJpas)
            {
                ContentResourceDTO dto = new ContentResourceDTO();
                dto.setFilePath(jpa.getFile());
                dto.setChecksum(jpa.getChecksum());
                retList.add(dto);
            }
        }
        return new QPResult( JsonUtil.convert(retList));
    }




    /**
     * Rejects paths that leave QP_HOME/media after normalization; a folder that is inside but
     * missing is logged and still returned.
     */
    private File getUnitTemplateFolder(String relativeTemplateFolder) throws QException
    {
        StringBuffer sb = new StringBuffer();
        sb.append(rootInstallFolder);
        sb.append(File.separator+ "media");
        sb.append(File.separator+relativeTemplateFolder);
        File templateFolderDir = new File(sb.toString());
        if(!isInsideMediaFolder(templateFolderDir))
        {
            log.error("The Unit Template folder for relative path {} is outside the media folder", relativeTemplateFolder);
            return null;
        }
        if(!templateFolderDir.exists())
        {
            log.error("The Unit Template folder for relative path {} does not exist", relativeTemplateFolder);
        }
        return templateFolderDir;

    }

    /**
     * Normalizing removes ".." lexically, so QP_HOME/media/../conf becomes QP_HOME/conf and fails;
     * Path.startsWith compares whole name elements, so a sibling named media2 does not match.
     */
    private boolean isInsideMediaFolder(File file)
    {
        try
        {
            Path base = Paths.get(rootInstallFolder, "media").toAbsolutePath().normalize();
            Path target = file.toPath().toAbsolutePath().normalize();
            return target.startsWith(base);
        }
        catch (InvalidPathException e)
        {
            return false;
        }
    }


    @Override
    public Result getPluginResourceChecksums(Command command) throws QException
    {
        ArrayList<ContentResourceDTO> retList = new ArrayList<>();

        File pluginsFolder = getPluginFolder("plugins");


         Set<String> set = new HashSet<>();
         addFilesToSet(pluginsFolder, set);

         List<ContentResourceJpa> contentResourceJpas = contentResourceDao.getByFileNames(set);

         for (ContentResourceJpa jpa : contentResourceJpas)
         {
             ContentResourceDTO dto = new ContentResourceDTO();
             dto.setFilePath(jpa.getFile());
             dto.setChecksum(jpa.getChecksum());
             retList.add(dto);
         }
        return new QPResult( JsonUtil.convert(retList));
    }

    /**
     * Builds QP_HOME/media/<relative>; a missing folder is only logged, and addFilesToSet then
     * adds nothing for it.
     */
    private File getPluginFolder(String relativePluginFolder) throws QException
    {
        StringBuffer sb = new StringBuffer();
        sb.append(rootInstallFolder);
        sb.append(File.separator+ "media");
        sb.append(File.separator+relativePluginFolder);
        File pluginFolderDir = new File(sb.toString());
        if(!pluginFolderDir.exists())
        {
            log.error("The Plugin folder for relative path {} does not exist", relativePluginFolder);
        }
        return pluginFolderDir;

    }

    /**
     * Computed once on first call and cached. Example: -DmediaScanInterval=60 gives 60000 ms; 0, a
     * negative value, 86400 or more, or a non-numeric value keeps 20000.
     */
    public long getScanIntervalMillis() {
		if (this.scanIntervalMillis == 0) {
			this.scanIntervalMillis = (DEFAULT_SCAN_INTERVAL * 1000);

			try {
				// The default argument makes a missing property parse as the 20-second default.
				int seconds = Integer.parseInt(System.getProperty("mediaScanInterval", Long.toString(DEFAULT_SCAN_INTERVAL)));
				if (seconds < (24*60*60) && seconds > 0) {
					this.scanIntervalMillis = (seconds * 1000L);
				}
			} catch (Throwable t) {
				if (log.isDebugEnabled()) {
					log.debug(
							"Could not set media scan interval ( -DmediaScanInterval=<seconds> ) : {}. Using defaults",
							t.getMessage());
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("Setting media scan interval to {} seconds.", this.scanIntervalMillis / 1000);
			}
		}
		return scanIntervalMillis;
	}

    public void setContentResourceDao( ContentResourceDao contentResourceDao )
    {
        this.contentResourceDao = contentResourceDao;
    }

    public void setWebSocketServer(WebSocketServer webSocketServer)
    {
        this.webSocketServer = webSocketServer;
    }
}
