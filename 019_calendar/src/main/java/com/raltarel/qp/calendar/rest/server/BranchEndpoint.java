/*
 * Serves the branch REST resource: it searches, lists, reads, creates, updates and deletes
 * branches, lists a branch's services, resources and resource groups, returns the time zone IDs
 * and starts a branch sync through BranchSync. The request scope gives each HTTP request its own
 * instance, with the DAOs, the sync component and the internal EntityMapper injected into it.
 * Every handler that addresses one branch by id loads it first and passes it to
 * verifyThatUserHasAccessToBranch, which returns a 404 or 403 response to send back, or null to go
 * on. List handlers instead drop the branches the user may not see through getAssignedBranches,
 * and the EntityMapper shapes every result using the query parameters.
 */
package com.raltarel.qp.calendar.rest.server;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.dao.AppointmentDao;
import com.raltarel.qp.calendar.dao.AppointmentProfileDao;
import com.raltarel.qp.calendar.dao.BranchDao;
import com.raltarel.qp.calendar.dao.ResourceDao;
import com.raltarel.qp.calendar.dao.ResourceGroupDao;
import com.raltarel.qp.calendar.dao.ServiceDao;
import com.raltarel.qp.calendar.model.AppointmentProfile;
import com.raltarel.qp.calendar.model.Branch;
import com.raltarel.qp.calendar.model.Resource;
import com.raltarel.qp.calendar.model.ResourceGroup;
import com.raltarel.qp.calendar.model.Service;
import com.raltarel.qp.calendar.rest.response.EntityMapper;
import com.raltarel.qp.calendar.sync.BranchSync;
import com.raltarel.qp.calendar.util.ResponseBuilder;
import com.raltarel.qp.core.aaa.util.SecurityUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("request")
@Path("/v1/branches")
public class BranchEndpoint {

    private static final Logger log = LoggerFactory.getLogger(BranchEndpoint.class);

    /**
     * Injected per request and the only source of query parameters, which are handed both to the
     * DAOs as criteria and to the EntityMapper for shaping the output.
     */
    @Context
    protected UriInfo uriInfo;

    @Autowired(required = true)
    BranchDao dao;

    @Autowired(required = true)
    ServiceDao serviceDao;

    @Autowired(required = true)
    ResourceDao resourceDao;

    @Autowired(required = true)
    ResourceGroupDao resourceGroupDao;

    @Autowired
    AppointmentProfileDao appointmentProfileDao;

    @Autowired
    AppointmentDao appointmentDao;

    @Autowired
    BranchSync branchSync;

    @Qualifier("internalEntityMapper")
    @Autowired
    EntityMapper entityMapper;

