/*
 * Declares the JAX-RS contract under /eventqueue: pausing, resuming and querying a named event
 * queue, adding a test message to it, scheduling pause and resume times, and triggering an
 * end-of-day event. Queue-specific operations take the queue name from the URL path, while the two
 * schedule operations read a JSON DataUploadScheduleItem body.
 */
package com.raltarel.qp.jiql.core.connectors;

import com.raltarel.qp.jiql.core.stat.DataUploadScheduleItem;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path(EventQueueService.PATH)
public interface EventQueueService {


    public static final String PATH = "/eventqueue";

    @Path("/{queueName}/pause")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, String> pauseQueue(@PathParam("queueName") String queueName);

    @Path("/{queueName}/resume")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, String> resumeQueue(@PathParam("queueName") String queueName);

    @Path("/{queueName}/status")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, String> statusQueue(@PathParam("queueName") String queueName);
    
    /**
     * Neither schedule endpoint names a queue; each sends only the schedule item.
     */
    @Path("/pause/schedule")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public void schedulePause(DataUploadScheduleItem item);

    @Path("/resume/schedule")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public void scheduleResume(DataUploadScheduleItem item);
    
    /**
     * Takes no request body; the message content is chosen by the implementation.
     */
    @Path("/{queueName}/addmessage")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public void addMessage(@PathParam("queueName") String queueName);
    
    @Path("/endOfDay")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public void sendEndOfDayEvent() throws Exception;

    /**
     * The time stamp arrives as a raw path string and is passed on without conversion at this
     * layer.
     */
    @Path("/endOfDay/{timeStamp}")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public void sendEndOfDayEvent(@PathParam("timeStamp") String timeStamp) throws Exception;
}
