/*
 * Defines the version 2 REST resource under /v2, where the inherited service-scoped queries are
 * also mounted. It adds branch-centred routes: branch search by location across all services,
 * single branch details, the services and wait information of a branch, its visits, and generic
 * visit events. Ticket issuing drops the delay parameter, and ticket deletion drops the service
 * id.
 */
package com.raltarel.qp.mobile.connector;

import com.raltarel.common.geo.Branch;
import com.raltarel.qp.api.connectors.dto.ServiceWaitInfo;
import com.raltarel.qp.api.connectors.dto.VisitStatus;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.mobile.dto.Service;
import com.raltarel.qp.mobile.dto.Ticket;
import com.raltarel.qp.mobile.dto.VisitParams;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path(MobileServiceV2.PATH)
public interface MobileServiceV2 extends MobileService {
    public static final String PATH = "/v2";

    /**
     * There is no delay parameter, so V2 tickets are always issued immediately.
     */
    @POST
    @Produces("application/json")
    @Path("/services/{serviceId}/branches/{branchId}/ticket/issue")
    Ticket issueTicket(@PathParam("serviceId") Long serviceId, @PathParam("branchId") Long branchId) throws QException;

    @POST
    @Produces("application/json")
    @Consumes("application/json")
    @Path("/services/{serviceId}/branches/{branchId}/ticket/params/issue")
    Ticket issueTicket(@PathParam("serviceId") Long serviceId, @PathParam("branchId") Long branchId, VisitParams params)
            throws QException;

    /**
     * Unlike the inherited service-scoped search, this one covers branches of every service.
     */
    @GET
    @Produces("application/json")
    @Path("/branches")
    List<Branch> getBranchesForLocation(@QueryParam("longitude") Double longitude, @QueryParam("latitude") Double latitude,
            @QueryParam("radius") Integer radius) throws QException;

    /**
     * The result is ordered by distance and capped at maxNrOfBranches, with no radius.
     */
    @GET
    @Produces("application/json")
    @Path("/nearestbranches")
    List<Branch> getBranchesNearest(@QueryParam("longitude") Double longitude, @QueryParam("latitude") Double latitude,
            @QueryParam("maxNrOfBranches") Integer maxNrOfBranches) throws QException;

    /**
     * The lookup is by branch id alone, and an unknown id raises E8001 rather than returning an
     * empty Branch.
     */
    @GET
    @Produces("application/json")
    @Path("/branches/{branchId}")
    Branch getBranch(@PathParam("branchId") Long branchId) throws QException;

    /**
     * No bean override exists, because the base bean's public deleteTicket(Long, Long) already
     * matches this signature.
     */
    @DELETE
    @Path("/branches/{branchId}/ticket/{visitId}")
    void deleteTicket(@PathParam("branchId") Long branchId, @PathParam("visitId") Long visitId) throws QException;

    @GET
    @Produces("application/json")
    @Path("/branches/{branchId}/services")
    List<Service> getServices(@PathParam("branchId") Long branchId) throws QException;

    /**
     * Each entry is a copy of the visit app's ServiceWaitInfo with internal information left out.
     */
    @GET
    @Produces("application/json")
    @Path("/branches/{branchId}/services/wait-info")
    List<ServiceWaitInfo> getServicesWithWaitingInformation(@PathParam("branchId") Long branchId) throws QException;

    /**
     * The map is keyed by Long and returned as the visit app produced it.
     */
    @GET
    @Produces("application/json")
    @Path("/branches/{branchId}/visits")
    Map<Long, VisitStatus> getVisitsOnBranch(@PathParam("branchId") Long branchId) throws QException;

    /**
     * The event name comes from the path and the JSON body is read as a flat string-to-string map;
     * nothing is returned.
     */
    @POST
    @Consumes("application/json")
    @Path("/branches/{branchId}/visits/{visitId}/events/{eventName}")
    void addGenericVisitEvent(@PathParam("branchId") Long branchId, @PathParam("visitId") Long visitId, @PathParam("eventName") String eventName,
            Map<String, String> parameters) throws QException;
}
