/*
 * Declares the JAX-RS resource mounted at /digitalsignage that serves display clients. It lists
 * branches, queues and the visits waiting in a queue, finds presentation points by device type,
 * reports a service point's status for a positional display, and reads and writes branch and
 * global variables. Every call except logout and the variable writes and delete uses GET and
 * returns JSON. An implementing class does the work and throws QException on failure.
 */
package com.raltarel.qp.api.connectors.rest;

import com.raltarel.qp.api.connectors.dto.BranchVariable;
import com.raltarel.qp.api.connectors.dto.GlobalVariable;
import com.raltarel.qp.api.connectors.dto.PresentationPoint;
import com.raltarel.qp.api.connectors.dto.ServicePointStatus;
import com.raltarel.qp.api.connectors.dto.SystemInformation;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.api.connectors.dto.TinyQueue;
import com.raltarel.qp.api.connectors.dto.TinyVisitInQueue;
import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.codehaus.enunciate.jaxrs.TypeHint;
import org.codehaus.enunciate.modules.jersey.ExternallyManagedLifecycle;

/**
 * The implementation is created and managed outside Jersey, as marked by this Enunciate
 * annotation.
 */
@ExternallyManagedLifecycle
@Path(DigitalSignageService.PATH)
public interface DigitalSignageService {
    String PATH = "/digitalsignage";

    @GET
    @Path("/branches")
    @Produces({"application/json"})
    @TypeHint(TinyBranch.class)
    List<TinyBranch> getBranches()
        throws QException;

    @GET
    @Path("/branches/{branchId}/queues")
    @Produces({"application/json"})
    @TypeHint(TinyQueue.class)
    List<TinyQueue> getQueues(@PathParam("branchId") Integer branchId)
        throws QException;

    /**
     * A queue is identified within its branch, so both ids are needed.
     */
    @GET
    @Path("/branches/{branchId}/queues/{queueId}/visits")
    @Produces({"application/json"})
    List<TinyVisitInQueue> getVisitsInQueue(@PathParam("branchId") Integer branchId, @PathParam("queueId") Integer queueId)
        throws QException;

    /**
     * deviceType is free text from the path; which types match is decided by the implementation.
     */
    @GET
    @Path("/branches/{branchId}/displayPoints/deviceTypes/{deviceType}")
    @Produces({"application/json"})
    @TypeHint(PresentationPoint.class)
    List<PresentationPoint> getPresentationPointsByDeviceType(@PathParam("branchId") Integer branchId,
                                                              @PathParam("deviceType") String deviceType)
        throws QException;

    /**
     * unitId is a String here, so any segment text is accepted and left to the implementation to
     * interpret.
     */
    @GET
    @Path("/branches/{branchId}/positionalDisplays/{unitId}/status")
    @Produces({"application/json"})
    ServicePointStatus getServicePointStatusForDisplay(@PathParam("branchId") Integer branchId,
                                                       @PathParam("unitId") String unitId)
        throws QException;

    /**
     * A PUT with no request body that reports the resulting UserStatus as JSON.
     */
    @PUT
    @Path("/logout")
    @Produces({"application/json"})
    UserStatus logout()
        throws QException;

    /**
     * Only the branch is in the path; which variable is set comes from the BranchVariable in the
     * body.
     */
    @PUT
    @Path("/branches/{branchId}/variables/variables")
    @Consumes({"application/json"})
    void setBranchVariable(@PathParam("branchId") Integer branchId, BranchVariable variable)
        throws QException;

    @GET
    @Path("/branches/{branchId}/variables/{name}")
    @Produces({"application/json"})
    BranchVariable getBranchVariable(@PathParam("branchId") Integer branchId,
                                     @PathParam("name") String name)
        throws QException;

    @GET
    @Path("/branches/{branchId}/variables")
    @Produces({"application/json"})
    @TypeHint(BranchVariable.class)
    List<BranchVariable> getBranchVariables(@PathParam("branchId") Integer branchId)
        throws QException;

    /**
     * Global variables use the same name-based scheme as branch variables, without a branch.
     */
    @GET
    @Path("/variables/{name}")
    @Produces({"application/json"})
    GlobalVariable getGlobalVariable(@PathParam("name") String name)
        throws QException;

    @PUT
    @Path("/variables")
    @Consumes({"application/json"})
    void setGlobalVariable(GlobalVariable variable)
        throws QException;

    @GET
    @Path("/variables")
    @Produces({"application/json"})
    @TypeHint(GlobalVariable.class)
    List<GlobalVariable> getGlobalVariables()
        throws QException;

    /**
     * JSON output is declared, but the method returns void, so a successful delete answers 204
     * with no body.
     */
    @DELETE
    @Path("/variables/{name}")
    @Produces({"application/json"})
    void deleteGlobalVariable(@PathParam("name") String name)
        throws QException;

    @GET
    @Path("/systemInformation")
    @Produces({"application/json"})
    SystemInformation getSystemInformation()
        throws QException;
}
