/*
 * Declares the read-only JSON GET endpoints that both API versions inherit: listing services, and
 * finding branches that offer a service, either within a radius or as the nearest few to a
 * coordinate. It also fetches one branch of a service. The query parameters are boxed types, so an
 * omitted parameter arrives as null, and the implementing beans reject that with a QException
 * before doing any work.
 */
package com.raltarel.qp.mobile.connector;

import com.raltarel.common.geo.Branch;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.mobile.dto.Service;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

public interface MobileService {

    @GET
    @Produces("application/json")
    @Path("/services")
    List<Service> getServices() throws QException;

    /**
     * The radius is taken as an Integer in whatever unit the geo calculator uses, and all three
     * query parameters must be present.
     */
    @GET
    @Produces("application/json")
    @Path("/services/{serviceId}/branches")
    List<Branch> getBranchesForServiceAndLocation(
            @PathParam("serviceId") Long serviceId,
            @QueryParam("longitude") Double longitude,
            @QueryParam("latitude") Double latitude,
            @QueryParam("radius") Integer radius) throws QException;

    /**
     * The result is ordered by distance and capped at maxNrOfBranches, rather than filtered by a
     * radius.
     */
    @GET
    @Produces("application/json")
    @Path("/services/{serviceId}/nearestbranches")
    List<Branch> getNearestBranchesForServiceAndLocation(
            @PathParam("serviceId") Long serviceId,
            @QueryParam("longitude") Double longitude,
            @QueryParam("latitude") Double latitude,
            @QueryParam("maxNrOfBranches") Integer maxNrOfBranches)
            throws QException;

    @GET
    @Produces("application/json")
    @Path("/services/{serviceId}/branches/{branchId}")
    Branch getBranch(@PathParam("serviceId") Long serviceId,
                     @PathParam("branchId") Long branchId) throws QException;
}
