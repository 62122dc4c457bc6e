package com.raltarel.qp.jiql.core.cms;

import com.raltarel.qp.exception.QException;

import java.util.Map;
import java.util.Set;

/**
 * File access and content inventory for the media folder. Paths are relative to that folder.
 * Inventory entries are keyed by forward-slash paths without a leading slash, such as "sub/a.png".
 * A path whose canonical form falls outside the folder is reported as missing or rejected.
 * Synchronization state is kept per branch, with 0 used when no branch is given.
 */
public interface CMSManager {

    /**
     * Tests if a readable file exists under the base path
     * 
     * @param path
     * @return true if the file exists and can be read.
     * @throws QException
     */
    boolean doesFileExist(String path) throws QException;

    /**
     * Removes a file and its content inventory entry
     *
     * @param filePath
     *            Path to the file
     */
    void removeFile(String filePath) throws QException;

    /**
     * Reads a file from the media folder
     * 
     * @param mediaurl
     *            Path to the file
     * @return Array of bytes
     * @throws QException
     */
    byte[] getMedia(String mediaurl) throws QException;

    /**
     * Lists all files in the passed in directory, recursively.
     * 
     * @param pathRelativeToMediaFolder
     *            Path to folder
     * @return filenames, relative to mediafolder of files found
     */
    Set<String> getFilesInDirectory(String pathRelativeToMediaFolder);

    /**
     * Traverses the media folder recursively and deletes empty directories.
     */
    void removeEmptyDirectories();

    /**
     * Deletes everything in the media folder except the webapp and app directories
     */
    void removeCfmDirectories();

    /**
     * Retrieves checksums for all files in the filePaths set, from the content inventory
     * 
     * @param filePaths
     * @return Map with filename->checksum mapping
     */
    Map<String, String> getChecksumForFiles(Set<String> filePaths);

    /**
     * Adds a new entry to the content inventory, or updates an existing one
     * 
     * @param filePath
     * @param checksum
     * @throws QException
     */
    void addOrUpdateContentResource(String filePath, String checksum) throws QException;

    /**
     * Synchronizes the checksums on disk and in db
     * 
     * @throws QException
     */
    void syncChecksums() throws QException;

    /**
     * Registers a content item to be synchronized for a branch and content type.
     *
     * @param branchId branchId to use.
     * @param contentType type of content to synchronize.
     * @param contentId id of content to synchronize.
     */
    void startContentSynchronization(Integer branchId, ContentType contentType, String contentId);

}
