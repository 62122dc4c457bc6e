/*
 * Serves and accepts user profile images stored under a directory relative to the server process's
 * working directory. A POST that passes the referer and XSRF checks takes the multipart part
 * "upload" and stores it under a generated unique name with an allowed extension. It then shrinks
 * the image to 120 pixels wide and at most 150 high, and prints the generated name back as plain
 * text. A GET streams a stored image by that name, setting the content type from the extension.
 * POST failures are reported as message keys in the response body, not as HTTP errors.
 */
package com.raltarel.q.aaaconfig.server.rpc;

import com.raltarel.qp.core.export.util.CentralServletUtil;
import com.raltarel.qp.core.servlet.XsrfProtectedHttpServlet;
import com.raltarel.qp.exception.QException;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@MultipartConfig
@WebServlet(name = "imageUploadServlet", urlPatterns = { "/aaaconfig/imageupload" })
public class UserImageUploadServet extends XsrfProtectedHttpServlet {

    private static final long serialVersionUID = 3272182182342590869L;

    Logger log = LoggerFactory.getLogger(getClass());

    // Comma-plus-space separated list that saveFile splits on ", ", so entries must keep that
    // exact separator and stay lower case to match the lowercased extension.
    public static final String ALLOWED_IMAGE_TYPES = "jpg, jpeg, png, bmp, gif";
    // Relative path, so both reads and writes resolve it against the working directory of the
    // server process.
    public static final String USER_IMG_PATH = "media/usermgmt/userimages/";

    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)
            throws ServletException, IOException {

        String filename = req.getParameter("filename");

        // Null means the extension is not one of the known image types.
        String contentType = getImageContentType(filename);

        if (contentType != null) {
            resp.setContentType(contentType);
        } else {
            log.error("Invalid image file extension");
            // Unknown extensions are still served, with a wildcard image type.
            resp.setContentType("image/*");
        }

        // Only the plain file name is used so that requests cannot leave the image directory
        File file = new File(USER_IMG_PATH + FilenameUtils.getName(filename));

        resp.setContentLength((int) file.length());

        FileInputStream in = new FileInputStream(file);

        OutputStream out = resp.getOutputStream();

        // Copies in 1 KB chunks until read returns -1 at end of stream.
        byte[] buf = new byte[1024];
        int count = 0;
        while ((count = in.read(buf)) >= 0) {
            out.write(buf, 0, count);
        }
        in.close();
        out.close();
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp)
            throws ServletException, IOException {
        if (hasCorrectRefererHeader(req) && hasCorrectXSRFToken(req)) {
            resp.setContentType("text/html");
            PrintWriter out = resp.getWriter();

            try {
                Part part = req.getPart("upload");

                // The limit is 2048000 bytes, and larger parts are rejected before anything is
                // written to disk.
                if (part.getSize() > 2048000) {
                    out.println("error.imageUploadFailed.size");
                } else {
                    // The returned name is the generated temp-file name, not the uploaded one, and
                    // the client must pass it as the filename parameter of a later GET.
                    String filename = saveFile(part);
                    out.println(filename);
                }
            } catch (FileUploadException e) {
                out.println("error.imageUploadFailed");
                log.error("Image upload failed: " + e.getMessage());
            } catch (Exception e) {
                // These substring checks match the exact messages thrown by saveFile ("File type
                // not allowed", "No file selected"), so changing those texts sends the error to
                // the generic key. An unreadable image reported by resizeImage also ends up in the
                // generic branch.
                if (e.getMessage().contains("type not allowed")) {
                    out.println("error.imageSaveFailed.type");
                } else if (e.getMessage().contains("No file selected")) {
                    out.println("error.imageSaveFailed.selected");
                } else {
                    out.println("error.imagesaveFailed");
                }
                log.error("Image save failed: " + e.getMessage());
            }
        } else {
            setResponseUnauthorized(resp);
        }
    }

    private String saveFile(Part part) throws Exception {
        String filename = CentralServletUtil.getFilename(part);

        if (StringUtils.isEmpty(filename)) {
            log.error("No file selected");
            throw new Exception("No file selected");
        }

        // Lower-casing lets "PHOTO.PNG" pass the list check and gives ImageIO a lower-case format
        // name later.
        String suffix = FilenameUtils.getExtension(filename).toLowerCase();

        if (Arrays.asList(ALLOWED_IMAGE_TYPES.split(", ")).contains(suffix)) {
            // createTempFile creates a new file with a fresh name such as img12345.png inside the
            // directory, so concurrent uploads or equal client file names do not overwrite each
            // other.
            File imgfile = File.createTempFile("img", "." + suffix, new File(getContentDirectory()));
            // An absolute path is passed so the container writes to this file rather than
            // resolving the name against its multipart location.
            part.write(imgfile.getCanonicalPath());

            resizeImage(imgfile, suffix);

            return imgfile.getName();
        } else {
            log.error("The file type (" + suffix + ") is not allowed");
            throw new Exception("File type not allowed");
        }

    }

    // Scales the image to a fixed width and crops it to a maximum height
    private void resizeImage(File imgfile, String format) throws IOException {
        BufferedImage bsrc = ImageIO.read(imgfile);
        if (bsrc == null) {
            // The stored file is removed so a non-image upload leaves nothing behind, and the
            // IOException then reaches doPost's generic error key.
            imgfile.delete();
            throw new IOException("Uploaded file is not a readable image");
        }
        int width = 120;
        // Height keeps the aspect ratio using integer division: a 240x400 source gives 120*400/240
        // = 200, and a 480x240 source gives 60.
        int height = width * bsrc.getHeight() / bsrc.getWidth();
        int imageType = bsrc.getType();
        // A BufferedImage cannot be constructed with TYPE_CUSTOM, so such sources fall back to
        // ARGB when they carry alpha and to RGB otherwise.
        if (imageType == BufferedImage.TYPE_CUSTOM) {
            imageType = bsrc.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        }
        BufferedImage bdest = new BufferedImage(width, height, imageType);

        Graphics2D g = bdest.createGraphics();
        AffineTransform at = AffineTransform.getScaleInstance((double) width / bsrc.getWidth(),
                (double) height / bsrc.getHeight());
        g.drawRenderedImage(bsrc, at);

        // Continuing the 240x400 example, the 200-pixel-high result is cut to its top 150 rows;
        // results 150 pixels high or less stay as scaled.
        if (bdest.getHeight() > 150) {
            bdest = bdest.getSubimage(0, 0, bdest.getWidth(), 150);
        }

        // Overwrites the uploaded file in place, using the format named by its extension.
        ImageIO.write(bdest, format, imgfile);
    }

    private String getContentDirectory() throws QException {
        String contentPath = USER_IMG_PATH;

        createIfNotExists(contentPath);

        String imgpath = contentPath;
        // USER_IMG_PATH already ends with "/", so a separator is appended only where the platform
        // separator differs.
        if (!imgpath.endsWith(File.separator)) {
            imgpath = imgpath + File.separator;
        }
        return imgpath;
    }

    private boolean createIfNotExists(final String contentDirectory) {
        boolean dirCreated = false;

        File contentDir = new File(contentDirectory);
        if (!contentDir.exists() || !contentDir.isDirectory()) {
            // Returns true only when the directory was created here, and false when it already
            // existed or mkdirs failed.
            dirCreated = contentDir.mkdirs();
        }
        return dirCreated;
    }

    private String getImageContentType(final String filename) {

        // FilenameUtils.getExtension yields an empty string when there is no dot, which matches
        // none of the cases below.
        String extension = FilenameUtils.getExtension(filename.toLowerCase());

        // "jpe" is recognised for serving, although upload accepts only jpg and jpeg.
        if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg")
                || extension.equalsIgnoreCase("jpe")) {
            return "image/jpeg";
        }
        if (extension.equalsIgnoreCase("png")) {
            return "image/png";
        }
        if (extension.equalsIgnoreCase("gif")) {
            return "image/gif";
        }
        if (extension.equalsIgnoreCase("bmp")) {
            return "image/bmp";
        }
        return null;
    }

}
