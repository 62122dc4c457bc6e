/*
 * Carries out file handling for the content (media) directory and the log directory on top of
 * FileManager, with every directory and type list read as a system parameter through
 * CentralSystemManager. The listing methods resolve the content directory plus a sub-directory,
 * filter file names by configured suffixes, and optionally URL-encode them. The save methods strip
 * paths from incoming names and avoid clashes with a millisecond prefix, or delete and rewrite the
 * file. Delete and replace decode URL-encoded names and refuse paths that resolve outside the
 * content directory. Log files go under QP_HOME/logs, whose path is cached on first use.
 */
package com.raltarel.elk.cms.api;

import com.raltarel.elk.cms.singleton.FileManager;
import com.raltarel.qp.api.device.DefaultDeviceType;
import com.raltarel.qp.cms.api.FilenameUrlCoder;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.util.ImageUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipInputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The bean is stateless, so the container may hand any pooled instance to a caller. The only value
 * kept between calls is the cached log directory, which is the same for every instance.
 */
@Stateless
public class FileServiceBean implements FileService {

    Logger logger = LoggerFactory.getLogger(FileServiceBean.class);

    /**
     * Returned as-is by getAllowedImageTypes(Integer) for the TP311X device type, in place of the
     * configured image-type list.
     */
    public static final String ALLOWED_FILE_TYPES_TICKET = "bmp";

    /**
     * Performs the actual listing and writing on disk, and is injected through the annotated
     * setter below.
     */
    private FileManager fileManager;
    /**
     * Used only to test whether a file's bytes form a monochrome bitmap.
     */
    private ImageUtil imageUtil = new ImageUtil();
    /**
     * Source of every system parameter this bean reads: content path, type lists and the ticket
     * image type.
     */
    @EJB
    private CentralSystemManager centralSystemManager;

    /**
     * Absolute directory path for log files.
     * Resolved lazily to the logs directory under QP_HOME.
     */
    private String logFileDirectory = null;

    /**
     * {@inheritDoc }
     *
     * @throws QException if it something goes wrong
     */
    @Override
    public List<String> getImageFilenames(String subDirectory) throws QException {
        // Makes sure the directory exists before it is listed; whether anything was created is
        // ignored.
        this.createIfNotExists(getContentDirectory(), subDirectory);
        // Plain concatenation works because getContentDirectory always ends with a separator, so
        // an empty subDirectory lists the base content directory.
        File contentDirectory = new File(this.getContentDirectory() + subDirectory);
        // The suffixes come from a system parameter and are split on commas and spaces by
        // getContentTypes.
        List<String> typesList = this.getContentTypes("com.raltarel.qp.content.imagetypes");
        return fileManager.getFilenames(contentDirectory, typesList);
    }

    /**
     * {@inheritDoc }
     *
     * @throws QException if it something goes wrong
     */
    @Override
    public List<String> getVideoFilenames(String subDirectory) throws QException {
        // Same flow as getImageFilenames, except that names are filtered by the video suffix
        // parameter.
        this.createIfNotExists(getContentDirectory(), subDirectory);
        File contentDirectory = new File(this.getContentDirectory() + subDirectory);
        List<String> typesList = this.getContentTypes("com.raltarel.qp.content.videotypes");
        return fileManager.getFilenames(contentDirectory, typesList);
    }

    /**
     * {@inheritDoc }
     *
     * @throws QException if it something goes wrong
     */
    @Override
    public List<String> getAudioFilenames(String subDirectory) throws QException {
        // Same flow as getImageFilenames, except that names are filtered by the audio suffix
        // parameter.
        this.createIfNotExists(getContentDirectory(), subDirectory);
        File contentDirectory = new File(this.getContentDirectory() + subDirectory);
        List<String> typesList = this.getContentTypes("com.raltarel.qp.content.audiotypes");
        return fileManager.getFilenames(contentDirectory, typesList);
    }

    /**
     * {@inheritDoc }
     *
     * @throws QException if it something goes wrong
     */
    @Override
    public List<String> getImageFilenamesForUseInUrls() throws QException {
        // An empty sub-directory selects the base content directory itself.
        List<String> filenames = this.getImageFilenames("");
        // Encoding happens after filtering, so suffix matching works on the raw names on disk.
        return new FilenameUrlCoder().encodeFilenames(filenames);
    }

    /**
     * {@inheritDoc }
     *
     * @throws QException if it something goes wrong
     */
    @Override
    public List<String> getImageFilenamesForUseInUrls(String subDirectory) throws QException {
        List<String> filenames = this.getImageFilenames(subDirectory);
        return new FilenameUrlCoder().encodeFilenames(filenames);
    }

