/*
 * Validates an uploaded widget archive in three steps. The file name must end in .wgt, and
 * config.xml must parse and hold exactly one widget element. That element's id must yield the file
 * name. Each failure raises a QException with its own code, and nothing is stored here.
 */
package com.raltarel.qp.core.widget.validation;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Checks an uploaded widget package (.wgt, a zip file) before it is stored: its config.xml must
 * hold exactly one &lt;widget&gt; element whose id, after its last '/', names the file.
 */
public class WidgetValidator {

    private static final String CONFIG_XML = "config.xml";

    public static void validateWidget(String fileName, byte[] data) throws QException {
        // This extension check ignores case, but the later file name comparison does not.
        if (fileName == null || !fileName.toLowerCase().endsWith(".wgt")) {
            throw new QException(QExceptionCode.E7020);
        }
        Element widget = getWidgetElement(readConfig(data));
        if (!widget.hasAttribute("id")) {
            throw new QException(QExceptionCode.E7024);
        }
        String id = widget.getAttribute("id").trim();
        if (id.isEmpty()) {
            throw new QException(QExceptionCode.E7025);
        }
        // For example, id "widgets/clock" expects clock.wgt. An id without '/' is used whole,
        // since lastIndexOf returns -1.
        String expectedFileName = id.substring(id.lastIndexOf('/') + 1) + ".wgt";
        if (!expectedFileName.equals(fileName)) {
            throw new QException(QExceptionCode.E7022, fileName, id);
        }
    }

    private static Document readConfig(byte[] data) throws QException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            ZipEntry entry;
            // Only an entry named exactly config.xml at the archive root matches; a copy inside a
            // folder is ignored.
            while ((entry = zip.getNextEntry()) != null) {
                if (CONFIG_XML.equals(entry.getName())) {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    factory.setNamespaceAware(true);
                    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                    // Any DOCTYPE makes parsing fail, so no entity declared in the archive is ever
                    // expanded.
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    return factory.newDocumentBuilder().parse(zip);
                }
            }
        } catch (IOException | RuntimeException | javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
            // Read and parse failures, including a malformed zip, become E7023 carrying the
            // cause's message.
            throw new QException(e, "QPCore", QExceptionCode.E7023, String.valueOf(e.getMessage()));
        }
        throw new QException(QExceptionCode.E7023, CONFIG_XML + " not found");
    }

    private static Element getWidgetElement(Document config) throws QException {
        // The '*' matches widget elements in any namespace, and nested ones also count toward the
        // total.
        NodeList widgets = config.getElementsByTagNameNS("*", "widget");
        if (widgets.getLength() != 1) {
            throw new QException(QExceptionCode.E7021);
        }
        return (Element) widgets.item(0);
    }
}
