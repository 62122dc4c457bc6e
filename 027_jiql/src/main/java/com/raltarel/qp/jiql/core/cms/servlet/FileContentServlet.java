/*
 * Serves files from the content folder over HTTP. It answers 304 when If-None-Match equals an etag
 * built from the canonical path and modification time, or when If-Modified-Since is not earlier
 * than the file's time. Otherwise a semaphore caps how many transfers run at once, and 503 with
 * Retry-After is sent when none is free. A valid Range header, honoured only if any If-Range
 * matches the etag, gets a 206 partial body; otherwise the whole file is streamed. init must run
 * first, because it injects systemParameterCache and creates the semaphore.
 */
package com.raltarel.qp.jiql.core.cms.servlet;

import com.raltarel.qp.client.common.MimeTypes;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.SystemParameterCache;
import com.raltarel.qp.jiql.core.cms.servlet.util.ServletUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.concurrent.Semaphore;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.support.SpringBeanAutowiringSupport;

/**
 * Download of any type of file from the file repositories. This servlet also
 * handle range download (resume download).
 */
public class FileContentServlet extends OrchestraJIQLServlet {

    /**
     * Chunk size in bytes for each read and write when copying file data to the response.
     */
    private static final int BUFFER_SIZE = 2048;

    Logger logger = LoggerFactory.getLogger(FileContentServlet.class);
    private static MimeTypes mimeTypes;
    /**
     * Fallback for the connection cap when the system parameter is absent; it is parsed with
     * Integer.parseInt in getMaxOpenConnections.
     */
    private final String DEFAULT_MAX_OPEN_CONNECTIONS = "20";
    /**
     * One permit is taken per transfer in doGet and is always given back in the finally block of
     * tryToSendResponseWithFile.
     */
    private Semaphore connectionSemaphore;
    /**
     * Sent as the Retry-After value on 503 responses and replaced from a system parameter in
     * getMaxOpenConnections.
     */
    private String timeBeforeRetry = "30";
    private SystemParameterCache systemParameterCache;

    static {
        mimeTypes = MimeTypes.getInstance();
    }