    /**
     * {@inheritDoc }
     *
     * @throws QException if it something goes wrong
     */
    @Override
    public List<String> getMonochromeBitmapImageFileNamesForUseInUrls(String subDirectory) throws QException {
        // Collects only the names whose contents pass the monochrome check.
        List<String> fileList = new ArrayList<String>();
        // Unlike the other listing methods, this one does not create the directory first.
        File contentDirectory = new File(this.getContentDirectory() + subDirectory);

        // Declared final because the anonymous list initializer below captures it.
        final String imageTypesTicket = getImageTypesTicket();
        // The anonymous ArrayList subclass holds just the single ticket suffix, so only files of
        // that type are candidates for the byte check.
        List<String> fileNames = fileManager.getFilenames(contentDirectory, new ArrayList<String>() {
            {
                add(imageTypesTicket);

            }
        });

        for (String filteredFile : fileNames) {
            FileInputStream fis = null;
            File bitmap = null;
            byte[] data = null;
            try {
                // The listed name is appended after subDirectory, so a non-empty subDirectory
                // needs its trailing separator here as well.
                bitmap = new File(this.getContentDirectory() + subDirectory + filteredFile);
                //get bytes
                fis = new FileInputStream(bitmap);
                // The buffer is sized to the whole file, so the monochrome check sees the complete
                // contents.
                data = new byte[(int) bitmap.length()];
                fis.read(data);
                // Only names that pass are kept, stored as bare names without the directory part.
                if (imageUtil.isDataMonochromeBitmap(data)) {
                    fileList.add(bitmap.getName());
                }
            } catch (Exception e) {
                // Any failure on one file only skips that file, and it is logged only at debug
                // level, so the loop continues with the rest.
                if (logger.isDebugEnabled()) {
                    // The two values fill the two placeholders of the SLF4J message.
                    Object[] debugParams = new Object[]{(bitmap.getName() != null ? bitmap.getName() : filteredFile), e.getMessage()};
                    logger.debug("Failed to get monochrome bitmap with name {}. Error: {}.", debugParams);
                }
            } finally {
                // The stream is null when opening failed. A failure while closing is swallowed so
                // the next file is still processed.
                if (null != fis) {
                    try {
                        fis.close();
                    } catch (IOException goNextFile) {
                    }
                }
            }
        }
        // Only the names that passed the check are URL-encoded and returned.
        return new FilenameUrlCoder().encodeFilenames(fileList);
    }

    /**
     * Returns the image type used for ticket images.
     *
     * @return the configured ticket image type
     */
    private String getImageTypesTicket() {
        // Reads the ticket image suffix from a system parameter. This is separate from the fixed
        // ALLOWED_FILE_TYPES_TICKET constant that getAllowedImageTypes(Integer) returns.
        return this.centralSystemManager.getSystemParameterValueForDefaultAgentProfile("com.raltarel.qp.content.imagetypesticket");
    }


    /**
     * {@inheritDoc }
     * @throws QException if it something goes wrong
     */
    @Override
    public List<String> getAudioFilenamesForUseInUrls(String subDirectory) throws QException {
        // Lists raw audio names first, then encodes them for URLs.
        List<String> filenames = this.getAudioFilenames(subDirectory);
        return new FilenameUrlCoder().encodeFilenames(filenames);
    }

    /**
     * {@inheritDoc }
     *
     * @throws QException if it something goes wrong
     */
    @Override
    public List<String> getVideoFilenamesForUseInUrls() throws QException {
        // An empty sub-directory lists videos in the base content directory.
        List<String> filesNames = this.getVideoFilenames("");
        return new FilenameUrlCoder().encodeFilenames(filesNames);
    }

    /** {@inheritDoc }
     *
     * @throws QException if it something goes wrong
     */
    @Override
    public List<String> getVideoFilenamesForUseInUrls(String subDirectory) throws QException {
        // Lists raw video names first, then encodes them for URLs.
        List<String> filesNames = this.getVideoFilenames(subDirectory);
        return new FilenameUrlCoder().encodeFilenames(filesNames);
    }

