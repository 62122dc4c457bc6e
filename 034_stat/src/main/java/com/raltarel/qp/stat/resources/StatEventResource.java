package com.raltarel.qp.stat.resources;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.stat.event.TinyStatFailedEvent;
import com.raltarel.qp.stat.shared.FailedEventsManager;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class lists and replays failed stat events.
 * 
 */
@Component
@Path("/rest/events")
public class StatEventResource {

    /**
     * Replays and lists stored failed events. The IDs are those that listFailedEvents returns.
     */
    @Autowired
    private FailedEventsManager failedEventsManager;

    /**
     * This method will be called via a REST call to replay failed Stat messages
     * 
     * @param eventIds
     * @throws QException
     */
    @Path("/failedEvents")
    @POST
    @Consumes("application/json")
    @Produces("text/plain")
    public void processFailedEvents(List<Long> eventIds) throws QException {
        for (Long eventIdItem : eventIds) {
            failedEventsManager.replayFailedMessage(eventIdItem);
        }
    }

    /**
     * This method will be called via a REST call to return a list all of the failed messages
     * 
     * @throws QException
     */
    @Path("/failedEvents")
    @GET
    @Produces("application/json")
    public List<TinyStatFailedEvent> listFailedEvents() throws QException {
        return failedEventsManager.getFailedEvents();
    }
}
