/*
 * Maps the path info of a request to a file under a content folder that the subclass supplies. A
 * subclass decodes the path with getPathDecoded and resolves it with getFile. Before serving, it
 * checks the result with isPathInsideContentFolder and reports a refusal through
 * logIllegalAccessAttempt.
 */
package com.raltarel.qp.core.servlet;

import com.raltarel.qp.cms.api.FilenameUrlCoder;
import com.raltarel.qp.exception.QException;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;

/**
 * Base of the servlets that serve files of a content folder. The request path, relative to the
 * servlet, names the file; paths that lead out of the content folder are refused.
 */
public abstract class OrchestraServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private final FilenameUrlCoder filenameUrlCoder = new FilenameUrlCoder();

    /**
     * The content folder, ending with a separator.
     */
    public abstract String getContentFolderPath() throws IOException;

    public abstract Logger getLogger();

    /**
     * The path info of the request with URL encoding undone; an empty string when there is none.
     */
    protected String getPathDecoded(HttpServletRequest req) throws QException {
        // The leading slash is dropped so the result is relative and can be appended to the
        // content folder path.
        String path = req.getPathInfo();
        if (path == null) {
            return "";
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        return filenameUrlCoder.decodeFilename(path);
    }

    protected String getFilePath(String relativePath) throws IOException {
        // This is plain concatenation, so a path containing ".." still yields a file outside the
        // folder until isPathInsideContentFolder rejects it.
        return getContentFolderPath() + relativePath;
    }

    protected File getFile(String relativePath) throws IOException {
        return new File(getFilePath(relativePath));
    }

    /**
     * True when the file, with links and ".." resolved, lies inside the content folder.
     */
    protected boolean isPathInsideContentFolder(File file) throws IOException {
        // The appended separator stops a sibling such as /data/content2 from passing as inside
        // /data/content. For the same reason the folder itself does not count as inside.
        String contentFolder = new File(getContentFolderPath()).getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(contentFolder);
    }

    /**
     * The file name extension in lower case, or an empty string for a name without one.
     */
    protected String getFileType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        int separator = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        // Only a dot after the last separator counts. "a/b.PDF" gives "pdf", but "v1.2/readme"
        // gives an empty string because its dot at index 2 comes before the separator at index 4.
        return dot > separator ? fileName.substring(dot + 1).toLowerCase() : "";
    }

    protected void logIllegalAccessAttempt() {
        getLogger().warn("Refused a request for a file outside the content folder of {}", getClass().getSimpleName());
    }
}
