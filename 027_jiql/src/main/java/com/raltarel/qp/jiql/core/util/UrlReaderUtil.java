package com.raltarel.qp.jiql.core.util;

import com.raltarel.qp.exception.QException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

/**
 * Downloads a URL to a file, retrying and resuming after errors, and computes the file's MD5 sum.
 */
public class UrlReaderUtil {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory
            .getLogger(UrlReaderUtil.class);

    /**
     * Downloads through a temporary file that is always deleted afterwards. The MD5 sum is
     * computed but discarded, and an interrupt is reported as an IOException.
     */
    public static byte[] readBytesFromUrl(String url) throws IOException,
            MalformedURLException {
        StringBuilder checksum = new StringBuilder();
        File tempFile = File.createTempFile("qp-widget", null);
        try {
            saveBytesFromUrl(url, checksum, tempFile);
            return FileUtils.readFileToByteArray(tempFile);
        } catch (InterruptedException e) {
            throw new IOException(e); // this is always a problem when this
                                      // occurs
        } finally {
            FileUtils.deleteQuietly(tempFile);
        }
    }

    /**
     * Downloads the given URL into the file, retrying and resuming on errors,
     * and stores the MD5 sum of the file in buf. If the thread is interrupted
     * no more retries are made.
     * 
     * @param urlStr
     * @param buf
     * @param file
     * @throws IOException
     * @throws InterruptedException
     */
    public static void saveBytesFromUrl(String urlStr, StringBuilder buf,
            File file) throws IOException, InterruptedException {
        BufferedOutputStream bout;
        HttpURLConnection connection;
        BufferedInputStream in;
        boolean successFulDownload = false;
        boolean resume = false;
        int retries = 0;
        // The loop ends only after a complete read or by throwing.
        while (!successFulDownload) {
            // Checked before every attempt. Thread.interrupted also clears the flag, so the
            // interrupt is reported once.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            bout = null;
            connection = null;
            in = null;
            try {
                connection = (HttpURLConnection) new URL(urlStr)
                        .openConnection();
                int downloadedBytes = 0;
                // To resume, only the remaining bytes are requested. For example, a 5000-byte
                // partial file sends "Range: bytes=5000-" and is then opened for appending when
                // the server answers with partial content.
                if (resume && file.exists()) {
                    // We have a partial file
                    // Add header to the request to fetch the rest...
                    downloadedBytes = (int) file.length();
                    connection.setRequestProperty("Range",
                            "bytes=" + file.length() + "-");

                }

                connection.setDoInput(true);
                connection.setDoOutput(true);

                in = new BufferedInputStream(connection.getInputStream());
                if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    downloadedBytes = 0;
                }
                FileOutputStream fos;
                // Zero means a fresh start, so any existing file content is truncated.
                if (downloadedBytes == 0) {
                    fos = new FileOutputStream(file);
                } else {
                    fos = new FileOutputStream(file, true);
                }

                bout = new BufferedOutputStream(fos, 1024);
                downloadedBytes = readData(bout, in);
                successFulDownload = true;
            } catch (MalformedURLException mx) {
                // A missing resource is rethrown after logging and never retried.
                throw mx; // not a case that can be solved by retrying
            } catch (FileNotFoundException fnfx) {
                if (log.isDebugEnabled()) {
                    log.info(
                            "File {} not available in orchestra central",
                            file.getName(), QException.getQPStackTrace(fnfx));
                } else {
                    log.info("File {} not available in orchestra central",
                            file.getName());
                }
                throw fnfx;
            } catch (PartialIOException ix) {
                if (log.isDebugEnabled()) {
                    log.debug(
                            "Partial error fetching file {} from Orchestra central. Will retry...  : {}",
                            file.getName(), ix.getMessage());
                }
                // Progress was made in this attempt, so the retry counter is reset. A source that
                // keeps failing after sending some bytes is therefore retried without limit.
                if (ix.isPartialDownload()) {
                    retries = 0;
                    resume = true;
                    // we have a partial file, we are always retrying and this
                    // is not a part of retries
                } else {
                    // it seems like we failed on the first try to read
                    // data from url or write data to disk
                    if (++retries > 200) {
                        log.error("Giving up on retreiving {}", file.getName(),
                                ix);
                        throw ix;
                    } else {
                        resume = true; // re-try again may use partial file info.
                    }

                }
            } catch (IOException iox) {
                if (log.isDebugEnabled()) {
                    log.debug(
                            "Initial error fetching file {} from Orchestra central. Will retry...  : {}",
                            file.getName(), iox.getMessage());
                }
                // Other I/O errors, such as failing to connect, share the same limit of 200
                // retries.
                if (++retries > 200) {
                    log.error("Giving up on retreiving {}", file.getName(), iox);
                    throw iox;
                }
            } finally {
                // Streams are closed after every attempt so the next attempt can reopen the file.
                // A flush or close failure propagates and ends the loop without a retry.
                flushAndClose(bout, in);
            }
        } // End while
        // The sum covers the whole file, including parts written by earlier attempts.
        md5sum(buf, file);
    }

    private static void md5sum(StringBuilder buf, File file)
            throws IOException {
        // Calculate MD5Sum
        try (FileInputStream fis = new FileInputStream(file)) {
            // Reset so buf holds only this hash, even if the caller passed in text.
            buf.setLength(0);
            buf.append(DigestUtils.md5Hex(fis));
        } catch (IOException e) {
            log.info("Unable to calculate MD5Sum of file : "
                    + QException.getQPStackTrace(e));
            throw e;
        }
    }

    private static void flushAndClose(BufferedOutputStream bout,
            BufferedInputStream in) throws IOException {
        // clean up
        if (in != null) {
            in.close();
        }

        if (bout != null) {
            // check the output, more readable then just add try catch around
            // both operations
            try {
                bout.flush();
            } catch (IOException e) {
                log.error("Could not write data to disk.",
                        QException.getQPStackTrace(e));
                // No retry possible.. assume a down disk here
                throw e;
            }
            try {
                bout.close();
            } catch (IOException e) {
                // No retry possible.. assume a down disk here
                log.error("Could not close file on disk.",
                        QException.getQPStackTrace(e));
                throw e;
            }

        }
    }

    /**
     * Copies in to bout and returns the bytes copied in this call only, not counting any resumed
     * prefix. An IOException is wrapped and flagged by whether this call wrote any bytes;
     * InterruptedException passes through unwrapped.
     */
    private static int readData(BufferedOutputStream bout,
            BufferedInputStream in) throws PartialIOException,
            InterruptedException {
        byte[] data = new byte[1024];
        int downloadedBytes = 0;
        int bytesRead = 0;
        try {
            while ((bytesRead = in.read(data, 0, 1024)) >= 0) {
                // check that we should continue
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                bout.write(data, 0, bytesRead);
                downloadedBytes += bytesRead;
            }
        } catch (IOException e) {
            throw new PartialIOException(downloadedBytes > 0, e);
        }
        return downloadedBytes;
    }

}
