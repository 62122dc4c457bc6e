/*
 * Declares the local contract for managing the content (media) directory and the log directory, as
 * carried out by FileServiceBean. The listing methods return the names of files of one media kind
 * in a sub-directory of the content directory, with URL-encoded variants built on top of the plain
 * lists. The save methods write bytes, a temporary file or a log stream to disk and return the
 * name or path actually used. The deleteFile and saveOrReplaceFile methods accept URL-encoded
 * names. The allowed-type getters return the comma-separated suffix lists that the listing methods
 * filter by.
 */
package com.raltarel.elk.cms.api;

import com.raltarel.qp.exception.QException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.ejb.Local;

/**
 * Callers in the same application get this interface injected as an EJB. A sub-directory argument
 * is joined directly after the content directory, which always ends with a separator, and then
 * directly before a filename. So it should be empty or end with a separator: for example "/media/"
 * + "img/" + "a.png" gives "/media/img/a.png", while "img" would give "/media/imga.png".
 */
@Local
public interface FileService {

    /**
     * Returns a list of the image filenames in the given sub-directory.
     *
     * @param subDirectory, the sub-directory to search
     * @return a list of strings
     * @throws QException thrown if it something goes wrong
     */
    public List<String> getImageFilenames(String subDirectory) throws QException;

    /**
     * Returns a list of the image filenames in the base media directory,
     * encoded for use in URLs.
     *
     * @return a list of strings
     * @throws QException thrown if it something goes wrong
     */
    public List<String> getImageFilenamesForUseInUrls() throws QException;

    /**
     * Returns a list of the image filenames in the given sub-directory, encoded for use in URLs.
     *
     * @param subDirectory, sub-directory to search
     * @return a list of strings
     * @throws QException thrown if it something goes wrong
     */
    public List<String> getImageFilenamesForUseInUrls(String subDirectory) throws QException;

    /**
     * Returns a list of the monochrome bitmap image filenames in the given sub-directory,
     * encoded for use in URLs.
     *
     * @param subDirectory, sub-directory to search
     * @return a list of strings
     * @throws QException thrown if it something goes wrong
     */
    public List<String> getMonochromeBitmapImageFileNamesForUseInUrls(String subDirectory) throws QException;

    /**
     * Saves the given file with its contents.
     *
     * @param filename, filename of the file to save
     * @param subDirectory, sub-directory in which to save the file
     * @return the name of the saved file
     * @param content, contents
     * @throws QException if it something goes wrong
     * @throws IOException if a disk error occurs.
     */
    public String saveFile(String filename, String subDirectory, byte[] content) throws IOException, QException;

    /**
     * Saves the given log file with its contents.
     * If the file exists, overwrites it.
     *
     * @param fileNameTokens, path of the log file relative to the log directory
     * @param inputStream, content of the file
     * @param extractZipped, true if content must be extracted prior to saving.
     * @return the path to the saved file
     * @throws QException if it something goes wrong
     */
    public String saveLogFile(String[] fileNameTokens, InputStream inputStream, boolean extractZipped)
            throws QException;

    /**
     * Saves the given file with its contents.
     *
     * @param fromFile File to copy
     * @param filename Name to save the file under
     * @param subDir Sub-directory in the media dir
     * @return the saved file name if file saved successfully else empty string
     * @throws QException if it something goes wrong
     */
    public String saveTempFile(File fromFile, String filename, String subDir) throws QException;

    /**
     * Deletes the file with the given file and path.
     *
     * @param filename, filename of the file to delete
     * @param subDirectory, sub-directory of the file to delete
     * @return true if the file was deleted, otherwise false
     * @throws QException if it something goes wrong
     */
    public boolean deleteFile(String filename, String subDirectory) throws QException;

    /**
     * Returns a comma separated list of allowed image types.
     *
     * @return comma separated list of allowed image types
     */
    public String getAllowedImageTypes();

    /**
     * Returns a comma separated list of allowed image types for a device type.
     *
     * @param deviceType, device type
     *
     * @return comma separated list of allowed image types
     * @throws QException if it something goes wrong
     */
    public String getAllowedImageTypes(Integer deviceType) throws QException;

    /**
     * Returns a comma separated list of allowed font types.
     *
     * @return comma separated list of allowed font types
     */
    public String getAllowedFontTypes();

    /**
     * Returns the base content directory.
     *
     * @return String, the content directory
     */
    public String getContentDirectory();

    /**
     * Returns a comma separated list of allowed video types.
     * @return comma separated list of allowed video types
     */
    public String getAllowedVideoTypes();

    /**
     * Returns a comma separated list of allowed audio types.
     *
     * @return comma separated list of allowed audio types
     */
    public String getAllowedAudioTypes();

    /**
     * Returns a list of the video filenames in the given sub-directory.
     * @param subDirectory, the sub-directory to search
     * @return a list of strings
     * @throws QException thrown if it something goes wrong
     */
    public List<String> getVideoFilenames(String subDirectory) throws QException;

    /**
     * Returns a list of the video filenames in the given sub-directory, encoded for use in URLs.
     *
     * @param subDirectory, sub-directory to search
     * @return a list of strings
     * @throws QException thrown if it something goes wrong
     */
    public List<String> getVideoFilenamesForUseInUrls(String subDirectory) throws QException;
    /**
     * Returns a list of the video filenames in the base media directory, encoded for use in URLs.
     *
     * @return a list of strings
     * @throws QException if it something goes wrong
     */
    public List<String> getVideoFilenamesForUseInUrls() throws QException;

    /**
     * Returns a list of the audio filenames in the given sub-directory
     * @param subDirectory,  then sub-directory to search
     * @return a list of strings
     * @throws QException thrown if it something goes wrong
     */
    public List<String> getAudioFilenames(String subDirectory) throws QException;

    /**
     * Returns a list of the audio filenames in the given sub-directory, encoded for use in URLs.
     *
     * @param subDirectory, sub-directory to search
     * @return a list of strings
     * @throws QException if it something goes wrong
     */
    public List<String> getAudioFilenamesForUseInUrls(String subDirectory) throws QException;

    /**
     * Saves the given file with its contents.
     * If the file exists, it is replaced.
     *
     * @param filename, filename of file to save
     * @param subDirectory, sub-directory in which to save the file
     * @return string, the given file name
     * @param content, contents
     * @throws QException if it something goes wrong
     * @throws IOException if disk error occurs.
     */
    public String saveOrReplaceFile(String filename, String subDirectory, byte[] content)throws IOException, QException;

    /**
     * Creates the sub-directory if it does not exist.
     *
     * @param contentDirectory, content directory
     * @param subDirectory, sub-directory
     * @return boolean, true if directory was created, false if not
     */
    public boolean createIfNotExists(String contentDirectory, String subDirectory);

    /**
     * Moves a directory to a certain path/directory
     * @param fromDir Directory to be moved
     * @param toPath Directory in media dir
     * @throws QException if it something goes wrong
     * @throws IOException if disk error occurs.
     */
    void moveDirectory(File fromDir, String toPath) throws IOException, QException;
}