    /**
     * {@inheritDoc }
     *
     * @throws QException if it something goes wrong
     * @throws IOException if a disk error occurs.
     */
    @Override
    public String saveFile(String filename, String subDirectory, byte[] content) throws IOException, QException {
        // Drops any directory part of the incoming name, for example "../x/a.png" becomes "a.png",
        // so the file always lands in the requested sub-directory.
        String strippedFilename = FilenameUtils.getName(filename); // remove path
        final String contentDirectory = this.getContentDirectory();
        String filePath = contentDirectory + subDirectory + strippedFilename;
        // The content directory and sub-directory are created before the write so FileManager has
        // a place to save.
        this.createIfNotExists(contentDirectory, subDirectory);
        // On a name clash, the current epoch milliseconds are prefixed with no separator, so
        // "a.png" becomes "<millis>a.png". The new name is not checked again.
        if (fileExists(filePath)) {
            strippedFilename = System.currentTimeMillis() + strippedFilename;
            filePath = contentDirectory + subDirectory + strippedFilename;
        }
        // The write uses the possibly renamed path.
        fileManager.saveFile(filePath, content);

        // Returns the bare name actually used, which may carry the timestamp prefix, so callers
        // must store this value rather than their own name.
        return strippedFilename;
    }

    /**
     * {@inheritDoc }
     *
     * @throws QException if it something goes wrong
     */
    @Override
    public String saveLogFile(String[] fileNameTokens, InputStream inputStream, boolean extractZipped) throws QException {
        // Each token becomes one path segment under the log directory. getLogFileDirectory can
        // throw the unchecked InvalidPathException here, before the IOException handling starts.
        Path filePath = Paths.get(getLogFileDirectory(), fileNameTokens);

        // The parent directory is created below, including any intermediate directories the tokens
        // name.
        Path directory = filePath.getParent();

        try {
            if (!Files.exists(directory)) {
                Files.createDirectories(directory);
            }
            // Opening a FileOutputStream truncates an existing file, which is what gives the
            // overwrite behaviour. Try-with-resources closes the output, while the caller's input
            // stream is left open.
            try (FileOutputStream fout = new java.io.FileOutputStream(filePath.toFile())) {
                if (extractZipped){
                    // The ZipInputStream is not closed here; closing it would also close the
                    // caller's stream.
                    ZipInputStream zipInputStream = new ZipInputStream(inputStream);
                    // Only the first zip entry is copied. An archive with no entries leaves an
                    // empty file, and its path is still returned.
                    if (zipInputStream.getNextEntry() != null) {
                        IOUtils.copy(zipInputStream, fout);
                    }
                }
                else{
                    // Uncompressed content is copied byte for byte until the input ends.
                    IOUtils.copy(inputStream, fout);
                }
                // Returns the full path of the written file.
                return filePath.toString();
            }
        } catch (IOException e) {
            // Any disk failure is wrapped in a QException with code E1062, carrying the target
            // path and the original message as parameters.
            throw new QException(e, "QPCore", QExceptionCode.E1062, new String[]{filePath.toString(), e.getMessage()});
        }
    }

    /**
     * {@inheritDoc }
     * 
     * @throws QException if it something goes wrong
     */
    @Override
    public String saveTempFile(File fromFile, String filename, String subDir) throws QException {
        // Strips any directory part from the name, as saveFile does.
        String strippedFilename = FilenameUtils.getName(filename); // remove path
        final String contentDirectory = this.getContentDirectory();
        // This path is used only for the clash check; the final location is rebuilt by FileManager
        // from the separate parts passed below.
        String filePath = contentDirectory + subDir + strippedFilename;
        this.createIfNotExists(contentDirectory, subDir);
        // On a clash, the name gets a millisecond prefix as in saveFile.
        if (fileExists(filePath)) {
            strippedFilename = System.currentTimeMillis() + strippedFilename;
        }
        // The content directory, sub-directory and name are passed separately, and FileManager
        // reports success as a boolean rather than throwing.
        boolean success = fileManager.saveTempFile(fromFile, strippedFilename, subDir, contentDirectory);

        // An empty string signals failure to the caller instead of an exception.
        return success ? strippedFilename : "";
    }

