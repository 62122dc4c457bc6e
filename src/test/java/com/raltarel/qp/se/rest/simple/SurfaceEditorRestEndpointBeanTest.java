/*
 * Drives the surface editor REST endpoint with hand-built servlet requests and proxied managers,
 * using a temporary folder as the content root. setUp wires a real file service whose system
 * manager proxy reads parameters from a map, so uploads land under the surfaces/ subdirectory of
 * that folder. The tests cover image uploads and their refusals, ticket preview pages written to
 * disk, branch filtering by profile, and the error for a device type without a surface type.
 * multipart assembles a raw multipart/form-data body that the endpoint parses from the request's
 * input stream.
 */
package com.raltarel.qp.se.rest.simple;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.raltarel.elk.cms.api.FileServiceBean;
import com.raltarel.elk.cms.singleton.FileManagerBean;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.domain.CentralJpa;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.cfm.BranchProfileJpa;
import com.raltarel.qp.core.domain.cfm.SystemConfigurationManager;
import com.raltarel.qp.core.domain.se.SurfaceTypeJpaDao;
import com.raltarel.qp.core.domain.se.SurfaceTypeManagerBean;
import com.raltarel.qp.core.domain.ticket.TicketPreviewManager;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.testsupport.CentralBeans;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.persistence.EntityManager;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The surface editor's uploads into the content directory, ticket previews and branch choice. */
public class SurfaceEditorRestEndpointBeanTest {

    /**
     * Device type numbers passed to uploadImage that decide which image rules apply: a colour PNG
     * is accepted for MEDIA_DISPLAY but refused for TICKET_PRINTER.
     */
    private static final int MEDIA_DISPLAY = 1;
    private static final int TICKET_PRINTER = 15;

    @Rule
    public TemporaryFolder content = new TemporaryFolder();

