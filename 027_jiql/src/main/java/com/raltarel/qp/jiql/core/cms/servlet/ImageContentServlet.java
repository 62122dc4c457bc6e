/*
 * Reads an image from the content folder, optionally scales or resizes it from request parameters,
 * and re-encodes it in the format of its file type. When If-Modified-Since is less than 60 seconds
 * old, a 304 is returned before any file access. Reading uses the first ImageIO reader for the
 * type and falls back to ImageIO.read. Transforms go through the ImageTransformer built in init.
 * Palette PNG and JPEG output use the JAI codecs; other formats use ImageIO. Each image response
 * gets Last-Modified set to now and Expires one minute later.
 */
package com.raltarel.qp.jiql.core.cms.servlet;

import com.raltarel.qp.client.common.MimeTypes;
import com.raltarel.qp.cms.util.image.ImageCalculator;
import com.raltarel.qp.cms.util.image.ImageTransformer;
import com.raltarel.qp.cms.util.image.ImageTransformerImpl;
import com.raltarel.qp.cms.util.image.RenderToolsImpl;
import com.raltarel.qp.exception.QException;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.JPEGEncodeParam;
import com.sun.media.jai.codec.PNGEncodeParam;
import com.sun.media.jai.codecimpl.PNGImageEncoder;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to download an image from the file repository directly.
 *
 */
public class ImageContentServlet extends OrchestraJIQLServlet {

    private static final Logger logger = LoggerFactory.getLogger(ImageContentServlet.class);
    private static MimeTypes mimeTypes;
    /**
     * Built in init rather than injected.
     */
    private ImageTransformer imageTransformer;

    static {
        mimeTypes = MimeTypes.getInstance();
    }

    public Logger getLogger() {
        return logger;
    }

    @Override
    public void init() throws ServletException {
        super.init();
        // Create manually
        imageTransformer = new ImageTransformerImpl(new RenderToolsImpl(), new ImageCalculator());
    }

    /**
     * Returns the image data of the file to the client.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        doGet(request, response);
    }

    /**
     * Returns the image data of the file to the client.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
        // This is a JVM-wide ImageIO setting that disables its disk cache for streams; it affects
        // every ImageIO user.
        ImageIO.setUseCache(false);
        // Runs before the path is resolved, so even a path that does not exist can receive a 304.
        if (shouldCheckoutIfModifiedSince(req) && checkIfImageIsUpToDateAndSetResponseHeadersAccordingly(req, resp)) {
            return;
        }

        try {
            String filePath = getFilePath(getPathDecoded(req));
            String fileType = getFileType(filePath);
            // This is null when ImageIO has no reader for the type; readImage then falls back to
            // ImageIO.read.
            ImageReader imageReader = getAvailableImageReader(fileType);
            File file = new File(filePath);

            if (isPathInsideContentFolder(file)) {
                if (file.exists()) {
                    RenderedImage originalImage = readImage(imageReader, file);
                    RenderedImage renderedImage = renderImage(req, originalImage);
                    writeToResponse(req, resp, renderedImage, fileType);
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
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    private RenderedImage renderImage(HttpServletRequest req, RenderedImage originalImage) {
        RenderedImage renderedImage;
        // The scale parameter takes precedence, and width, height and the max values are then
        // ignored.
        if (req.getParameter("scale") != null) {
            float scale = 1.0f;
            try {
                scale = Float.parseFloat(req.getParameter("scale"));
            } catch (RuntimeException e) {
                // An unparsable scale leaves the default factor of 1.0.
                logger.debug("Failed to parse scale, will use default 1.0F");
            }
            renderedImage = imageTransformer.transform(originalImage, scale);
        } else {
            renderedImage = resizeImage(req, originalImage);
        }
        return renderedImage;
    }

    private RenderedImage resizeImage(HttpServletRequest req, RenderedImage originalImage) {
        RenderedImage renderedImage;
        int width = getIntParameter(req, "width");
        int height = getIntParameter(req, "height");
        int maxWidth = getIntParameter(req, "maxWidth");
        int maxHeight = getIntParameter(req, "maxHeight");
        boolean stretch = false;
        if ("true".equals(req.getParameter("stretch"))) {
            stretch = true;
        }
        // If both width and height are unset (≤ 0), the image is fitted within maxWidth and
        // maxHeight when both are positive, and is otherwise returned unchanged. If either is set
        // it is a fixed size, e.g. width=200 alone calls transformToFixedSize with 200 and 0.
        if (width <= 0 && height <= 0) {
            if (maxWidth > 0 && maxHeight > 0) {
                renderedImage = imageTransformer.transformToMaxSize(originalImage, maxWidth, maxHeight);
            } else {
                renderedImage = originalImage;
            }
        } else {
            renderedImage = imageTransformer.transformToFixedSize(originalImage, width, height, stretch);
        }
        return renderedImage;
    }

    /**
     * Returns 0 for a missing or non-numeric parameter, and 0 is treated as unset by resizeImage.
     */
    private int getIntParameter(HttpServletRequest req, String parameterName) {
        int value = 0;
        if (req.getParameter(parameterName) != null) {
            try {
                value = Integer.parseInt(req.getParameter(parameterName));
            } catch (RuntimeException e) {
            }
        }
        return value;
    }

