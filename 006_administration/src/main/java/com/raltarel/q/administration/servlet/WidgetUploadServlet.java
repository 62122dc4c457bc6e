/*
 * Takes a multipart POST carrying one widget archive and hands it to the widget manager. After the
 * parent's referer and XSRF checks, it requires exactly two parts, reads the file name from the
 * content-disposition header of the importFormElement part and demands a .wgt suffix. It then
 * reads the bytes, trims the name to its last path segment and calls createWidget. Rejections and
 * five known widget error codes are written as message keys into the text/html body; I/O errors
 * and other codes become ServletException.
 */
package com.raltarel.q.administration.servlet;

import com.raltarel.qp.core.servlet.XsrfProtectedHttpServlet;
import com.raltarel.qp.core.util.ExceptionUtil;
import com.raltarel.qp.core.widget.ejb.WidgetManager;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QRuntimeException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Collection;

import javax.ejb.EJB;
import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet(name = "widgetUploadServlet", urlPatterns = {"/System/widgetfileupload"})
@MultipartConfig
public class WidgetUploadServlet extends XsrfProtectedHttpServlet {

    private static final long serialVersionUID = 1144914667951242440L;

    Logger log = LoggerFactory.getLogger(this.getClass());

    @EJB
    WidgetManager widgetManager;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (log.isDebugEnabled()) {
            log.debug("doGet called...");
        }
        super.doGet(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
        resp.setContentType("text/html");
        PrintWriter out = null;
        try {
            out = resp.getWriter();
            // The security check runs before the body's parts are read, so a rejected request gets
            // the unauthorized response and nothing else is written.
            if (!hasCorrectRefererHeader(req) || !hasCorrectXSRFToken(req)) {
                setResponseUnauthorized(resp);
                return;
            }

            Collection<Part> parts = req.getParts();
            // Any count other than two, including no parts at all, is answered with the
            // multipleAttachments key.
            if (parts == null || parts.size() != 2) {
                out.write("error.widget.upload.multipleAttachments");
                return;
            }

            Part part = req.getPart("importFormElement");

            // Quotes are stripped before parsing, so filename="w.wgt" becomes filename=w.wgt.
            String header = part.getHeader("content-disposition").replaceAll("\"", "");
            String fileName = getFileNameFromHeader(header);
            if (fileName == null || fileName.trim().length() == 0) {
                out.write("error.widget.upload.noFile");
                return;
            }
            // The suffix test is case-insensitive: Pack.WGT is accepted, pack.zip is not.
            if (!fileName.toLowerCase().endsWith(".wgt")) {
                out.write("error.widget.upload.invalidSuffix");
                return;
            }
            byte[] data = convertStreamToBytes(part.getInputStream());
            // The name is shortened only after the suffix check and the read, e.g. C:\dir\w.wgt
            // becomes w.wgt before it reaches createWidget.
            fileName = formatFileName(fileName);
            widgetManager.createWidget(fileName, data);
            log.debug("Upload complete");
        } catch (IOException e) {
            log.warn("Exception during fileupload: " + ExceptionUtil.getQStackTrace(e));
            throw new ServletException(e.getMessage());
        } catch (QException qe) {
            log.warn("Exception during fileupload: " + ExceptionUtil.getQStackTrace(qe));
            // These five codes are reported as message keys in a normal response; the exception is
            // logged but not rethrown.
            switch (qe.getQExceptionCode()) {
                case E7021:
                    out.write("error.widget.upload.no.widget.element");
                    break;
                case E7022:
                    out.write("error.widget.upload.wrong.id");
                    break;
                case E7023:
                    out.write("error.widget.upload.parse.error");
                    break;
                case E7024:
                    out.write("error.widget.upload.no.id");
                    break;
                case E7025:
                    out.write("error.widget.upload.empty.id");
                    break;
                default:
                    throw new ServletException(qe.getMessage());
            }
        }
    }

    // Returns the text after the last forward slash, or, if there is none, after the last
    // backslash; e.g. a/b/w.wgt gives w.wgt, a name with no separator comes back unchanged, and
    // null stays null.
    String formatFileName(String fileName) {
        if (fileName == null) {
            return null;
        }

        if (fileName.contains("/")) {
            fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
        } else if (fileName.contains("\\")) {
            fileName = fileName.substring(fileName.lastIndexOf("\\") + 1);
        } else if (fileName.contains("\\\\")) {
            fileName = fileName.substring(fileName.lastIndexOf("\\\\") + 2);
        }
        return fileName;
    }

    // A null or empty header throws QRuntimeException, which doPost does not catch. Otherwise the
    // header is split on semicolons, and the value comes from the first segment that starts with
    // filename= and splits on equals signs into exactly two pieces. So filename=w.wgt gives w.wgt,
    // filename=a=b.wgt and filename= are skipped, and null is returned when no segment fits.
    String getFileNameFromHeader(String header) {
        if (header == null || header.length() == 0) {
            throw new QRuntimeException("Could not complete Widget file upload, file name could not be parsed from header: [" + header + "]");
        }

        String[] headerParts = header.trim().replaceAll("\"", "").replaceAll("\\[", "").replaceAll("\\]", "").split(";");
        for (String headerPart : headerParts) {
            if (headerPart.trim().startsWith("filename=")) {
                String[] subParts = headerPart.trim().split("=");
                if (subParts.length == 2) {
                    return subParts[1];
                }
            }
        }

        return null;
    }

    // Copies the stream one byte at a time through a buffer until read returns -1, then closes
    // both input streams; an empty part gives a zero-length array.
    private byte[] convertStreamToBytes(InputStream is) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(is);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int next = bis.read();
        while (next > -1) {
            bos.write(next);
            next = bis.read();
        }
        bos.flush();
        byte[] data = bos.toByteArray();
        bis.close();
        is.close();
        bos.close();
        return data;
    }

}