    /**
     * JUnit creates a new test instance for each test method, so the bean and anything injected
     * into it never carry over between tests.
     */
    private final SurfaceEditorRestEndpointBean bean = new SurfaceEditorRestEndpointBean();
    /**
     * Arguments captured by the preview manager proxy, keyed by their role in the call.
     */
    private final Map<String, Object> calls = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        Map<String, String> parameters = new HashMap<>();
        // The content root the file service writes under; the rule deletes the temporary folder
        // after each test.
        parameters.put("com.raltarel.qp.content.path", content.getRoot().getPath());
        parameters.put("com.raltarel.qp.content.imagetypes", "png,jpg,gif");
        parameters.put("media.content.surfaceApplicationContentPath", "surfaces/");
        // Each call on this proxy returns the map value keyed by its first argument, so a
        // parameter missing from the map yields null.
        CentralSystemManager system = (CentralSystemManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { CentralSystemManager.class }, (p, m, a) -> parameters.get(a[0]));
        FileServiceBean files = new FileServiceBean();
        files.setFileManager(new FileManagerBean());
        files.setCentralSystemManager(system);
        bean.setFileService(files);
        // The endpoint gets the same proxy as the file service, so both see one set of parameters.
        CentralJpa.inject(bean, "centralSystemManager", system);
    }

    @Test
    public void anUploadedImageIsStoredInTheSurfaceContentDirectory() throws Exception {
        byte[] png = image(BufferedImage.TYPE_INT_RGB, "png");
        // Success comes back as the string "true", and the file on disk under surfaces/ plus the
        // given name must hold exactly the uploaded bytes.
        assertEquals("true", bean.uploadImage(multipart("image", png), "logo.png", MEDIA_DISPLAY));
        assertArrayEquals(png, Files.readAllBytes(new File(content.getRoot(), "surfaces/logo.png").toPath()));
    }

    @Test
    public void uploadsOutsideTheDirectoryOfAnotherTypeOrInColourForATicketAreRefused() throws Exception {
        byte[] png = image(BufferedImage.TYPE_INT_RGB, "png");
        // The refused cases, in order: a name that climbs out of the directory, a disallowed
        // extension, a body field other than image, then a colour PNG and a colour BMP for the
        // ticket printer.
        assertEquals("false", bean.uploadImage(multipart("image", png), "../logo.png", MEDIA_DISPLAY));
        assertEquals("false", bean.uploadImage(multipart("image", png), "logo.exe", MEDIA_DISPLAY));
        assertEquals("false", bean.uploadImage(multipart("other", png), "logo.png", MEDIA_DISPLAY));
        assertEquals("false", bean.uploadImage(multipart("image", png), "logo.png", TICKET_PRINTER));
        assertEquals("false", bean.uploadImage(multipart("image", image(BufferedImage.TYPE_INT_RGB, "bmp")), "logo.bmp", TICKET_PRINTER));
        // No refused upload may leave any entry in the content root, not even the surfaces
        // directory.
        assertEquals(0, content.getRoot().list().length);
        // A one-bit BMP is accepted for the ticket printer, so the refusal above depends on the
        // image's pixel type rather than on its extension.
        assertEquals("true", bean.uploadImage(multipart("image", image(BufferedImage.TYPE_BYTE_BINARY, "bmp")), "logo.bmp", TICKET_PRINTER));
    }

    @Test
    public void everyPreviewPageIsRenderedFromTheQueryAndStoredUnderItsOwnName() throws Exception {
        // The preview manager proxy records its first two arguments and returns the same two
        // one-byte pages whatever it is given.
        CentralJpa.inject(bean, "ticketPreviewManager", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { TicketPreviewManager.class }, (p, m, a) -> {
                    calls.put("parameters", a[0]);
                    calls.put("template", a[1]);
                    return Arrays.asList(new byte[] { 1 }, new byte[] { 2 });
                }));
        // The query mixes percent-encoded values with a bare flag that has no equals sign; the
        // expected map below shows the flag is dropped and that %20 and %2B decode to a space and
        // a plus.
        HttpServletRequest request = request(m -> "getQueryString".equals(m) ? "customer=Anna%20Berg&ticket=A%2B12&flag" : null);

        List<String> pages = bean.createTicketPreview(request, "Standard");

        assertEquals("Standard", calls.get("template"));
        Map<String, String> expected = new HashMap<>();
        expected.put("customer", "Anna Berg");
        expected.put("ticket", "A+12");
        assertEquals(expected, calls.get("parameters"));
        assertEquals(2, pages.size());
        // The two pages get distinct names, and each becomes its own file in the ticketpreview
        // directory under the content root.
        assertNotEquals(pages.get(0), pages.get(1));
        assertEquals(2, new File(content.getRoot(), "ticketpreview").list().length);
    }

    @Test
    public void onlyBranchesOfTheProfileThatCentralsAgentKnowsAreOffered() throws Exception {
        BranchProfileJpa profile = new BranchProfileJpa();
        // The profile holds branches 1 and 2, while the proxy's answer for every method except
        // findBranchProfile lists 2 and 3, so only branch 2 appears in both lists.
        profile.setBranches(Arrays.asList(branch(1, "North"), branch(2, "South")));
        CentralJpa.inject(bean, "systemConfigurationManager", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { SystemConfigurationManager.class },
                (p, m, a) -> "findBranchProfile".equals(m.getName()) ? profile : Arrays.asList(branch(2, "South"), branch(3, "East"))));

        // The proxy ignores its arguments, so 4 is only passed through.
        List<TinyBranch> branches = bean.getBranches(4);

        assertEquals(1, branches.size());
        assertEquals(Integer.valueOf(2), branches.get(0).getId());
    }

    @Test
    public void resolutionsOfADeviceTypeWithoutSurfaceTypeAreRefusedAsAnInvalidSurfaceType() throws Exception {
        // A real entity manager, so the lookup for device type 9999 runs against the database.
        EntityManager em = CentralJpa.newEntityManager();
        try {
            SurfaceTypeManagerBean surfaceTypes = new SurfaceTypeManagerBean();
            CentralBeans.wire(em, surfaceTypes, new SurfaceTypeJpaDao());
            CentralJpa.inject(bean, "surfaceTypeManager", surfaceTypes);
            bean.getAvailableResolutions(9999);
            // Reached only when no exception is thrown, which fails the test.
            fail();
        } catch (QException e) {
            // The test checks the specific code, not just the exception type.
            assertEquals(QExceptionCode.E5450, e.getQExceptionCode());
        } finally {
            // Closed in finally so the entity manager is released whether or not the call threw.
            em.close();
        }
    }

    private static BranchJpa branch(int id, String name) {
        BranchJpa branch = new BranchJpa();
        branch.setId(id);
        branch.setName(name);
        return branch;
    }

    private static byte[] image(int type, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8 by 8 blank image of the given pixel type, encoded in the given format; TYPE_INT_RGB
        // is colour and TYPE_BYTE_BINARY uses one bit per pixel.
        ImageIO.write(new BufferedImage(8, 8, type), format, out);
        return out.toByteArray();
    }

    /**
     * Maps a method name to the proxy's answer, so request stubs can switch on names alone.
     */
    private interface Answer {
        Object of(String method);
    }

    private HttpServletRequest request(Answer answer) {
        // Any request method the answer does not cover yields null from the proxy.
        return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
                (p, m, a) -> answer.of(m.getName()));
    }

    private HttpServletRequest multipart(String field, byte[] data) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Boundary xyz matches the content type given below; the part's name is the form field,
        // and an empty line ends the part headers before the data.
        body.write(("--xyz\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"upload\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        body.write(data);
        // The closing delimiter is the boundary followed by two dashes.
        body.write("\r\n--xyz--\r\n".getBytes(StandardCharsets.US_ASCII));
        ByteArrayInputStream in = new ByteArrayInputStream(body.toByteArray());
        // Wraps the in-memory body; it reports finished once no bytes remain and is always ready,
        // so no read listener is needed.
        ServletInputStream stream = new ServletInputStream() {
            public int read() { return in.read(); }
            public boolean isFinished() { return in.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener listener) { }
        };
        return request(m -> {
            switch (m) {
            case "getMethod": return "POST";
            case "getContentType": return "multipart/form-data; boundary=xyz";
            // The content length covers the whole body, part headers and delimiters included.
            case "getContentLength": return body.size();
            case "getInputStream": return stream;
            default: return null;
            }
        });
    }
}
