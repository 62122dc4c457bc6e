package com.raltarel.qp.core.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.Marshaller;

import org.junit.BeforeClass;
import org.junit.Test;

import com.raltarel.qp.core.xml.qagent.JiqlBranchXml;
import com.raltarel.qp.core.xml.qagent.SystemParameterXml;
import com.raltarel.qp.core.xml.ticket.v3.TicketFontXmlV3;
import com.raltarel.qp.core.xml.ticket.v3.TicketTemplatePageXmlV3;
import com.raltarel.qp.core.xml.ticket.v3.TicketTemplateXmlV3;
import com.raltarel.qp.core.xml.ticket.v3.TicketTextXmlV3;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

public class XmlUtilTest {

    private final XmlUtil xmlUtil = new XmlUtil();

    @BeforeClass
    public static void plainJaxbAccessors() {
        // JAXB RI 2.2 injects optimized accessors through ClassLoader.defineClass, closed on Java 17.
        System.setProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
    }

    private static ByteArrayInputStream in(String xml) throws Exception {
        return new ByteArrayInputStream(xml.getBytes("UTF-8"));
    }

    @Test
    public void ticketTemplateSurvivesRoundTripWithItsPagesAndElements() throws Exception {
        TicketFontXmlV3 font = new TicketFontXmlV3();
        font.setName("Arial");
        font.setSize(12);
        font.setBold(true);
        TicketTemplatePageXmlV3 page = new TicketTemplatePageXmlV3();
        page.setName("page1");
        page.setType("ticket");
        page.setTemplateElements(Arrays.asList(new TicketTextXmlV3(1, 2, 100, 20, 'L', 0, "ticketNumber", font)));
        TicketTemplateXmlV3 template = new TicketTemplateXmlV3();
        template.setId(7);
        template.setName("default");
        template.setWidth(576);
        template.setHeight(800);
        template.setTicketTemplatePages(Arrays.asList(page));

        TicketTemplateXmlV3 read = xmlUtil.xml2Java(in(xmlUtil.java2Xml(template)), TicketTemplateXmlV3.class);

        assertEquals(Integer.valueOf(7), read.getId());
        assertEquals(576, read.getWidth());
        TicketTemplatePageXmlV3 readPage = (TicketTemplatePageXmlV3) read.getTicketTemplatePages().get(0);
        TicketTextXmlV3 text = (TicketTextXmlV3) readPage.getTemplateElements().get(0);
        assertEquals("ticketNumber", text.getDataKey());
        assertEquals("Arial", text.getTicketFont().getName());
        assertEquals(true, text.getTicketFont().isBold());
    }

    @Test
    public void integrityHashFollowsTheContent() throws Exception {
        JiqlBranchXml branch = new JiqlBranchXml();
        branch.setId(3);
        branch.setParameters(Arrays.asList(new SystemParameterXml("a", "1")));
        Marshaller marshaller = XmlUtil.getMarshaller(branch);
        assertNotNull(marshaller);
        Integer hash = XmlUtil.getIntegrityHash(marshaller, branch);
        assertEquals(hash, XmlUtil.getIntegrityHash(marshaller, branch));
        branch.getParameters().get(0).setValue("2");
        List<SystemParameterXml> read = xmlUtil.xml2Java(in(xmlUtil.java2Xml(branch)), JiqlBranchXml.class).getParameters();
        assertEquals("2", read.get(0).getValue());
        if (hash.equals(XmlUtil.getIntegrityHash(marshaller, branch))) {
            fail("hash did not change with the content");
        }
    }

    @Test
    public void brokenXmlIsReportedWithItsLine() throws Exception {
        try {
            xmlUtil.xml2Java(in("<branch id=\"1\">\n<units>\n</branch>"), JiqlBranchXml.class);
            fail();
        } catch (QException e) {
            assertEquals(QExceptionCode.E5053.getCode(), e.getErrorCode());
            assertEquals("3", e.getParameters().get(1));
        }
    }
}