    public FileContentServlet() {
        super();
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * This setter is invoked through the SpringBeanAutowiringSupport call in init, so the cache is
     * only set after init has started.
     */
    @Autowired
    public void setSystemParameterCache(SystemParameterCache systemParameterCache) {
        this.systemParameterCache = systemParameterCache;
    }

    /**
     * Retrieve system parameter value.
     */
    @Override
    public void init() throws ServletException {
        try {
            super.init();
            // Injection has to come before getMaxOpenConnections, which reads
            // systemParameterCache.
            SpringBeanAutowiringSupport.processInjectionBasedOnCurrentContext(this);
            getMaxOpenConnections();
        } catch (Exception e) {
            // Errors are only logged, so the servlet still starts even when the parameters could
            // not be read.
            logger.error("Could not read properties, reason: " + e.getMessage());
        }
    }

    /**
     * Returns the file located in content folder to the client.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // POST is answered exactly like GET.
        doGet(request, response);
    }

    /**
     * Returns the file located in content folder to the client.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
        try {
            File file = getFile(getPathDecoded(req));
            // A path outside the content folder gets the same 404 as a missing file.
            if (isPathInsideContentFolder(file)) {
                if (file.exists()) {
                    // Object has not been changed, send 304 code to browser
                    String hash = req.getHeader("If-None-Match");
                    // The etag is the hash of the path and timestamp concatenated as text, e.g.
                    // "/m/a.pdf" plus 5000 hashes "/m/a.pdf5000", so touching or moving the file
                    // gives a new etag.
                    String etag = ServletUtil.MD5(file.getCanonicalPath() + file.lastModified());
                    // Because && binds tighter than ||, the date check only runs when
                    // If-Modified-Since is present, while a matching If-None-Match alone is enough
                    // for a 304.
                    if (isFileNotModified(hash, etag) || shouldCheckoutIfModifiedSince(req) && isFileUpToDate(req, file)) {
                        notModified(resp, etag);
                    } else if (connectionSemaphore.tryAcquire()) {
                        tryToSendResponseWithFile(req, resp, file);
                    } else {
                        serviceUnavailable(resp);
                    }
                } else {
                    resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                }
            } else {
                // if the path is outside the content root path then redirect
                // the request to error 404
                logIllegalAccessAttempt();
                resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            }
        } catch (Exception error) {
            logger.error("Error when trying to serve image '" + req.getPathInfo() + "' to client.", QException.getQPStackTrace(error));
            // Any exception, including one from the path helpers, ends in a 500 status.
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Compares at whole-second precision. The file time has its milliseconds zeroed, e.g. 10.750 s
     * becomes 10.000 s, which is not after a header of 10.000 s, so the file counts as up to date.
     */
    private boolean isFileUpToDate(HttpServletRequest req, File file) {
        Calendar modifiedSince = Calendar.getInstance();
        modifiedSince.setTimeInMillis(req.getDateHeader("If-Modified-Since"));

        Calendar modified = Calendar.getInstance();
        modified.setTimeInMillis(file.lastModified());
        modified.set(Calendar.MILLISECOND, 0);
        return !modified.after(modifiedSince);
    }

    /**
     * An IOException here is logged only and sets no error status; the permit is released in every
     * case.
     */
    private void tryToSendResponseWithFile(HttpServletRequest req, HttpServletResponse resp, File file) {
        try {
            writeToResponse(req, resp, file);
        } catch (IOException ioError) {
            logger.error("I/O error when trying to serve resource '" + req.getPathInfo() + "'", ioError);
        } finally {
            connectionSemaphore.release();
        }
    }

    private void serviceUnavailable(HttpServletResponse resp) {
        resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        resp.setHeader("Retry-After", timeBeforeRetry);
    }

    private void notModified(HttpServletResponse resp, String etag) {
        resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        resp.setHeader("Etag", etag);
    }

    private boolean isFileNotModified(String hash, String etag) {
        // Plain string equality with the client's header; no other If-None-Match forms are parsed.
        return hash != null && etag.equals(hash);
    }

    private void getMaxOpenConnections() {
        // A non-numeric value makes parseInt throw, which init catches and logs.
        String maxOpenConnectionsAsString = systemParameterCache.getSystemParameterValue("media.agent.contentServlet.maxOpenConnections", DEFAULT_MAX_OPEN_CONNECTIONS);
        int maxOpenConnections = Integer.parseInt(maxOpenConnectionsAsString);
        // With the default "20", at most 20 requests can be inside tryToSendResponseWithFile at
        // once.
        this.connectionSemaphore = new Semaphore(maxOpenConnections);
        this.timeBeforeRetry = systemParameterCache.getSystemParameterValue("media.agent.contentServlet.retryInterval", "60");
    }

    /**
     * Writes the file to the output stream of the servlet.
     */
    private void writeToResponse(HttpServletRequest req, HttpServletResponse resp, File file)
        throws IOException {
        // The whole file name is passed to getFileType, and its result is used as the key for the
        // mimeTypes lookup.
        String extension = file.getName();
        String fileType = getFileType(extension);
        resp.setContentType(mimeTypes.get(fileType));
        resp.setDateHeader("Last-Modified", file.lastModified());
        // Same etag formula as doGet and parseContentRange, so later If-None-Match and If-Range
        // headers can match it.
        resp.setHeader("Etag", ServletUtil.MD5(file.getCanonicalPath() + file.lastModified()));

        // Support for HTTP/1.1 range
        Range range = parseContentRange(req, resp, file);
        // A null result means no usable range: none was requested, If-Range did not match, or the
        // header was rejected.
        if (range == null) {
            writeFullFileToResponse(resp, file);
        } else {
            writeRangeToResponse(resp, file, range);
        }
    }

    private void writeRangeToResponse(HttpServletResponse resp, File file, Range range) throws IOException {
        // The bounds are inclusive, so the range 0-499 is 500 bytes.
        int contentLength = (int) (range.end - range.start + 1);
        // For example "bytes 0-499/1234".
        resp.setHeader("Content-Range", "bytes " + range.start + "-" + range.end + "/" + range.length);
        resp.setContentLength(contentLength);
        resp.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
        ServletOutputStream outputStream = null;
        try {
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                byte[] buf = new byte[BUFFER_SIZE];
                outputStream = resp.getOutputStream();
                raf.seek(range.start);
                long i = range.start;
                // i advances by a whole buffer per pass and Math.min trims the final write. For
                // start 0 and end 2999, the first pass writes 2048 bytes and sets i to 2048; the
                // second writes min(readBytes, 952) and sets i to 4096, which ends the loop.
                while (i <= range.end) {
                    int readBytes = raf.read(buf);
                    outputStream.write(buf, 0, Math.min(readBytes, (int) (range.end - i + 1)));
                    i += BUFFER_SIZE;
                }
                outputStream.flush();
            }
        } catch (IOException e) {
            // Ignore
            if (logger.isDebugEnabled()) {
                // Write failures are swallowed and only appear at debug level.
                logger.debug("IO Exception trying to serve file "
                    + file.getPath() + ": " + e.getMessage());
            }
        }
    }

