/*
 * Parses template XML from a string into a DOM. The root element's width and height attributes
 * become the ticket size, and the first verticalMessageElement found anywhere below the root
 * supplies the optional message area, both wrapped in one TicketInfo.
 */
package com.raltarel.qp.surfaceexplorer.util.ticketparsing;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the ticket template XML (root ticketTemplate) for the ticket size and the first
 * vertical message element, which comes from the start page.
 */
public class TicketTemplateParser {

    /**
     * Any XML parse error, or any missing or non-numeric attribute, propagates as an exception, so
     * a TicketInfo is only returned when every needed attribute parsed.
     */
    public TicketInfo createPositionedArea(String ticketTemplateXml) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(ticketTemplateXml)));
        Element root = doc.getDocumentElement();
        PositionedArea area = null;
        // getElementsByTagName searches all descendants in document order, so with two message
        // elements only item(0) is used and the second is ignored.
        NodeList messages = root.getElementsByTagName("verticalMessageElement");
        if (messages.getLength() > 0) {
            Element message = (Element) messages.item(0);
            area = new PositionedArea(intAttribute(message, "posx"), intAttribute(message, "posy"),
                    intAttribute(message, "width"), intAttribute(message, "height"));
        }
        return new TicketInfo(intAttribute(root, "width"), intAttribute(root, "height"), area);
    }

    private int intAttribute(Element element, String name) {
        // A missing attribute gives the empty string from getAttribute, which parseInt rejects
        // with NumberFormatException. trim lets padded values such as " 40 " through as 40.
        return Integer.parseInt(element.getAttribute(name).trim());
    }
}