    @GET
    @Path("/search")
    @Produces(MediaType.APPLICATION_JSON)
    public Response find() throws CalException {
        // The same query parameters serve as the LIKE search criteria and as the mapper options
        // for the response.
        final MultivaluedMap<String, String> criterias = uriInfo.getQueryParameters();
        List<Branch> allBranches = dao.searchWithLike(criterias);
        List<Branch> branches = getAssignedBranches(allBranches);
        return Response.ok(entityMapper.buildArrayResponse(Branch.class, branches, criterias)).build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response create(Branch entity) throws CalException {
        // Create runs no branch permission check, and the stored branch is read back by its new id
        // so the response shows what was persisted rather than the request body.
        entity = dao.create(entity);
        return Response.ok(entityMapper.buildEntity(dao.findById(entity.getId()), uriInfo.getQueryParameters())).build();
    }

    @DELETE
    @Path("/{id:[0-9][0-9]*}")
    public Response deleteById(@PathParam("id") Long id) throws CalException {
        Branch branch = dao.findById(id);

        // A missing branch comes back as null and is answered with 404 here, before
        // branch.getPublicId() below could be called on null.
        Response response = verifyThatUserHasAccessToBranch(branch);
        if (response != null) {
            return response;
        }

        //Check which appointment profiles are using this branch (looked up by publicId)
        List<AppointmentProfile> appointmentProfilesForBranch = appointmentProfileDao.getAppointmentProfilesForBranch(branch.getPublicId());
        // Appointments are counted by the internal id, while the profiles above are looked up by
        // the public id.
        Integer appointmentCount = appointmentDao.getAppointmentCountForBranch(branch.getId());

        // Any reference blocks the delete: for example 0 profiles and 2 appointments still give
        // the error, with the counts 0 and 2 filled into the message.
        if ((appointmentProfilesForBranch.size() > 0) || (appointmentCount > 0)) {
            // There are elements referencing this Branch so it cannot be deleted.
            return ResponseBuilder.serverError("error.delete.branch", "Could not delete Branch '{0}', it is referenced by {1} appointment profile(s) and/or {2} appointment(s)", branch.getName(), appointmentProfilesForBranch.size(), appointmentCount);
        } else {
            // Safe to delete.
            dao.deleteById(branch.getId());
            return Response.noContent().build();
        }
    }

    @GET
    @Path("/{id:[0-9][0-9]*}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response findById(@PathParam("id") Long id) throws CalException {
        Branch branch = dao.findById(id);

        Response response = verifyThatUserHasAccessToBranch(branch);
        if (response != null) {
            return response;
        }

        return Response.ok(entityMapper.buildResponse(branch, uriInfo.getQueryParameters())).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response listAll() throws CalException {
        MultivaluedMap<String, String> params = null;
        params = uriInfo.getQueryParameters();
        List<Branch> allBranches = dao.getAll(params);
        List<Branch> branches = getAssignedBranches(allBranches);
        return Response.ok(entityMapper.buildArrayResponse(Branch.class, branches, uriInfo.getQueryParameters())).build();
    }

    @PUT
    @Path("/{id:[0-9][0-9]*}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response update(@PathParam("id") Long id, Branch branch) throws CalException {

        // Access is judged on the stored branch, not on the request body, so a body cannot change
        // the qpId that the check looks at.
        Branch branchFromDb = dao.findById(id);

        Response response = verifyThatUserHasAccessToBranch(branchFromDb);
        if (response != null) {
            return response;
        }

        // The path id wins over any id in the body, and the created value is copied from the
        // stored row, so the creation value is kept whatever the body carries; this runs only
        // after the null check, so getCreated is never called on a missing branch.
        branch.setId(id);
        branch.setCreated(branchFromDb.getCreated());
        branch = dao.update(branch);
        return Response.ok(entityMapper.buildEntity(branch, uriInfo.getQueryParameters())).build();
    }

    @GET
    @Path("/{id:[0-9][0-9]*}/services")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getServicesForBranch(@PathParam("id") Long id) throws CalException {

        // The branch is loaded only for the 404/403 check; the services themselves are queried by
        // the path id.
        Branch branch = dao.findById(id);

        Response response = verifyThatUserHasAccessToBranch(branch);
        if (response != null) {
            return response;
        }

        MultivaluedMap<String, String> params = uriInfo.getQueryParameters();
        List<Service> entities = serviceDao.getServicesForBranch(id, params);
        return Response.ok(entityMapper.buildArrayResponse(Service.class, entities, params)).build();
    }

    @GET
    @Path("/{id:[0-9][0-9]*}/resources")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getResourcesForBranch(@PathParam("id") Long id) throws CalException {
        Branch branch = dao.findById(id);

        Response response = verifyThatUserHasAccessToBranch(branch);
        if (response != null) {
            return response;
        }

        MultivaluedMap<String, String> params = uriInfo.getQueryParameters();
        List<Resource> resources = resourceDao.getResourcesForBranch(id, params);
        return Response.ok(entityMapper.buildArrayResponse(Resource.class, resources, params)).build();
    }

    @GET
    @Path("/{id:[0-9][0-9]*}/resourcegroups")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getResourceGroupsForBranch(@PathParam("id") Long id) throws CalException {
        Branch branch = dao.findById(id);

        Response response = verifyThatUserHasAccessToBranch(branch);
        if (response != null) {
            return response;
        }

        MultivaluedMap<String, String> params = uriInfo.getQueryParameters();
        List<ResourceGroup> resources = resourceGroupDao.getResourceGroupsForBranch(id, params);
        return Response.ok(entityMapper.buildArrayResponse(ResourceGroup.class, resources, params)).build();
    }

    @GET
    @Path("/timezones")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTimeZones() {
        // Sorted so that clients always get the IDs in alphabetical order; this handler has no
        // access check and ignores the query parameters.
        String[] zones = TimeZone.getAvailableIDs();
        Arrays.sort(zones);
        return Response.ok(zones).build();
    }

    @POST
    @Path("/sync")
    public Response syncBranches() throws CalException {
        // The sync runs inside the request, so the text reply is sent only after sync returns, and
        // a CalException from it propagates to the caller.
        branchSync.sync();
        return Response.ok("Branches synced from Orchestra").build();
    }

    /**
     * Keeps a branch when it has no qpId or when the current user holds the "calendar-client"
     * permission for that qpId. For example, branches with qpIds null, 5 and 7 for a user
     * permitted only on 5 give the first two. The result is always a new list, and it is empty for
     * null or empty input.
     */
    private List<Branch> getAssignedBranches(List<Branch> allBranches) {
        List<Branch> branches = new ArrayList<>();
        if (allBranches != null && !allBranches.isEmpty()) {
            for (Branch branch : allBranches) {
                if (branch.getQpId() == null || SecurityUtil.hasPermission("calendar-client", branch.getQpId())) {
                    branches.add(branch);
                }
            }
        }
        return branches;
    }

    /**
     * If user cant access branch method will return an Response back to end user with proper error message
     * If user has permissions on branch, Null will be returned and action will continue as normal.
     *
     */
    protected Response verifyThatUserHasAccessToBranch(Branch branch) throws CalException {
        // 404 with no body, which also shields callers from using a null branch after this check.
        if (branch == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }


        // Same rule as getAssignedBranches: a branch without a qpId is open to every user, and
        // otherwise a missing permission gives 403 naming the user, branch id and name.
        if (branch.getQpId() != null && !SecurityUtil.hasPermission("calendar-client", branch.getQpId())) {
            return ResponseBuilder.generateError(Response.Status.FORBIDDEN, "user.not.permitted.on.branch", "User '{0}', is not permitted on branch with id {1} and name {2}", SecurityUtil.getCurrentUserName(), branch.getId(), branch.getName());
        }

        // Null is the signal to the caller to carry on with the action.
        return null;
    }

}