    private void writeFullFileToResponse(HttpServletResponse resp, File file) throws IOException {
        resp.setContentLength((int) file.length());
        // try-with-resources closes the servlet output stream here as well as the file.
        try (ServletOutputStream outputStream = resp.getOutputStream()) {
            try (FileInputStream inputStream = new FileInputStream(file)) {
                // Copies in chunks of at most BUFFER_SIZE bytes for as long as available() reports
                // remaining bytes.
                while (inputStream.available() > 0) {
                    byte[] buf = new byte[Math.min(inputStream.available(), BUFFER_SIZE)];
                    inputStream.read(buf);
                    outputStream.write(buf);
                }
                outputStream.flush();
            }
        } catch (IOException e) {
            // ignore
            if (logger.isDebugEnabled()) {
                logger.debug("IO Exception trying to serve file "
                    + file.getPath() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Parse the range header.
     * 
     * @param request
     *            The servlet request we are processing
     * @param response
     *            The servlet response we are creating
     * @return Range
     * @throws IOException
     */
    private Range parseContentRange(HttpServletRequest request, HttpServletResponse response, File file)
        throws IOException {
        // Checking If-Range
        String rangeHeader = request.getHeader("Range");

        if (rangeHeader != null) {
            String md5 = request.getHeader("If-Range");
            // If-Range must equal the current etag; otherwise the range is dropped and the full
            // file is sent.
            if (md5 != null && !ServletUtil.MD5(file.getCanonicalPath() + file.lastModified()).equals(md5)) {
                rangeHeader = null;
            }
        }
        if (rangeHeader == null) {
            return null;
        }
        // bytes is the only range unit supported
        if (!rangeHeader.startsWith("bytes")) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return null;
        }
        // substring(6) skips the six characters "bytes=", e.g. "bytes=500-999" becomes "500-999".
        rangeHeader = rangeHeader.substring(6).trim();
        int dashPos = rangeHeader.indexOf('-');
        int slashPos = rangeHeader.indexOf('/');
        if (dashPos == -1) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return null;
        }
        Range range = new Range();
        try {
            // An empty start, as in "-500", fails parseLong and leads to 400.
            range.start = Long.parseLong(rangeHeader.substring(0, dashPos));
            if (slashPos == -1) {
                try {
                    range.end = Long.parseLong(rangeHeader.substring(dashPos + 1));
                } catch (NumberFormatException e) {
                    // Open-ended range such as "bytes=500-": serve from
                    // start to the end of the file
                    range.end = file.length() - 1;
                }
                // Without a "/total" part, the total length is the actual file size.
                range.length = file.length();
            } else {
                range.end = Long.parseLong(rangeHeader.substring(dashPos + 1, slashPos));
                // With a slash, e.g. "0-499/1234", the total length comes from the header, not
                // from the file.
                range.length = Long.parseLong(rangeHeader.substring(slashPos + 1, rangeHeader.length()));
            }
        } catch (NumberFormatException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return null;
        }
        if (!range.validate()) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return null;
        }
        return range;
    }

    /**
     * Inner class which handles the server part of the range
     * protocol.
     * 
     */
    private class Range {

        public long start;
        public long end;
        public long length;

        /**
         * Clamps end to length-1 first, e.g. end 5000 with length 1234 becomes 1233, then requires
         * start ≥ 0, end ≥ 0, start ≤ end and length > 0.
         */
        public boolean validate() {
            if (end >= length) {
                end = length - 1;
            }
            return (start >= 0) && (end >= 0) && (start <= end) && (length > 0);
        }

        public void recycle() {
            start = 0;
            end = 0;
            length = 0;
        }
    }

}
