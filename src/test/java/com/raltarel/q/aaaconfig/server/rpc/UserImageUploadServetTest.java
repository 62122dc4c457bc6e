/*
 * Drives UserImageUploadServet's doPost and doGet through dynamic-proxy requests, responses and
 * upload parts, with no servlet container. post() builds a Part answering with a given
 * Content-Disposition and bytes, wraps it in a request carrying Host and Referer headers, a
 * JSESSIONID cookie and the XSRF token parameter, and returns the text the servlet wrote: the
 * stored file name or an error key. Stored pictures are read back from USER_IMG_PATH with ImageIO,
 * and a class-level cleanup deletes them.
 */
package com.raltarel.q.aaaconfig.server.rpc;

import static org.junit.Assert.assertEquals;

import com.raltarel.qp.core.servlet.XsrfProtectedHttpServlet;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Test;

/** User pictures: uploads are checked, scaled to 120 pixels wide, cut to 150 high and served back. */
public class UserImageUploadServetTest {

    /**
     * Evaluated once at class load, before any upload can create the directory. It decides whether
     * cleanup removes only the image path or the whole media folder.
     */
    private static final boolean MEDIA_EXISTED = new File("media").exists();

    private final UserImageUploadServet servlet = new UserImageUploadServet();
    /**
     * Shared store behind the response proxy. Every set call records its first argument under the
     * method's name, and every call returns the entry stored under its own name, such as getWriter
     * or getOutputStream.
     */
    private final Map<String, Object> response = new HashMap<>();

    @AfterClass
    public static void removeUploads() throws Exception {
        // If media already existed, only USER_IMG_PATH is deleted. Otherwise the whole media
        // folder is deleted.
        FileUtils.deleteQuietly(new File(MEDIA_EXISTED ? UserImageUploadServet.USER_IMG_PATH : "media"));
    }

    @Test
    public void anUploadedPictureIsScaledStoredAndServed() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 600 by 900 RGB picture. Scaled to 120 wide it would be 180 high, so 30 rows must
        // be cut to reach 150.
        ImageIO.write(new BufferedImage(600, 900, BufferedImage.TYPE_INT_RGB), "png", png);
        // The filename carries a Windows path and an upper-case extension. The returned text,
        // trimmed, is the stored file's name under USER_IMG_PATH.
        String name = post("form-data; name=\"upload\"; filename=\"C:\\me\\Me.PNG\"", png.toByteArray()).trim();

        BufferedImage stored = ImageIO.read(new File(UserImageUploadServet.USER_IMG_PATH + name));
        assertEquals(120, stored.getWidth());
        assertEquals(150, stored.getHeight());

        ByteArrayOutputStream served = new ByteArrayOutputStream();
        // The ../../ prefix still serves the stored picture: the content type is image/png and the
        // byte count equals the stored file's size.
        servlet.doGet(request("../../" + name), response(served));
        assertEquals("image/png", response.get("setContentType"));
        assertEquals(Files.size(Paths.get(UserImageUploadServet.USER_IMG_PATH + name)), served.size());
    }

    @Test
    public void tooLargeForeignOrUnnamedFilesAreRefused() throws Exception {
        // 2048001 bytes is refused as too large, a .exe name as the wrong type, and a part without
        // a filename as nothing selected.
        assertEquals("error.imageUploadFailed.size", post("form-data; filename=\"big.png\"", new byte[2048001]).trim());
        assertEquals("error.imageSaveFailed.type", post("form-data; filename=\"tool.exe\"", new byte[1]).trim());
        assertEquals("error.imageSaveFailed.selected", post("form-data; name=\"upload\"", new byte[1]).trim());
    }

    @Test
    public void aGreyPictureWithAlphaIsScaledAndStored() throws Exception {
        // A grey colour model with alpha, non-premultiplied, one byte per component, a different
        // pixel layout from the RGB case.
        ComponentColorModel greyAlpha = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false,
                Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(greyAlpha, greyAlpha.createCompatibleWritableRaster(600, 900), false, null), "png", png);
        String name = post("form-data; name=\"upload\"; filename=\"grey.png\"", png.toByteArray()).trim();

        BufferedImage stored = ImageIO.read(new File(UserImageUploadServet.USER_IMG_PATH + name));
        assertEquals(120, stored.getWidth());
        assertEquals(150, stored.getHeight());
    }

    @Test
    public void aFileThatIsNoPictureIsRefusedAndNotKept() throws Exception {
        File images = new File(UserImageUploadServet.USER_IMG_PATH);
        // Counts files before the upload, treating a missing directory as zero files.
        int stored = images.exists() ? images.list().length : 0;
        assertEquals("error.imagesaveFailed", post("form-data; name=\"upload\"; filename=\"me.png\"", "no picture".getBytes()).trim());
        // An unchanged count shows that the bytes which failed to read as a picture were not left
        // on disk.
        assertEquals(stored, images.list().length);
    }

    private String post(String disposition, byte[] data) throws Exception {
        // The part proxy answers by method name. getHeader returns the disposition for any header
        // name, write copies the bytes to the given path, and every other call returns null.
        Part part = (Part) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Part.class }, (p, m, a) -> {
            switch (m.getName()) {
            case "getHeader": return disposition;
            // The cast to long matters: Part.getSize returns a primitive long, and an Integer from
            // the proxy would fail with ClassCastException.
            case "getSize": return (long) data.length;
            case "getInputStream": return new ByteArrayInputStream(data);
            case "write": Files.write(Paths.get((String) a[0]), data); return null;
            default: return null;
            }
        });
        Map<String, String> headers = new HashMap<>();
        // Host and Referer agree on central:8080. The request proxy serves headers by name and
        // returns null for any other.
        headers.put("Host", "central:8080");
        headers.put("Referer", "http://central:8080/qsystem/aaaconfig/");
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
                    switch (m.getName()) {
                    case "getHeader": return headers.get(a[0]);
                    case "getParameter": // hex MD5 of the session id "s3ss10n"
                        return XsrfProtectedHttpServlet.XSRF_TOKEN_FIELD.equals(a[0]) ? "cae105914b9aa3f7455d9df84bb87f1d" : null;
                    // The cookie supplies the session id the token parameter above is computed
                    // from, so changing one requires changing the other.
                    case "getCookies": return new Cookie[] { new Cookie("JSESSIONID", "s3ss10n") };
                    case "getPart": return part;
                    default: return null;
                    }
                });
        StringWriter body = new StringWriter();
        // Stored under getWriter so the response proxy hands this writer to the servlet; body then
        // holds the reply text that post returns.
        response.put("getWriter", new PrintWriter(body, true));
        servlet.doPost(request, response(null));
        return body.toString();
    }

    /**
     * Request proxy for doGet that only knows the filename parameter and returns null for
     * everything else.
     */
    private HttpServletRequest request(String filename) {
        return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
                (p, m, a) -> "getParameter".equals(m.getName()) && "filename".equals(a[0]) ? filename : null);
    }

    private HttpServletResponse response(ByteArrayOutputStream out) {
        // Each byte goes to out, which is null when this is called from post().
        response.put("getOutputStream", new ServletOutputStream() {
            public void write(int b) { out.write(b); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener listener) { }
        });
        return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletResponse.class },
                (p, m, a) -> {
                    // Setters record their first argument, so setContentType("image/png") stores
                    // image/png under setContentType for the first test to read. Getters return
                    // what is stored under their own name, or null.
                    if (m.getName().startsWith("set")) response.put(m.getName(), a[0]);
                    return response.get(m.getName());
                });
    }
}
