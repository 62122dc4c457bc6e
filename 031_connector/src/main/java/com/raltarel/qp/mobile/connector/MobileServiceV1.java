/*
 * Defines the version 1 REST resource at the root path, adding ticket issuing, disposal and
 * deletion to the inherited service and branch queries. All its routes are nested under a service
 * and a branch.
 */
package com.raltarel.qp.mobile.connector;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.mobile.dto.Ticket;
import com.raltarel.qp.mobile.dto.VisitParams;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path(MobileServiceV1.PATH)
public interface MobileServiceV1 extends MobileService {
    /**
     * The root path means the inherited MobileService GETs are served unversioned here.
     */
    public static final String PATH = "/";

    /**
     * The delay is an optional query parameter, and only a positive value makes the issued visit
     * delayed.
     */
    @POST
    @Produces("application/json")
    @Path("/services/{serviceId}/branches/{branchId}/ticket/issue")
    Ticket issueTicket(@PathParam("serviceId") Long serviceId, @PathParam("branchId") Long branchId, @QueryParam("delay") Integer delay)
            throws QException;

    /**
     * The JSON body becomes VisitParams, whose parameter map is attached to the created visit.
     */
    @POST
    @Produces("application/json")
    @Consumes("application/json")
    @Path("/services/{serviceId}/branches/{branchId}/ticket/params/issue")
    Ticket issueTicket(@PathParam("serviceId") Long serviceId, @PathParam("branchId") Long branchId, @QueryParam("delay") Integer delay,
            VisitParams params) throws QException;

    /**
     * This POST route gives clients that cannot send DELETE the same removal as deleteTicket.
     */
    @POST
    @Produces("application/json")
    @Path("/services/{serviceId}/branches/{branchId}/ticket/{visitId}/dispose")
    void disposeTicket(@PathParam("serviceId") Long serviceId, @PathParam("branchId") Long branchId, @PathParam("visitId") Long visitId)
            throws QException;

    /**
     * The serviceId is in the path for symmetry, but the implementation ignores it.
     */
    @DELETE
    @Path("/services/{serviceId}/branches/{branchId}/ticket/{visitId}")
    void deleteTicket(@PathParam("serviceId") Long serviceId, @PathParam("branchId") Long branchId, @PathParam("visitId") Long visitId)
            throws QException;
}
