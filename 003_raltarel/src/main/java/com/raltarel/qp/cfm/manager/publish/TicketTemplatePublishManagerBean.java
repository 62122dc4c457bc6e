/*
 * Answers a queue agent's ticket-templates request with an XML list of the central surface ticket
 * layouts it needs. The handler reads the requested ticket XML version, picks the element factory
 * for it, and getTicketTemplates loads every central ticket id together with the agent's "tickets"
 * map of id to modify time. createTicketTemplatesXml picks the layout-list class that matches the
 * factory. It adds each ticket the agent lacks or holds an older copy of, parsed through a
 * TicketTemplateParser, and serializes the list with the lazily created XmlUtil.
 */
package com.raltarel.qp.cfm.manager.publish;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.domain.TicketTemplate;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.domain.se.SurfaceCentralDao;
import com.raltarel.qp.core.domain.se.SurfaceTicket;
import com.raltarel.qp.core.domain.se.TicketElementFactory;
import com.raltarel.qp.core.domain.se.TicketElementFactoryV1;
import com.raltarel.qp.core.domain.se.TicketElementFactoryV2;
import com.raltarel.qp.core.domain.se.TicketElementFactoryV3;
import com.raltarel.qp.core.domain.se.TicketTemplateParser;
import com.raltarel.qp.core.event.jms.MessageSender;
import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.XmlUtil.Xml;
import com.raltarel.qp.core.xml.qagent.JiqlTicketLayoutListXml;
import com.raltarel.qp.core.xml.qagent.intf.JiqlTicketLayoutList;
import com.raltarel.qp.core.xml.qagent.v2.JiqlTicketLayoutListXmlV2;
import com.raltarel.qp.core.xml.qagent.v3.JiqlTicketLayoutListXmlV3;
import com.raltarel.qp.exception.QException;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class TicketTemplatePublishManagerBean implements TicketTemplatePublishManager {
    private final Logger log = LoggerFactory.getLogger(TicketTemplatePublishManagerBean.class.getName());

    @EJB
    private SurfaceCentralDao surfaceCentralDao;
    @EJB
    private MessageSender messageSender;

    private XmlUtil xmlUtil;

    @Override
    public QPResult handleCmdTicketTemplatesGet(Command cmd) throws QException {
        // The agent id read here is used only in the debug log below.
        String qAgentId = cmd.getParameter("qAgentId").toString();

        int ticketXmlVersion = getTicketXmlVersion(cmd);

        if (log.isDebugEnabled()) {
            log.debug("handleGetSurfacesCommand, CMD_GET_TICKET_TEMPLATES, QAgent {}, Version {}", qAgentId,
                    ticketXmlVersion);
        }

        // Versions 1, 2 and 3 each get their own factory; any other number, such as 0 or 4, falls
        // back to the V1 factory, as a missing parameter does.
        switch (ticketXmlVersion) {
        case 1:
            return getTicketTemplates(cmd, new TicketElementFactoryV1());

        case 2:
            return getTicketTemplates(cmd, new TicketElementFactoryV2());

        case 3:
            return getTicketTemplates(cmd, new TicketElementFactoryV3());

        default:
            return getTicketTemplates(cmd, new TicketElementFactoryV1());
        }

    }

    /**
     * Returns the "ticketVersion" parameter, or 1 when the command carries none; a value that is
     * present must be an Integer for the cast.
     */
    private int getTicketXmlVersion(Command cmd) {
        int ticketXmlVersion = 1;
        Object ticketXmlVersionObj = cmd.getParameter("ticketVersion");
        if (ticketXmlVersionObj != null) {
            ticketXmlVersion = (Integer) ticketXmlVersionObj;
        }
        return ticketXmlVersion;
    }

    private QPResult getTicketTemplates(Command cmd, TicketElementFactory ticketElementFactory) throws QException {

        List<Integer> centralTicketTemplateIds = surfaceCentralDao.getAllSurfaceTickets();
        // Keys are ticket ids as strings and values are numbers giving the modify time of the
        // agent's copy, compared in addTicketTemplateToList.
        Map<String, Serializable> qagentTicketsMap = (Map<String, Serializable>) cmd.getParameter("tickets");

        String xml = createTicketTemplatesXml(centralTicketTemplateIds, qagentTicketsMap, ticketElementFactory);

        return new QPResult(xml);
    }

    protected String createTicketTemplatesXml(List<Integer> centralTicketTemplateIds,
            Map<String, Serializable> qagentTicketsMap, TicketElementFactory ticketElementFactory) throws QException {
        Xml ticketLayoutList = null;

        // The layout-list class must match the factory version; an unrecognized factory subclass
        // gets the V1 list and a warning.
        if (ticketElementFactory instanceof TicketElementFactoryV1) {
            ticketLayoutList = new JiqlTicketLayoutListXml();
        } else if (ticketElementFactory instanceof TicketElementFactoryV2) {
            ticketLayoutList = new JiqlTicketLayoutListXmlV2();
        } else if (ticketElementFactory instanceof TicketElementFactoryV3) {
            ticketLayoutList = new JiqlTicketLayoutListXmlV3();
        } else {
            log.warn("Unknown ticket element factory specified. Defaulting to ticket layout V1");
            ticketLayoutList = new JiqlTicketLayoutListXml();
        }

        // A null id list yields an empty layout list, which is still serialized and returned.
        if (centralTicketTemplateIds != null) {
            for (Integer surfaceTicketId : centralTicketTemplateIds) {
                addTicketTemplateToList(qagentTicketsMap, (JiqlTicketLayoutList) ticketLayoutList, surfaceTicketId,
                        ticketElementFactory);
            }
        }

        String xml = getXMLUtil().java2Xml(ticketLayoutList);

        return xml;
    }

    protected void addTicketTemplateToList(Map<String, Serializable> qagentTicketsMap,
            JiqlTicketLayoutList ticketLayoutList, Integer ticketId, TicketElementFactory ticketElementFactory)
            throws QException {
        SurfaceTicket surfaceTicket = (SurfaceTicket) surfaceCentralDao.findById(ticketId);
        // The agent's map is keyed by the id as a string, so the lookup uses toString rather than
        // the Integer.
        String ticketKey = ticketId.toString();
        if (qagentTicketsMap.containsKey(ticketKey)) {
            // Both times are cut to whole seconds before the comparison, so differences under a
            // second count as unchanged: central 1,500,999 ms and agent 1,500,200 ms both give
            // 1500, and the ticket is left out.
            long centralAppModifyTime = surfaceTicket.getModifyTime().getTime() / 1000;
            long qagentAppModifyTime = ((Number) qagentTicketsMap.get(ticketKey)).longValue() / 1000;

            // A ticket is resent only when the central copy is strictly newer; an equal or later
            // agent time keeps it out of the list.
            if (centralAppModifyTime > qagentAppModifyTime) {
                TicketTemplate ticketTemplateXml = createTicketTemplateXml(surfaceTicket, ticketElementFactory);
                ticketLayoutList.addTicketLayout(ticketTemplateXml);
            }
        } else {
            // Tickets the agent does not report at all are always included.
            TicketTemplate ticketTemplateXml = createTicketTemplateXml(surfaceTicket, ticketElementFactory);
            ticketLayoutList.addTicketLayout(ticketTemplateXml);
        }
    }

    private TicketTemplate createTicketTemplateXml(SurfaceTicket surfaceTicket,
            TicketElementFactory ticketElementFactory) {
        // A new parser is built for each ticket, bound to the factory of the chosen version.
        TicketTemplateParser ticketTemplateParser = new TicketTemplateParser(ticketElementFactory);
        return ticketTemplateParser.parseTicketLayout(surfaceTicket);
    }

    /**
     * Returns the internal {@link XmlUtil} instance, or creates it if it does
     * not already exist.
     * 
     * @return the internal XML helper object
     */
    private XmlUtil getXMLUtil() {
        if (xmlUtil == null) {
            xmlUtil = new XmlUtil();
        }

        return xmlUtil;
    }
}