    /**
     * {@inheritDoc }
     *
     * @throws QException if it something goes wrong
     */
    @Override
    public boolean deleteFile(String filename, String subDirectory) throws QException {
        // Stays false on every path except a completed delete, so any refusal or error yields
        // false rather than an exception.
        boolean isDeleted = false;
        // Names arrive URL-encoded, as produced by the listing methods, and are decoded back to
        // the on-disk name.
        String decodedFilename = new FilenameUrlCoder().decodeFilename(filename);
        File file = new File(getContentDirectory() + subDirectory + decodedFilename);

        // The containment check resolves "." and ".." first, so a decoded name such as "../secret"
        // that points outside the content directory is refused before existence is checked.
        if (isInsideDirectory(file, getContentDirectory()) && file.exists() && file.canRead()) {
            try {
                // Files.delete throws on failure, unlike File.delete, so the catch below decides
                // the result.
                Files.delete(file.toPath());
                isDeleted = true;
            } catch (Exception e) {
                // The failure reason is only logged at debug level; the caller sees just false.
                logger.debug("Failed to delete file, reason: " + e.getMessage());
                isDeleted = false;
            }
        }
        // Returns true only when Files.delete completed without an exception.
        return isDeleted;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public String getAllowedImageTypes() {
        // Returns the configured image suffix list for the default agent profile.
        return this.centralSystemManager.getSystemParameterValueForDefaultAgentProfile("com.raltarel.qp.content.imagetypes");
    }

    /**
     * {@inheritDoc }
     *
     * @throws QException if it something goes wrong
     */
    @Override
    public String getAllowedImageTypes(Integer deviceType) throws QException {
        // The null check must come first, because comparing the Integer with an int code unboxes
        // it and would throw on null.
        if ( null != deviceType && deviceType == DefaultDeviceType.TP311X.code){
            // That device type accepts only the fixed "bmp" type, not the configured image list.
            return ALLOWED_FILE_TYPES_TICKET;
        }
        // Any other or null device type falls back to the configured image types.
        return getAllowedImageTypes();
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public String getAllowedVideoTypes() {
        // Returns the configured video suffix list for the default agent profile.
        return this.centralSystemManager.getSystemParameterValueForDefaultAgentProfile("com.raltarel.qp.content.videotypes");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAllowedAudioTypes() {
        // Returns the configured audio suffix list for the default agent profile.
        return this.centralSystemManager.getSystemParameterValueForDefaultAgentProfile("com.raltarel.qp.content.audiotypes");
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public String getAllowedFontTypes() {
        // Returns the configured font suffix list for the default agent profile.
        return this.centralSystemManager.getSystemParameterValueForDefaultAgentProfile("com.raltarel.qp.content.fonttypes");
    }

    /**
     * Resolves the log directory lazily and caches it on this instance. It uses the QP_HOME system
     * property, or the parent of the working directory when that property is missing, and always
     * appends "logs".
     */
    private String getLogFileDirectory(){
        if (logFileDirectory == null){
            String qp_home = System.getProperty("QP_HOME",
                    System.getProperty("user.dir") + File.separator + "..");
            Path logFilePath = Paths.get(qp_home, "logs");
            // A missing logs directory fails fast with an unchecked exception. Nothing is cached
            // in that case, so the next call tries again.
            if (! Files.isDirectory(logFilePath) ){
                throw new InvalidPathException(logFilePath.toString(),
                        "Log file directory does not exist. Verify that QP_HOME variable is set.");
            }
            // Caching happens only after the directory was found to exist.
            logFileDirectory = logFilePath.toString();
        }
        return logFileDirectory;

    }

    /**
     * {@inheritDoc }
     */
    @Override
    public String getContentDirectory() {
        // Read from the system parameter on every call, so a change to the parameter takes effect
        // without a restart.
        String contentPath = this.centralSystemManager.getSystemParameterValueForDefaultAgentProfile("com.raltarel.qp.content.path");
        // Add a trailing separator if needed
        if (!contentPath.endsWith(File.separator)) {
            // For example, "/media" becomes "/media/". This trailing separator is what lets
            // callers append a sub-directory or filename directly.
            contentPath = contentPath + File.separator;
        }
        // Always ends with the platform separator.
        return contentPath;
    }

    /**
     * {@inheritDoc }
     *
     * @throws QException if it something goes wrong
     */
    @Override
    public String saveOrReplaceFile(String filename, String subDirectory, byte[] content)
            throws IOException, QException {
        // Only the bare name is returned and used for deleting the old file. The target path
        // itself is built from the full decoded name below.
        String strippedFilename = FilenameUtils.getName(filename); // remove path
        String contentDirectory = this.getContentDirectory();
        // Creates the requested sub-directory before building the target path.
        this.createIfNotExists(contentDirectory, subDirectory);
        // The full name is decoded, so it may still contain nested directories under the
        // sub-directory.
        String decodedFilename = new FilenameUrlCoder().decodeFilename(filename);
        File file = new File(getContentDirectory() + subDirectory + decodedFilename);
        // Unlike saveFile, a path that resolves outside the content root is refused with an
        // IOException instead of being reduced to its bare name.
        if (!isInsideDirectory(file, contentDirectory)) {
            // The message carries the name as received.
            throw new IOException("File path is outside the content directory: " + filename);
        }
        //Delete the old file
        if (file.exists()) {
            // Removes the old file first, through deleteFile, whose result is ignored.
            this.deleteFile(strippedFilename, subDirectory);
        }
        // A decoded name with nested directories may need directories that createIfNotExists did
        // not make, so the parent is created here.
        File pathToFile = new File(file.getParent());
        if (!pathToFile.exists()) {
            // Creates every missing directory in the chain up to the parent.
            pathToFile.mkdirs();
        }
        // Writes using the absolute path of the checked target file.
        fileManager.saveFile(file.getAbsolutePath(), content);
        // Unlike saveFile, no timestamp prefix is ever added, so the bare name is returned
        // unchanged.
        return strippedFilename;
    }

    /**
     * @param contentType the system parameter name
     * @return the list of allowed file suffixes for the content type
     */
    protected List<String> getContentTypes(String contentType) {
        // A null parameter name yields an empty modifiable list without touching the system
        // parameters.
        if (contentType == null) {
            return new ArrayList<>();
        }
        // The value is read for the default agent profile, as all other parameters are.
        String contentSuffixes = this.centralSystemManager
                .getSystemParameterValueForDefaultAgentProfile(contentType);
        // The separator string is treated as a set of characters, so any comma or space splits and
        // empty parts are dropped: "png, jpg,gif" becomes [png, jpg, gif].
        String[] contentSuffixesArray = StringUtils.split(contentSuffixes,", ");
        // The returned list is fixed-size and backed by the array.
        return Arrays.asList(contentSuffixesArray);
    }

    /**
     * Protected, so it can be overridden to change how a name clash is detected.
     */
    protected boolean fileExists(String filename) {
        // The path is taken as given and is not checked against the content directory.
        File file = new File(filename);
        return file.exists();
    }

    /**
     * Compares canonical paths, which resolve "..", "." and symbolic links, so a path is judged by
     * where it really points.
     */
    private boolean isInsideDirectory(File file, String directory) {
        try {
            String dirPath = new File(directory).getCanonicalPath();
            if (!dirPath.endsWith(File.separator)) {
                // The trailing separator stops a sibling with a longer name from matching:
                // "/media2/x" must not pass as inside "/media".
                dirPath = dirPath + File.separator;
            }
            // A file whose resolved path starts with the directory path is treated as inside it.
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside, so callers refuse it.
            return false;
        }
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public boolean createIfNotExists(String contentDirectory, String subDirectory) {
        // Reports only the result of the last mkdirs attempted. When both directories already
        // exist, it returns false.
        boolean dirCreated = false;
        File contentDir = new File(contentDirectory);
        if (!contentDir.exists() || !contentDir.isDirectory()) {
            // mkdirs also creates any missing parent directories.
            dirCreated = contentDir.mkdirs();
        }

        // Joined by plain concatenation, which relies on contentDirectory ending with a separator.
        File subDir = new File(contentDirectory + subDirectory);
        if (!subDir.exists() || !subDir.isDirectory()) {
            // Overwrites the content directory's result, so true means the sub-directory was
            // created.
            dirCreated = subDir.mkdirs();
        }
        // False means either nothing needed creating or creation failed; callers cannot tell
        // which.
        return dirCreated;
    }


    /**
     * {@inheritDoc }
     */
    @Override
    public void moveDirectory(File fromDir, String toPath) throws IOException, QException {
        // The target is always placed under the content directory.
        String mediaDir = getContentDirectory();
        // toPath is appended after a separator, so it names a directory relative to the media
        // directory.
        File toDir = new File(mediaDir + File.separator + toPath);
        // An existing target is deleted with all its contents first, because
        // FileUtils.moveDirectory refuses an existing destination.
        if (toDir.exists()) {
            FileUtils.deleteDirectory(toDir);
        }
        // The source directory no longer exists at its old place after this move.
        FileUtils.moveDirectory(fromDir, toDir);
        // Logs both the source and the target path at debug level.
        logger.debug("Moved directory {} to {}", fromDir.getPath(), toDir.getPath());
    }

    /**
     * Sets the file manager.
     *
     * @param fileManager a file manager
     */
    @EJB
    public void setFileManager(FileManager fileManager) {
        // Called by the container through the @EJB setter injection, and also usable to supply a
        // FileManager directly.
        this.fileManager = fileManager;
    }

    /**
     * Sets the central system manager.
     *
     * @param centralSystemManager a central system manager
     */
    public void setCentralSystemManager(CentralSystemManager centralSystemManager) {
        // The container injects this through the annotated field; the setter lets a caller supply
        // the manager directly.
        this.centralSystemManager = centralSystemManager;
    }

}
