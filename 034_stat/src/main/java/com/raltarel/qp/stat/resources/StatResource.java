/*
 * Receives stat messages as JSON, upgrades older-format messages to the version 2 model, and
 * passes them to StatManager together with the client dimension key. It also replays stored failed
 * messages by id through the same conversion. Both endpoints follow the same order: deserialise,
 * get the client key, then hand off. If either of the first two steps fails, they answer with a
 * server error and a short text. The client key is fetched once and cached for the life of the
 * bean.
 */
package com.raltarel.qp.stat.resources;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.stat.StatManager;
import com.raltarel.qp.stat.db.dim.dao.DimClientDAO;
import com.raltarel.qp.stat.json.StatMessage;
import com.raltarel.qp.stat.json.v2.StatMessageV2;
import com.raltarel.qp.stat.util.StatMessageVersionUtil;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/")
public class StatResource {

    private static final Logger log = LoggerFactory.getLogger(StatResource.class);

    /**
     * Null until the first successful lookup; read and written only inside the synchronized
     * getClientId.
     */
    private Long cachedDimClientId = null;

    private ObjectMapper mapper = new ObjectMapper();

    @Autowired
    private DimClientDAO dimClientDAO;

    @Autowired
    private StatManager statManager;

    @Path("message")
    @POST
    @Consumes("application/json")
    @Produces("text/plain")
    public Response processMessage(String json) {
        log.debug("Received stat message: {}", json);
        StatMessageV2 message = null;
        Long clientKey = null;
        try {
            message = convertStatMessageToLatestFormat(json);
        } catch (Exception e) {
            log.error("Error deserialising JSON.", e);
            return Response.serverError().entity("Invalid JSON").build();            
        }

        try {
            clientKey = getClientId();
        } catch (Exception x) {
            log.error("Error creating / fetching client dimension.", x);
            return Response.serverError().entity("Persistence error").build();
        }
        statManager.handleStatMessage(message, clientKey);
        return Response.ok().build();
    }

    /**
     * This method will be called via a REST call to replay a failed Stat message
     * 
     * @param msgId
     * @return
     */
    @Path("reload")
    @POST
    @Consumes("text/plain")
    @Produces("text/plain")
    public Response reloadFailedMessage(String msgId) {

        // A non-numeric body makes parseInt throw NumberFormatException, which this method does
        // not catch.
        Integer failedMessagesId = Integer.parseInt(msgId);
        StatMessageV2 message = null;
        Long clientKey = null;

        String json = statManager.getFailedMessage(failedMessagesId);
        // An unknown id gets 200 with a message rather than an error status.
        if (json == null) {
            return Response.ok().entity("ID not found").build();
        }

        try {
            message = convertStatMessageToLatestFormat(json);
        } catch (Exception e) {
            log.error("Error deserialising JSON.", e);
            return Response.serverError().entity("Invalid JSON").build();
        }

        try {
            clientKey = getClientId();
        } catch (Exception x) {
            log.error("Error creating / fetching client dimension.", x);
            return Response.serverError().entity("Persistence error").build();
        }
        statManager.reloadStatMessage(failedMessagesId, message, clientKey);

        return Response.ok().build();
    }

    private StatMessageV2 convertStatMessageToLatestFormat(String json) throws Exception {
        StatMessageV2 messageV2 = null;
        // The version is detected by a plain substring search of the raw text, so the key
        // appearing anywhere, even inside a value, selects the version 2 path.
        if (json.contains("client_version")) {
            log.debug("Stat message version: 2");
            messageV2 = deserialiseJsonV2(json);
        } else {
            log.debug("Stat message version 1. Converting message to version 2");
            StatMessage message = deserialiseJson(json);
            messageV2 = StatMessageVersionUtil.convertStatMessageV1ToV2(message);
        }
        return messageV2;
    }

    private StatMessage deserialiseJson(String json) throws Exception {
        StatMessage message = null;
        message = mapper.readValue(json, StatMessage.class);
        return message;
    }

    private StatMessageV2 deserialiseJsonV2(String json) throws Exception {
        StatMessageV2 message = null;
        message = mapper.readValue(json, StatMessageV2.class);
        return message;
    }

    /**
     * Synchronized so that concurrent first requests make only one getOrCreateClientKey call. If
     * the DAO throws, the field stays null and the next call tries again.
     */
    private synchronized Long getClientId() {
        if (cachedDimClientId == null) {
            cachedDimClientId = dimClientDAO.getOrCreateClientKey();
        }
        return cachedDimClientId;
    }
}
