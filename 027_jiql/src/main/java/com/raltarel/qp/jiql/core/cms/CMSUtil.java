/*
 * Static helpers shared by the content code: resolving the media base path, opening files under it
 * with a containment check, downloading a file with checksum verification and retry, and holding
 * the per-branch synchronization state map with its lock. saveFile goes through getFile in write
 * mode so the target's parent folders exist before bytes are written.
 */
package com.raltarel.qp.jiql.core.cms;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.util.PropertiesUtil;
import com.raltarel.qp.jiql.core.util.UrlReaderUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CMSUtil {

    /**
     * Log
     */
    private static final Logger log = LoggerFactory.getLogger(CMSUtil.class);

    /**
     * Folder name that getBasePath joins to QP_HOME or AGENT_HOME.
     */
    public static final String MEDIA_FOLDER = "media";

    /**
     * Access modes for getFile; any other value makes getFile throw E1064.
     */
    public static final int WRITE_ACCESS = 1;

    public static final int READ_ACCESS = 0;

    /**
     * Contains data per branch of what content synchronization tasks that are being executed.
     */
    private static Map<Integer, ContentSyncState> contentSyncStateMap = new ConcurrentHashMap<>();

    /**
     * Synchronization semaphore for the media resource related tasks updating the checksums and the content
     * synchronization state, shared across threads.
     */
    public static final Object mediaSynchSemaphore = new Object();

    /**
     * Saves a file from a URL to local filesystem
     *
     * @param encodedUrl
     *            URL
     * @param decodedFileName
     *            Filename to use
     * @throws QException
     */
    public static void saveFile(String encodedUrl, StringBuilder hash, String decodedFileName, String centralChecksum) throws QException {
        try {
            // Write mode checks containment and creates parent folders but does not create the
            // file itself.
            File file = getFile(decodedFileName, WRITE_ACCESS);
            // Counts checksum mismatches. The body runs with the counter at 0 through 20, so up to
            // 21 downloads happen; a break leaves it at 20 or less, so only an exhausted loop
            // reaches the throw below.
            int retriesWhenChecksumNotMatch = 0;
            do {
                // Thread.interrupted clears the flag as it reads it; an interrupt seen between
                // attempts ends the loop and surfaces as E3405.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }

                // hash is read after this call, so whatever saveBytesFromUrl leaves in the builder
                // is what gets compared; every attempt writes to the same file.
                UrlReaderUtil.saveBytesFromUrl(encodedUrl, hash, file);

                // With no central checksum a single download is accepted as is.
                if (centralChecksum == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("No central checksum available. Assuming file is correct. Risky business...");
                    }
                    break;
                } else if (centralChecksum.equals(hash.toString())) {
                    if (log.isDebugEnabled()) {
                        log.debug("Successfully downloaded file " + file.getName() + ". Central checksum " + centralChecksum
                                + " matches calculated checksum " + hash);
                    }
                    break;
                } else if (log.isDebugEnabled()) {
                    log.debug("Failed to download file " + file.getName() + ". Central checksum " + centralChecksum
                            + " did not match calculated checksum " + hash + "  . Retries = " + retriesWhenChecksumNotMatch);
                }

            } while ((++retriesWhenChecksumNotMatch <= 20));

            if (retriesWhenChecksumNotMatch > 20) {
                if (log.isDebugEnabled()) {
                    log.debug("Failed to download file. Checksum does not match. Tried 20 times. Aborting...");
                }
                throw new QException(QExceptionCode.E3401,
                        new String[] { "Failed to download file. Checksum does not match. Tried 20 times. Aborting..." });
            }
        } catch (MalformedURLException e) {
            // MalformedURLException is a subclass of IOException, so its catch must stay first to
            // map to E3400 rather than E3401.
            throw new QException(QExceptionCode.E3400, new String[] { encodedUrl });
        } catch (IOException e) {
            throw new QException(QExceptionCode.E3401, new String[] { e.getMessage() });
        } catch (InterruptedException e) {
            throw new QException(QExceptionCode.E3405, new String[] { encodedUrl, e.getMessage() });
        }
    }

    /**
     * Opens a {@link java.io.File} for reading or writing
     *
     * @param mediaUrl
     *            Path to the file
     * @param access
     *            Access method (READ or WRITE)
     * @return {@link java.io.File}
     */
    public static File getFile(String mediaUrl, int access) throws QException {
        return getFile(null, mediaUrl, access);
    }

    /**
     * Opens a {@link java.io.File} for reading or writing
     *
     * @param fileName
     *            Name of the file
     * @param path
     *            Path to the file
     * @param access
     *            Access method (READ or WRITE)
     * @return {@link java.io.File}
     */
    public static File getFile(String fileName, String path, int access) throws QException {
        // Computed per call, so the agent id and system properties are read each time.
        String basePath = getBasePath();
        // With a file name the path acts as its folder: getFile("a.png", "b1", READ_ACCESS)
        // targets base/b1/a.png; with a null name the path alone names the file.
        fileName = (fileName == null) ? path : path + "/" + fileName;
        String fullFileName = basePath + "/" + fileName;
        File file = new File(fullFileName);
        try {
            // Rejects names that canonicalise outside the base, such as "../x", before any folder
            // is created.
            if (!isWithinDirectory(new File(basePath), file)) {
                throw new QException(QExceptionCode.E1064, new String[] { file.toString(), "File is outside the media folder" });
            }
        } catch (IOException e) {
            throw new QException(QExceptionCode.E1064, new String[] { file.toString(), e.getMessage() });
        }
        File directory = new File(file.getParent());
        // Write mode only ensures the parent folder exists; read mode requires the file to exist
        // (else E1060) and be readable (else E1064).
        if (access == WRITE_ACCESS) {
            if (!directory.exists()) {
                directory.mkdirs();
            }
            return file;
        } else if (access == READ_ACCESS) {
            if (!file.exists()) {
                throw new QException(QExceptionCode.E1060, new String[] { file.toString(), "File does not exists" });
            }
            if (!file.canRead()) {
                throw new QException(QExceptionCode.E1064, new String[] { file.toString(), "File cannot be read" });
            }
            return file;
        } else {
            throw new QException(QExceptionCode.E1064, new String[] { file.toString(), "Unknown access : " + access });
        }
    }

    /**
     * Same canonical prefix test as in CMSManagerBean, but here IOException propagates and getFile
     * turns it into E1064.
     */
    private static boolean isWithinDirectory(File base, File file) throws IOException {
        String baseCanonical = base.getCanonicalPath();
        String fileCanonical = file.getCanonicalPath();
        String prefix = baseCanonical.endsWith(File.separator) ? baseCanonical : baseCanonical + File.separator;
        return fileCanonical.startsWith(prefix);
    }

    /**
     * For the agent id "central" the base is QP_HOME/media, or the relative "media" when QP_HOME
     * is unset, which then resolves against the working directory; other agents use
     * AGENT_HOME/media.
     */
    public static String getBasePath() {
        String basePath = MEDIA_FOLDER;
        if (PropertiesUtil.getAgentId().equals("central")) {
            String qpHome = System.getProperty("QP_HOME");
            if (qpHome != null) {
                basePath = qpHome + File.separator + basePath;
            }
        } else {
            basePath = System.getProperty("AGENT_HOME") + File.separator + basePath;
        }
        return basePath;
    }

    /**
     * Returns the live map, not a copy; the shown callers mutate states through it while holding
     * mediaSynchSemaphore.
     */
    public static Map<Integer, ContentSyncState> getContentSyncStateMap() {
        return contentSyncStateMap;
    }

    /**
     * Swaps the whole map; states registered in the old map are no longer seen by
     * contentRetrieved.
     */
    protected static void setContentSyncStateMap(Map<Integer, ContentSyncState> newContentSyncStateMap) {
        contentSyncStateMap = newContentSyncStateMap;
    }


}
