/*
 * Accepts a unit template file at /System/fileupload and passes it to UnitTemplateManager for
 * processing. After the referer and XSRF checks there are three checks in order: the request must
 * contain uploadFormElement and exactly two parts, the content-disposition header must carry a
 * non-empty filename, and that name must end in .utt. Each failed check writes a message key as
 * the body and stops. The stream is then processed by upload, and its text result, or the message
 * of a processing failure, becomes the response body.
 */
package com.raltarel.q.administration.servlet;

import com.raltarel.elk.cms.api.FileService;
import com.raltarel.q.administration.api.UnitTemplateManager;
import com.raltarel.qp.core.servlet.XsrfProtectedHttpServlet;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import javax.ejb.EJB;
import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet(name = "fileUploadServlet", urlPatterns = {"/System/fileupload"})
@MultipartConfig
public class UnitTemplateUploadServlet extends XsrfProtectedHttpServlet {

    private static final long serialVersionUID = 1144914667951242440L;

    private static final Logger log = LoggerFactory.getLogger(UnitTemplateUploadServlet.class);

    @EJB
    UnitTemplateManager templateManager;

    @EJB
    FileService fileService;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (log.isDebugEnabled()) {
            log.debug("doGet called...");
        }
        // After logging, GET is left to the base servlet's handling.
        super.doGet(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
        if (hasCorrectRefererHeader(req) && hasCorrectXSRFToken(req)) {
            resp.setContentType("text/html");
            try {
                PrintWriter out = resp.getWriter();
                // The named part and the total part count are both required; either failing gives
                // the invalidAttachments key.
                if (req.getPart("uploadFormElement") == null || req.getParts().size() != 2) {
                    out.write("error.unitTemplate.upload.invalidAttachments");
                    return;
                }
                Part part = req.getPart("uploadFormElement");
                // Quotes are stripped first, so filename="a.utt" is parsed as filename=a.utt.
                String header = part.getHeader("content-disposition").replaceAll("\"", "");
                if (!headerHasFileName(header)) {
                    out.write("error.unitTemplate.upload.noFile");
                    return;
                }
                String fileName = getFileNameFromHeader(header);
                // The suffix check is case-sensitive, so "t.UTT" is rejected.
                if (!fileName.endsWith(".utt")) {
                    out.write("error.unitTemplate.upload.invalidSuffix");
                    return;
                }
                InputStream is = part.getInputStream();
                // On success upload writes the result itself and returns an empty string. On a
                // QException from the manager it returns the message, which is printed here
                // instead.
                String json = upload(fileName, is, out);
                if (!json.isEmpty()) {
                    out.print(json);
                }
            } catch (IOException | QException e) {
                log.warn("Exception during upload of Unit Template: " + QException.getQPStackTrace(e));
                throw new ServletException(e.getMessage());
            }
        } else {
            setResponseUnauthorized(resp);
        }
    }

    // A non-blank result is written directly to the response, and an empty string is returned. A
    // QException from the manager is not propagated; its message is returned so the caller can
    // print it.
    String upload(String fileName, InputStream is, PrintWriter out) throws IOException, QException {
        try {
            String result = templateManager.processTemplateFromStream(fileName, is);
            if (!result.trim().isEmpty()) {
                out.write(result);
            }
            log.debug("Upload complete, templateId=" + result);
            return "";
        } catch (QException e) {
            log.warn("Exception during upload of Unit Template: " + e.getMessage());
            return e.getMessage();
        }
    }

    private String getFileNameFromHeader(String header) {
        if (header == null || header.length() == 0) {
            throw new QRuntimeException("Could not complete Unit Template upload, file name could not be parsed from header: [" + header + "]");
        }
        // Removes quotes and square brackets and splits on semicolons. It then takes the value of
        // the first segment that starts with filename= and splits into exactly two pieces on '='.
        // Example: form-data; name=uploadFormElement; filename=t.utt gives t.utt, while a name
        // that contains '=' splits into more pieces and is skipped.
        String[] headerParts = header.trim().replaceAll("\"", "").replaceAll("\\[", "").replaceAll("\\]", "").split(";");
        for (String headerPart : headerParts) {
            if (headerPart.trim().startsWith("filename=")) {
                String[] subParts = headerPart.trim().split("=");
                if (subParts.length == 2) {
                    return subParts[1];
                }
            }
        }
        // This throw is not reached after headerHasFileName returns true, because that method uses
        // the same parsing and also requires a non-blank value.
        throw new QRuntimeException("Could not complete Unit Template upload, file name could not be parsed from header: [" + header + "]");
    }

    // Uses the same parsing as getFileNameFromHeader, but returns false instead of throwing, and
    // also rejects a blank value such as a bare filename=.
    private boolean headerHasFileName(String header) {
        if (header == null || header.length() == 0) {
            return false;
        }
        String[] headerParts = header.trim().replaceAll("\"", "").replaceAll("\\[", "").replaceAll("\\]", "").split(";");
        for (String headerPart : headerParts) {
            if (headerPart.trim().startsWith("filename=")) {
                String[] subParts = headerPart.trim().split("=");
                if (subParts.length == 2 && subParts[1].trim().length() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

}
