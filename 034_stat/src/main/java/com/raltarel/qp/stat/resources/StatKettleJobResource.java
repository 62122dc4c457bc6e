package com.raltarel.qp.stat.resources;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.stat.shared.FailedJobManager;
import com.raltarel.qp.stat.shared.KettleJobManager;
import com.qmino.miredot.annotations.ReturnType;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/rest/kettleJobs")
public class StatKettleJobResource {

    private FailedJobManager failedJobsManager;
    private KettleJobManager kettleJobManager;
    /**
     * Constructor injection, so both managers are set before any request arrives.
     */
    @Autowired
    public StatKettleJobResource(FailedJobManager failedJobsManager, KettleJobManager kettleJobManager) {
        this.failedJobsManager = failedJobsManager;
        this.kettleJobManager = kettleJobManager;
    }

    /**
     * This method will return failed Kettle jobs
     *
     * @throws QException
     */
    @Path("/failed")
    @GET
    @Produces("application/json")
    public List<Long> getFailedKettleJobs() throws QException {
        return failedJobsManager.getFailedJob();
    }
    /**
     * This method will be called via a REST call to replay failed Kettle jobs
     *
     * @param jobIds
     * @throws QException
     */
    @Path("/replay")
    @POST
    @Consumes("application/json")
    @Produces("text/plain")
    public void replayKettleJobs(List<Long> jobIds) throws QException {
        for (Long job : jobIds) {
            failedJobsManager.replayJob(job);
        }
    }

    /**
     * This method will be called via a REST call to get if Kettle job is running or not
     *
     */
    @Path("/isStatJobsRunning")
    @GET
    @Produces("text/plain")
    @ReturnType("java.lang.String")
    public Response isStatJobRunning() {
        // The body is the text "true" or "false".
        return Response.status(200).entity(Boolean.toString(kettleJobManager.isStatJobRunning())).build();
    }

    /**
     * This method will stop the message listener for kettle jobs
     *
     */
    @GET
    @Path("/stopMessageListener")
    @ReturnType("java.lang.Void")
    public Response stopMessageListener() {
        kettleJobManager.stopMessageListener();
        return Response.status(200).build();
    }

    /**
     * This method will Start the message listener for kettle jobs
     *
     */
    @GET
    @Path("/startMessageListener")
    @ReturnType("java.lang.Void")
    public Response startMessageListener() {
        kettleJobManager.startMessageListener();
        return Response.status(200).build();
    }

    /**
     * This method will Pause the message listener for kettle jobs
     *
     * @param seconds. Number of seconds to pause the listener. If not provided, default value is 3600 seconds
     */
    @POST
    @Path("/pauseMessageListener")
    @ReturnType("java.lang.Void")
    public Response pauseMessageListener(@DefaultValue("3600") @QueryParam("seconds")int seconds) {
        kettleJobManager.pauseMessageListener(seconds);
        return Response.status(200).build();
    }
}
