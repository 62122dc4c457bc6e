/*
 * Manages the media folder on disk together with a content inventory of file-to-checksum records
 * kept through ContentResourceDao. Disk paths are resolved either against a media directory fixed
 * at class load from the AGENT_HOME system property or against CMSUtil.getBasePath. Inventory keys
 * are paths relative to that folder. syncChecksums reconciles disk and inventory by dropping
 * records whose file is gone and hashing files that have no record. Inventory writes in
 * addOrUpdateContentResource and registrations in startContentSynchronization hold
 * CMSUtil.mediaSynchSemaphore, the same lock CMSNotificationHandlerBean takes when it later
 * consumes those registrations.
 */
package com.raltarel.qp.jiql.core.cms;

import com.raltarel.qp.core.util.FileUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.domain.cms.ContentResourceDao;
import com.raltarel.qp.jiql.core.domain.cms.ContentResourceJpa;
import com.raltarel.qp.jiql.core.util.PropertiesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class CMSManagerBean implements CMSManager {

    static {
        // The media folder is fixed once at class load from AGENT_HOME, so later changes to that
        // property are not seen by removeFile, getFilesInDirectory, removeEmptyDirectories or
        // removeCfmDirectories; syncChecksums builds its own path from the property on each call
        // instead.
        mediaDirectory = new File(System.getProperty("AGENT_HOME"), CMSUtil.MEDIA_FOLDER);
    }
    /**
     * Log
     */
    private static final Logger log = LoggerFactory.getLogger(CMSManagerBean.class);

    private static File mediaDirectory;

    private ContentResourceDao contentResourceDao;

    /**
     * Resolves against CMSUtil.getBasePath rather than mediaDirectory, so for the agent id
     * "central" the lookup happens under QP_HOME. A path that canonicalises outside the base, such
     * as "../x", returns false before any existence check.
     */
    @Override
    public boolean doesFileExist(String path) throws QException {
        String basePath = CMSUtil.getBasePath();
        File file = new File(basePath + File.separator + path);
        if (!isWithinDirectory(new File(basePath), file)) {
            return false;
        }
        if (!file.exists()) {
            return false;
        }
        if (!file.canRead()) {
            return false;
        }
        return true;
    }

    /**
     * The disk file is deleted only when it lies inside mediaDirectory and is a regular file, and
     * a failed delete is only logged. The inventory record is looked up by the FileUtil.clean form
     * of filePath and removed whether or not a disk file was found, so a record can be dropped
     * even when its file is already gone.
     */
    @Override
    public void removeFile(String filePath) throws QException {
        // Delete file first
        File file = new File(mediaDirectory + File.separator + filePath);
        if (isWithinDirectory(mediaDirectory, file) && file.exists() && file.isFile()) {
            if (log.isDebugEnabled()) {
                log.debug("Deleting file: {}.", file.getAbsolutePath());
            }
            boolean isDeleted = FileUtils.deleteQuietly(file);
            if (log.isDebugEnabled()) {
                if (isDeleted) {
                    log.debug("Succeeded to delete file: {} .", file.getAbsolutePath());
                } else {
                    log.debug("Failed to delete file: {}.", file.getAbsolutePath());
                }
            }
        }
        // Delete corresponding checksum last
        ContentResourceJpa contentJpa = contentResourceDao.getByFileName(FileUtil.clean(filePath));
        if (contentJpa != null) {
            contentResourceDao.delete(contentJpa);
        }
    }

    /**
     * Reads the whole file into memory. CMSUtil.getFile in read mode already raises QException
     * when the path leaves the base folder, is missing or is unreadable; I/O errors after those
     * checks become E1064 carrying the path and the message.
     */
    @Override
    public byte[] getMedia(String mediaurl) throws QException {
        File f = CMSUtil.getFile(mediaurl, CMSUtil.READ_ACCESS);
        try (FileInputStream fileInputStream = new FileInputStream(f);) {
            return IOUtils.toByteArray(fileInputStream);
        } catch (IOException e) {
            throw new QException(QExceptionCode.E1064, new String[] { f.toString(), e.getMessage() });
        }
    }

    /**
     * Lists all files in the passed in directory, recursively.
     * 
     * @param pathRelativeToMediaFolder
     *            Path to passed in folder, relative to media folder.
     * @return filenames, relative to mediafolder of files found
     */
    @Override
    public Set<String> getFilesInDirectory(String pathRelativeToMediaFolder) {
        // Resolved under the static mediaDirectory; a path that is not an existing directory
        // yields an empty set.
        File directory = new File(mediaDirectory, pathRelativeToMediaFolder);
        return getFilesInDirectory(directory);
    }

    /**
     * Lists all files recursively in the passed in directory
     * 
     * @param directory
     *            Path to directory
     * @return files
     */
    private Set<String> getFilesInDirectory(File directory) {
        // Names are built relative to mediaDirectory, not to the directory passed in, so they have
        // the same form as inventory keys and can be passed straight to getChecksumForFiles.
        Set<String> fileSystem = new HashSet<String>();

        if (directory != null && directory.isDirectory()) {
            for (File file : directory.listFiles()) {
                // Anything that is not a regular file recurses; the recursive call returns an
                // empty set for entries that are not directories.
                if (file.isFile()) {
                    String formattedFileName = toContentResourceFormatting(file, mediaDirectory);
                    fileSystem.add(formattedFileName);
                } else {
                    fileSystem.addAll(getFilesInDirectory(file));
                }
            }
        }
        return fileSystem;
    }

    @Override
    public void removeEmptyDirectories() {
        deleteEmptyDirectoriesRecursively(mediaDirectory);
    }

    /**
     * Post-order: children are handled first, so a chain of empty folders collapses in one pass.
     * Example: media/a/b with nothing inside b deletes b, then finds a empty and deletes a. The
     * starting folder itself is never deleted, since only its children are passed to delete.
     */
    private void deleteEmptyDirectoriesRecursively(File path) {
        for (File file : path.listFiles()) {
            if (file.isDirectory()) {
                deleteEmptyDirectoriesRecursively(file);
                if (file.listFiles().length == 0) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Every top-level plain file is passed to deleteFile. A top-level directory is kept when its
     * absolute path ends with "webapp" or "app"; this is a suffix match, so a name such as "myapp"
     * is kept too. Contents of kept directories are not touched.
     */
    @Override
    public void removeCfmDirectories() {
        for (File file : mediaDirectory.listFiles()) {
            if (file.isFile()) {
                deleteFile(file);
            } else {
                if (!file.getAbsolutePath().endsWith("webapp") && !file.getAbsolutePath().endsWith("app")) {
                    deleteFile(file);
                }
            }
        }
    }

    /**
     * Children are deleted before the directory itself, and each failure is logged rather than
     * thrown, so one undeletable entry does not stop its siblings from being removed.
     */
    private void deleteFile(File currentFile) {
        if (currentFile.isDirectory()) {
            for (File file : currentFile.listFiles()) {
                deleteFile(file);
            }
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Deleting directory : " + currentFile.getAbsolutePath());
                }
                FileUtils.deleteDirectory(currentFile);
            } catch (IOException e) {
                log.error("Error deleting directory: " + e.getMessage(), e);
            }
        } else {
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Deleting file : " + currentFile.getAbsolutePath());
                }
                FileUtils.forceDelete(currentFile);
            } catch (Exception e) {
                log.error("Error deleting file: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Paths are looked up exactly as given, with no cleaning. Paths without an inventory record
     * are left out of the map rather than mapped to null, so an empty input or no matches gives an
     * empty map.
     */
    @Override
    public Map<String, String> getChecksumForFiles(Set<String> filePaths) {
        Map<String, String> checksums = new HashMap<String, String>();
        for (String filePath : filePaths) {
            ContentResourceJpa contentJpa = contentResourceDao.getByFileName(filePath);
            if (contentJpa != null) {
                checksums.put(filePath, contentJpa.getChecksum());
            }
        }
        return checksums;
    }

    /**
     * Lookup and the following create or update run under CMSUtil.mediaSynchSemaphore, so two
     * callers holding that lock cannot both find no record and both create one for the same path.
     * The last-modified time is set to now in both branches.
     */
    @Override
    public void addOrUpdateContentResource(String filePath, String checksum) throws QException {
        synchronized (CMSUtil.mediaSynchSemaphore) {
            ContentResourceJpa contentJpa = contentResourceDao.getByFileName(filePath);
            if (contentJpa != null) {
                contentJpa.setChecksum(checksum);
                contentJpa.setLastModified(Calendar.getInstance());
                contentResourceDao.update(contentJpa);
            } else {
                contentJpa = new ContentResourceJpa();
                contentJpa.setFile(filePath);
                contentJpa.setChecksum(checksum);
                contentJpa.setLastModified(Calendar.getInstance());
                contentResourceDao.create(contentJpa);
            }
        }

    }

    /**
     * Does nothing for the agent id "central". The first pass deletes every record whose file is
     * no longer a regular file under AGENT_HOME/media and collects the keys of the rest. The
     * second pass walks the folder and creates records only for files whose key is not in that
     * set, so files that already have a record keep their stored checksum even if their content
     * changed.
     */
    @Override
    public void syncChecksums() throws QException {
        if (PropertiesUtil.getAgentId().equals("central")) {
            return;
        }
        File baseDir = new File(System.getProperty("AGENT_HOME"), CMSUtil.MEDIA_FOLDER);

        Set<String> fileNames = new HashSet<String>();

        // Find all contentrecords that point to a missing file and delete records.
        Iterator<ContentResourceJpa> all = contentResourceDao.getAll().iterator();
        while (all.hasNext()) {
            ContentResourceJpa cr = all.next();
            if (!contentResourceFileExists(cr.getFile(), baseDir.getAbsolutePath())) {
                if (log.isDebugEnabled()) {
                    log.debug("File for ContentResource [" + baseDir.getAbsolutePath() + File.separator + cr.getFile()
                    + "] does not exist on file system, deleting ContentResource entry");
                }
                contentResourceDao.delete(cr);
            } else {
                fileNames.add(cr.getFile());
            }

        }
        // mkdir creates only the last folder level. listFiles is checked for null because it
        // returns null when the path is not a readable directory.
        File root = new File(System.getProperty("AGENT_HOME"), CMSUtil.MEDIA_FOLDER);
        if (!root.exists()) {
            root.mkdir();
        }

        if (root.listFiles() != null) {
            for (File file : root.listFiles()) {
                processDirectory(file, fileNames, root);
            }
        }
    }

    /**
     * Recurses through subfolders, passing the same root down so every key is computed relative to
     * the media folder. A plain file arrives here only from the root listing in syncChecksums,
     * since the recursion below passes only directories; it is warned about but still recorded.
     */
    private void processDirectory(File currentFolder, Set<String> fileNames, File root) throws QException {

        if (currentFolder == null) {
            log.warn("Detected empty file marked as directory while rescanning media folder checksums, not processing this entry.");
            return;
        } else if (!currentFolder.isDirectory()) {
            log.warn("Detected media resource file object in media root folder: {}. This is not recommended! Place your media files in sub folders",
                    currentFolder.getName());
            createChecksumEntry(fileNames, root, currentFolder);
        } else {

            for (File file : currentFolder.listFiles()) {
                if (!file.isDirectory()) {
                    createChecksumEntry(fileNames, root, file);
                } else {
                    processDirectory(file, fileNames, root);
                }
            }
        }
    }

    /**
     * Computes the MD5 hash only for files whose key is missing from fileNames. Any failure in
     * hashing or in create is logged and rethrown as E3403, which propagates out of syncChecksums
     * and stops the rest of the walk.
     */
    private void createChecksumEntry(Set<String> fileNames, File root, File file) throws QException {
        String formattedFileName = toContentResourceFormatting(file, root);
        if (!fileNames.contains(formattedFileName)) {
            try {
                String md5HashOfFile = FileUtil.getMD5HashOfFile(file);
                ContentResourceJpa jpa = new ContentResourceJpa();
                jpa.setChecksum(md5HashOfFile);
                jpa.setFile(formattedFileName);
                jpa.setLastModified(Calendar.getInstance());
                contentResourceDao.create(jpa);
            } catch (Exception e) {
                log.error("Failed to create checksum entry for file " + formattedFileName + ". Message : " +  e.getMessage(),
                        QException.getQPStackTrace(e));
                throw new QException(QExceptionCode.E3403, new String[]{formattedFileName, e.getMessage()});            }
        }
        
    }

    /**
     * Cuts the length of the root's absolute path off the front of the file path, then passes the
     * rest through the two FileUtil calls to get the stored key. Example: root /opt/agent/media
     * and file /opt/agent/media/b1/logo.png leave "/b1/logo.png" before those calls. This relies
     * on file.getPath() starting with the root's absolute path.
     */
    private String toContentResourceFormatting(File file, File root) {
        String path = file.getPath();
        path = path.substring(root.getAbsolutePath().length());
        path = FileUtil.toForwardSlash(path);
        path = FileUtil.trimLeadingSlash(path);
        return path;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     * The separator is appended to the base so a sibling such as /opt/agent/media2/x does not pass
     * as inside /opt/agent/media; the base itself does not count as inside. An IOException counts
     * as outside.
     */
    private static boolean isWithinDirectory(File base, File file) {
        try {
            String baseCanonical = base.getCanonicalPath();
            String fileCanonical = file.getCanonicalPath();
            String prefix = baseCanonical.endsWith(File.separator) ? baseCanonical : baseCanonical + File.separator;
            return fileCanonical.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * isFile is false for missing paths and for directories, so a record pointing at a folder is
     * treated as missing and deleted.
     */
    private boolean contentResourceFileExists(String file, String basePath) {
        String fileName = basePath + File.separator + file;
        File f = new File(fileName);
        return f.isFile() && f.exists();
    }

    /**
     * A null branch id is stored as 0, which CMSNotificationHandlerBean logs as the agent profile
     * round. Lookup, creation and put run under the shared semaphore so registration cannot
     * interleave with contentRetrieved consuming the same state.
     */
    @Override
    public void startContentSynchronization(Integer branchId, ContentType contentType, String contentId) {
        synchronized (CMSUtil.mediaSynchSemaphore) {
            if (branchId == null) {
                branchId = 0;
            }
            ContentSyncState branchContentSyncState = CMSUtil.getContentSyncStateMap().get(branchId);
            if (branchContentSyncState == null) {
                branchContentSyncState = new ContentSyncState(branchId);
                CMSUtil.getContentSyncStateMap().put(branchId, branchContentSyncState);
            }
            branchContentSyncState.addContentSynchronization(contentType, contentId);
        }
    }

    @Autowired
    public void setContentResourceDao(ContentResourceDao contentResourceDao) {
        this.contentResourceDao = contentResourceDao;

    }}
