/*
 * Cross-checks each admin upload form against its servlet by reading the UiBinder template from
 * the source tree and posting what that form would send. The servlets are indexed by the first URL
 * pattern of their WebServlet annotation, so a form action with a slash in front finds its
 * servlet. For each template, uploadForm picks the first FormPanel whose method is post, and every
 * element with a name becomes a proxy part. post replays these parts through a proxy request that
 * records each name the servlet asks for, and the recorded names must equal the form's field names
 * exactly.
 */
package com.raltarel.q.administration.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.raltarel.qp.core.domain.CentralJpa;
import com.raltarel.qp.core.websocket.server.WebSocketServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The upload forms of the administration pages (UiBinder templates) post, as multipart requests to the servlet path
 * of their action, exactly the fields that the servlet reads.
 */
public class UploadFormFieldNamesTest {

    /**
     * The path is relative to the working directory, so the templates are found only when the test
     * runs from the folder that holds this module directory.
     */
    private static final String CLIENT = "006_administration/src/main/java/com/raltarel/q/administration/client/";

    /** Hex MD5 of the session id "s3ss10n", the XSRF token of that session. */
    private static final String TOKEN = "cae105914b9aa3f7455d9df84bb87f1d";

    @Test
    public void eachUploadFormSendsTheFieldsItsServletReads() throws Exception {
        ImportServlet importServlet = new ImportServlet();
        // ImportServlet needs a webSocketServer; this proxy answers every call with null.
        CentralJpa.inject(importServlet, "webSocketServer", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { WebSocketServer.class }, (p, m, a) -> null));
        Map<String, HttpServlet> servlets = new HashMap<>();
        for (HttpServlet servlet : new HttpServlet[] { importServlet, new WidgetUploadServlet(), new UnitTemplateUploadServlet(),
                new AgentUpdatesUploadServlet(), new LicenseResponseServlet() }) {
            servlets.put(servlet.getClass().getAnnotation(WebServlet.class).urlPatterns()[0], servlet);
        }
        for (String template : new String[] { "importexport/ImportExportView", "widgetadmin/WidgetAdministrationView",
                "unittypes/UnitTemplatesDialogWidget", "qagent/AgentProfileEditView", "license/statewidgets/FileAwaiting" }) {
            Element form = uploadForm(CLIENT + template + ".ui.xml");
            // The form must declare multipart encoding, because the servlets read its fields as
            // parts.
            assertEquals(template, "multipart/form-data", form.getAttribute("encoding"));
            HttpServlet servlet = servlets.get("/" + form.getAttribute("action"));
            assertNotNull(template + " posts to " + form.getAttribute("action"), servlet);
            Map<String, Part> parts = new HashMap<>();
            Set<String> fileFields = new HashSet<>();
            NodeList fields = form.getElementsByTagName("*");
            for (int i = 0; i < fields.getLength(); i++) {
                Element field = (Element) fields.item(i);
                // getElementsByTagName with "*" walks all descendants, so named fields inside
                // nested panels count as well.
                if (field.hasAttribute("name")) {
                    parts.put(field.getAttribute("name"), part(field.getAttribute("name")));
                    if ("g:FileUpload".equals(field.getTagName())) {
                        fileFields.add(field.getAttribute("name"));
                    }
                }
            }
            // A file field is told apart from other fields only by its g:FileUpload tag, and each
            // form must have exactly one.
            assertEquals(template + " sends one file", 1, fileFields.size());
            // The sets are compared in both directions: a form field the servlet never reads fails
            // just as much as a name the servlet reads that the form lacks.
            assertEquals(template, parts.keySet(), post(servlet, parts, fileFields));
        }
    }

    private static Element uploadForm(String template) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Turning off external DTD loading lets the templates parse without fetching the DTD named
        // in their DOCTYPE.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        NodeList forms = factory.newDocumentBuilder().parse(new File(template)).getElementsByTagName("g:FormPanel");
        for (int i = 0; i < forms.getLength(); i++) {
            Element form = (Element) forms.item(i);
            if ("post".equals(form.getAttribute("method"))) {
                return form;
            }
        }
        throw new AssertionError(template + " has no form that posts");
    }

    private static Part part(String name) {
        return (Part) Proxy.newProxyInstance(UploadFormFieldNamesTest.class.getClassLoader(), new Class<?>[] { Part.class },
                (p, m, a) -> {
                    switch (m.getName()) {
                    case "getName": return name;
                    // For any header name the part returns a form-data disposition that names the
                    // field and carries a file name.
                    case "getHeader": return "form-data; name=\"" + name + "\"; filename=\"upload.txt\"";
                    case "getInputStream": return new ByteArrayInputStream(new byte[0]);
                    default: return null;
                    }
                });
    }

    /** Posts the parts as a browser does, text fields holding the session's token; returns the field names the servlet read. */
    private Set<String> post(HttpServlet servlet, Map<String, Part> parts, Set<String> fileFields) {
        Set<String> read = new HashSet<>();
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
                    switch (m.getName()) {
                    case "getMethod": return "POST";
                    case "getContentType": return "multipart/form-data; boundary=x";
                    case "getHeader": return "Host".equals(a[0]) ? "central:8080" : "Referer".equals(a[0]) ? "http://central:8080/qsystem/administration/" : null;
                    case "getCookies": return new Cookie[] { new Cookie("JSESSIONID", "s3ss10n") };
                    case "getParts": return parts.values();
                    // getPart and getParameter both record the name they are asked for, so either
                    // way of reading a field counts as read.
                    case "getPart": read.add((String) a[0]); return parts.get(a[0]);
                    case "getParameter":
                        read.add((String) a[0]);
                        // Only non-file fields answer getParameter, and each answers with the
                        // session's token, so whichever field the servlet takes the token from
                        // passes its XSRF check.
                        return parts.containsKey(a[0]) && !fileFields.contains(a[0]) ? TOKEN : null;
                    default: return null;
                    }
                });
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletResponse.class },
                (p, m, a) -> "getWriter".equals(m.getName()) ? new PrintWriter(new StringWriter()) : null);
        try {
            servlet.service(request, response);
        } catch (Exception e) {
            // past the form fields the servlets call the central beans, which this test leaves out
        }
        return read;
    }
}
