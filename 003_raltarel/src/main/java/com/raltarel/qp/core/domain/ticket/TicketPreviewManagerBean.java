/*
 * Renders a ticket preview for a named surface application. It loads the surface, parses its
 * ticket layout into a template, serializes that template to XML, and sends a rendering command
 * through the WebSocket server to the "central" endpoint. The command's parameters combine fixed
 * placeholder system values, any values from the caller, and the XML under the key "template". The
 * result object of the response is returned as the list of picture bytes.
 */
package com.raltarel.qp.core.domain.ticket;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.domain.TicketTemplate;
import com.raltarel.qp.core.domain.se.Surface;
import com.raltarel.qp.core.domain.se.TicketElementFactoryV3;
import com.raltarel.qp.core.domain.se.TicketTemplateParser;
import com.raltarel.qp.core.domain.vm.VerticalMessageDao;
import com.raltarel.qp.core.util.CommandFactory;
import com.raltarel.qp.core.websocket.server.WebSocketServer;
import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.exception.QException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless
@Local(TicketPreviewManager.class)
public class TicketPreviewManagerBean implements TicketPreviewManager {

    @EJB
    private VerticalMessageDao vms;
    @EJB
    private WebSocketServer webSocketServer;
    /**
     * Static and shared by every bean instance. It is filled once in the static block and later
     * only read, because each call copies it into a new map.
     */
    private static Map<String, Serializable> dummyParams = new HashMap<String, Serializable>();

    static {
        dummyParams.put(TicketTemplateSystemInformationType.TICKET_ID.getName(), "A0123");
        dummyParams.put(TicketTemplateSystemInformationType.DATE.getName(), "2012-04-27");
        dummyParams.put(TicketTemplateSystemInformationType.TIME.getName(), "13:00:00");
        dummyParams.put(TicketTemplateSystemInformationType.SERVICE_NAME.getName(), "Ticket service");

    }

    /**
     * Passes null as the parameters, so only the placeholder values and the template are sent.
     */
    public List<byte[]> renderPreview(String appName) throws QException {
        return renderPreview(null, appName);
    }

    public List<byte[]> renderPreview(Map<String, Serializable> parameters, String appName) throws QException {

            Surface sa = vms.getSurfaceApplication(appName);

            TicketTemplateParser parser = new TicketTemplateParser(new TicketElementFactoryV3());
            TicketTemplate tiketTemplate = parser.parseTicketLayout(sa);
            XmlUtil xmlUtil = new XmlUtil();
            String xml = xmlUtil.java2Xml(tiketTemplate);
            Map<String, Serializable> actualParameters = new HashMap<>();
            // The defaults go in first so that caller entries with the same key replace them. For
            // example, a caller value under the ticket-id key replaces "A0123". A null or empty
            // caller map leaves only the defaults.
            actualParameters.putAll(dummyParams);
            if (parameters != null && !parameters.isEmpty()) {
                actualParameters.putAll(parameters);
            }
            // Put in last, so it overrides any caller entry that is also named "template".
            actualParameters.put("template", xml);
            Command cmd = CommandFactory.createTicketRenderingCommand(actualParameters);
            Result response = webSocketServer.sendCommand("central", cmd);
            // The result is cast to a raw List, and the element types are not checked here.
            return (List) response.getResult();


    }

    public void setWebSocketServer(WebSocketServer webSocketServer) {
        this.webSocketServer = webSocketServer;
    }
}
