/*
 * Accepts agent, branch and printer events posted as JSON, deserialises each with Jackson and
 * hands it to the matching manager bean. It answers 200 with an empty body once the handler
 * returns. Deserialisation and handler exceptions are not caught here and propagate to the REST
 * framework.
 */
package com.raltarel.qp.stat.resources;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.constants.JmsQueueConstants;
import com.raltarel.qp.stat.BranchEventManagerBean;
import com.raltarel.qp.stat.event.BranchEvent;
import com.raltarel.qp.stat.event.agent.AgentEvent;
import com.raltarel.qp.stat.event.device.PrinterEventMessage;
import com.raltarel.qp.stat.monitoring.agent.StatAgentEventManagerBean;
import com.raltarel.qp.stat.monitoring.unitevent.StatDeviceEventManagerBean;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 
 * Stat Event handler to handle incoming AgentEvent, PrinterEventMessage
 * and BranchEvent posted as JSON.
 * 
 */
@Component
@Path("/rest/events/process")
public class StatEventProcessingResource {
        
    @Autowired
    private StatAgentEventManagerBean agentEventManager;
    
    @Autowired
    private BranchEventManagerBean branchEventManagerBean;

    @Autowired
    private StatDeviceEventManagerBean deviceManager;

    /**
     * One mapper serves all three endpoints. Jackson's ObjectMapper can be shared across
     * concurrent requests once configured, and this one keeps its default settings.
     */
    private ObjectMapper mapper = new ObjectMapper();

    @Path("/agent")
    @POST
    @Consumes("application/json")
    @Produces("text/plain")
    public Response processAgentMessage(String json) throws Throwable {
        // Agent events also carry the stat agent queue name, which the manager receives alongside
        // the event.
        agentEventManager.handleAgentEvent(mapper.readValue(json, AgentEvent.class), JmsQueueConstants.STAT_AGENT_EVENT_QUEUE_NAME);
        return Response.ok().build();
    }

    @Path("/branch")
    @POST
    @Consumes("application/json")
    @Produces("text/plain")
    public Response processBranchMessage(String json) throws Throwable {
        branchEventManagerBean.handleBranchEvent(mapper.readValue(json, BranchEvent.class));
        return Response.ok().build();
    }

    @Path("/printer")
    @POST
    @Consumes("application/json")
    @Produces("text/plain")
    public Response processDeviceMessage(String json) throws Throwable { 
        deviceManager.handlePrinterEvent(mapper.readValue(json, PrinterEventMessage.class));
        return Response.ok().build();
    }
}