    private boolean checkIfImageIsUpToDateAndSetResponseHeadersAccordingly(HttpServletRequest req, HttpServletResponse resp) {
        long modifiedSinceDateTime = req.getDateHeader("If-Modified-Since");
        Calendar modifiedTime = Calendar.getInstance();
        modifiedTime.setTimeInMillis(modifiedSinceDateTime);
        Calendar currentTime = Calendar.getInstance();
        // The header time plus 60 s is compared with now. A header 30 s old lands 30 s in the
        // future, giving 304; one 2 minutes old does not.
        modifiedTime.add(Calendar.SECOND, 60);
        if (modifiedTime.after(currentTime)) {
            resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            resp.setDateHeader("Expire", modifiedTime.getTimeInMillis());
            // Last-Modified echoes the client's own date back to it.
            resp.setDateHeader("Last-Modified", modifiedSinceDateTime);
            return true;
        }
        return false;
    }

    private RenderedImage readImage(ImageReader imageReader, File file) throws IOException {
        RenderedImage image;
        if (imageReader != null) {
            image = readImageWithImageReader(imageReader, file);
        } else {
            image = ImageIO.read(file);
        }
        return image;
    }

    private RenderedImage readImageWithImageReader(ImageReader imageReader, File file) throws IOException {
        try (ImageInputStream imageInputStream = ImageIO.createImageInputStream(file)) {
            imageReader.setInput(imageInputStream, false, false);
            // Reads the first image (index 0) with default read parameters.
            return imageReader.read(0, null);
        }
    }

    private ImageReader getAvailableImageReader(String fileType) {
        Iterator availableImageReaders = ImageIO.getImageReadersByFormatName(fileType);
        ImageReader imageReader = null;
        if (availableImageReaders.hasNext()) {
            imageReader = (ImageReader) availableImageReaders.next();
        }
        return imageReader;
    }

    /**
     * @param dateTime
     *            The date that we want to base the time from
     * @return The time + 1 minute
     */
    public Calendar addExpirationTime(Calendar dateTime) {
        // Works on a copy, so the caller's Calendar is not changed.
        Calendar changedCalendar = Calendar.getInstance();
        changedCalendar.setTime(dateTime.getTime());
        changedCalendar.add(Calendar.SECOND, 60);
        return changedCalendar;
    }

    public void writeToResponse(HttpServletRequest req, HttpServletResponse resp, RenderedImage renderedImage,
                                String suffix) throws IOException {
        resp.setContentType(mimeTypes.get(suffix));
        Calendar currentTime = Calendar.getInstance();
        resp.setDateHeader("Last-Modified", currentTime.getTimeInMillis());
        resp.setDateHeader("Expires", addExpirationTime(currentTime).getTimeInMillis());

        ServletOutputStream outputStream = resp.getOutputStream();
        // Palette PNG is used only when color=palette and the suffix is png in any letter case.
        if (suffix.toLowerCase().equals("png") && "palette".equals(req.getParameter("color"))) {
            // Specify to imageencoder, PNG format with indexed colors
            // (palette style)
            PNGEncodeParam encodeParam = new PNGEncodeParam.Palette();
            // 8-bit indexed colour without interlacing; the unset and remove calls leave out the
            // optional PNG chunks.
            encodeParam.setBitDepth(8);
            encodeParam.setInterlacing(false);
            encodeParam.unsetGamma();
            encodeParam.unsetPaletteHistogram();
            encodeParam.unsetICCProfileData();
            encodeParam.unsetSignificantBits();
            encodeParam.unsetSuggestedPalette();
            encodeParam.unsetSRGBIntent();
            encodeParam.unsetText();
            encodeParam.unsetModificationTime();
            encodeParam.unsetCompressedText();
            encodeParam.removeAllPrivateChunks();
            PNGImageEncoder encoder = (PNGImageEncoder) ImageCodec.createImageEncoder("PNG", outputStream, encodeParam);
            encoder.encode(renderedImage);
        } else if (suffix.toLowerCase().equals("jpg") || suffix.toLowerCase().equals("jpeg")) {
            JPEGEncodeParam encodeParam = new JPEGEncodeParam();
            if (req.getParameter("quality") != null) {
                // The quality parameter is parsed as a Float; non-numeric text throws, and doGet
                // turns that into a 500. Without the parameter the quality is 1.0.
                encodeParam.setQuality(new Float(req.getParameter("quality")));
            } else {
                encodeParam.setQuality(1.0f);
            }
            ImageEncoder encoder = ImageCodec.createImageEncoder("JPEG", outputStream, encodeParam);
            encoder.encode(renderedImage);
        } else {
            // Every other type goes to the ImageIO writer registered for the suffix.
            ImageIO.write(renderedImage, suffix, outputStream);
        }
        outputStream.flush();
    }

}
