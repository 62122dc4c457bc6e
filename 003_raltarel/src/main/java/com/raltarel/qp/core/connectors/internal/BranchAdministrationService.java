package com.raltarel.qp.core.connectors.internal;

import com.raltarel.qp.api.connectors.dto.BranchParameter;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.api.connectors.dto.TinyBranchGroup;
import com.raltarel.qp.api.domain.BranchUnitDTO;
import com.raltarel.qp.api.domain.SimpleBranch;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * Every resource path below is relative to AdministrationService.PATH, so the full route is "/adm"
 * plus the method's path. The JAX-RS annotations live on this interface, and the bean only
 * implements the methods. Void methods send an empty response even where a media type is declared.
 * POST /branches/publish and POST /branches/{branchId}/publish don't clash: /branches/{branchId}
 * has no POST, and the literal "publish" segment is matched before a template. Likewise POST
 * /branchgroups creates a top-level group, while POST /branchgroups/{branchGroupId} creates a
 * child of that group. In the bean, a name that is null or blank after trimming lists all branches
 * instead of searching. The key from the parameter path replaces any key in the request body.
 * Publishing a range needs both fromId and toId, and fromId must not exceed toId.
 */
@Path(AdministrationService.PATH)
public interface BranchAdministrationService {

    /**
     * Creates a new branch.
     * 
     * <p>
     * Accepts: application/json
     * <p>
     * Produces: application/json
     * 
     * @param branch branch to create
     * @return the newly created branch
     * @throws QException
     */
    @Path("/branches")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @POST
    SimpleBranch createBranch(SimpleBranch branch) throws QException;

    /**
     * Looks for one or more branches.
     * <p>
     * Accepts: none
     * <p>
     * 
     * Produces: application/json
     * 
     * @param name name to search for
     * @return A list of branches
     * @throws QException
     */
    @Path("/branches")
    @Produces(MediaType.APPLICATION_JSON)
    @GET    
    List<TinyBranch> getBranches(@QueryParam("name") String name) throws QException;
 
    /**
     * Gets a branch.
     * 
     * <p>Accepts: none
     * 
     * <p>Produces: application/json
     * 
     * @param branchId The branch id
     * @return the Branch
     * @throws QException
     */
    @Path("/branches/{branchId}")
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    SimpleBranch getBranch(@PathParam("branchId") Integer branchId) throws QException;

    /**
     * Updates a branch.
     * 
     * <p>Accepts: application/json
     * 
     * <p>Produces: application/json
     * 
     * @param branchId The branch id
     * @param branch The branch to be updated
     * @return the updated branch
     * @throws QException
     */
    @Path("/branches/{branchId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PUT
    SimpleBranch updateBranch(@PathParam("branchId") Integer branchId, SimpleBranch branch)
            throws QException;

    /**
     * Deletes a branch.
     * 
     * <p>Accepts: none
     * 
     * <p>Produces: application/json
     * @param branchId The branch id
     * @throws QException
     */
    @Path("/branches/{branchId}")
    @Produces(MediaType.APPLICATION_JSON)
    @DELETE
    void deleteBranch(@PathParam("branchId") Integer branchId) throws QException;

    /**
     * Same branch as DELETE /branches/{branchId}, but delegates to the manager's
     * deleteBranchAndRemoveFromAssignedUsers. The branch is therefore also taken off the users it
     * is assigned to. Returns nothing, so the response has no body.
     */
    @Path("/branches/{branchId}/removeusers")
    @Produces(MediaType.APPLICATION_JSON)
    @DELETE
    void deleteBranchAndRemoveFromUsers(@PathParam("branchId") Integer branchId) throws QException;

    /**
     * Retreives a branches parameters.
     * 
     * <p>Produces: application/json
     * 
     * @param branchId the branch Id
     * @return a list of parameters
     * @throws QException
     */
    @Path("/branches/{branchId}/parameters")
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    List<BranchParameter> getBranchParameters(@PathParam("branchId") Integer branchId)
            throws QException;

    /**
     * Sets a branch parameter.
     * 
     * <p>Produces: application/json
     * 
     * @param branchId the branch Id
     * @param key The parameter to change
     * @param newValue The new value 
     * @throws QException
     */
    @Path("/branches/{branchId}/parameters/{key}")
    @Produces(MediaType.APPLICATION_JSON)
    @PUT
    void setBranchParameter(@PathParam("branchId") Integer branchId,
            @PathParam("key") String key,
            BranchParameter newValue) throws QException;

    /**
     * Retrieves all units of a branch.
     * 
     * <p>Produces: application/json
     * 
     * @param branchId the branch Id
     * @return a list of BranchUnit
     * @throws QException
     */
    @Path("/branches/{branchId}/units")
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    List<BranchUnitDTO> getBranchUnits(@PathParam("branchId") Integer branchId)
            throws QException;

    /**
     * Modifies a branch unit
     * 
     * <p>produces: application/json
     * 
     * @param branchId the branch Id
     * @param branchUnitDTO the branch unit to update
     * @return the updated branch unit
     * @throws QException
     */
    @Path("/branches/{branchId}/units")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @PUT
    BranchUnitDTO updateBranchUnit(@PathParam("branchId") Integer branchId,
            BranchUnitDTO branchUnitDTO) throws QException;

    /**
     * Publishes the branches with ids from fromId to toId, or all branches
     * if either argument is missing.
     * 
     * <p>
     * Produces: text/html
     * 
     * @param fromId the first branch id to publish
     * @param toId the last branch id to publish
     * @throws QException
     */
    @Path("/branches/publish")
    @Produces(MediaType.TEXT_HTML)
    @POST
    void publishBranches(@QueryParam("fromId") Integer fromId, @QueryParam("toId") Integer toId)
            throws QException;

    /**
     * Publishes a specific branch to client.
     * <p>
     * Produces: text/html
     * 
     * @param branchId the branch id
     * @throws QException
     */
    @Path("/branches/{branchId}/publish")
    @Produces(MediaType.TEXT_HTML)
    @POST
    void publishBranch(@PathParam("branchId") Integer branchId) throws QException;

    /**
     * Retrieves all branch groups.
     * 
     * <p> produces: application/json
     * 
     * @return a list of branch groups
     * @throws QException
     */
    @Path("/branchgroups")
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    List<TinyBranchGroup> getBranchGroups() throws QException;

    /**
     * Get a specific branch group.
     * 
     * <p>produces: application/json
     * 
     * @param branchGroupId branch group id
     * @return the branch group
     * @throws QException
     */
    @Path("/branchgroups/{branchGroupId}")
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    TinyBranchGroup getBranchGroup(@PathParam("branchGroupId") Integer branchGroupId)
            throws QException;

    /**
     * Create a new top-level grouping unit (without sub-groups)
     *
     * @param branchGroup branch group to create
     * @return the newly created branch group
     * @throws QException
     */
    @Path("/branchgroups")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @POST
    TinyBranchGroup createGroupingUnit(TinyBranchGroup branchGroup) throws QException;

    /**
     * Create a sub-branch group with the given parent
     * 
     * <p>produces: application/json
     * 
     * @param branchGroupId The parent group Id
     * @param subGroup The branch group to create
     * @return the newly created branch group
     * @throws QException
     */
    @Path("/branchgroups/{branchGroupId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @POST
    TinyBranchGroup createSubGroup(@PathParam("branchGroupId") Integer branchGroupId,
            TinyBranchGroup subGroup) throws QException;

    /**
     * Updates a branch group unit
     * 
     * <p>produces: application/json
     * 
     * @param branchGroupId branch group id.
     * @param branchGroup the branch group
     * @return the updated branch group
     * @throws QException
     */
    @Path("/branchgroups/{branchGroupId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PUT
    TinyBranchGroup updateBranchGroup(@PathParam("branchGroupId") Integer branchGroupId,
            TinyBranchGroup branchGroup) throws QException;

    /**
     * Deletes a branch group unit
     * 
     * @param branchGroupId branch group id.
     * @throws QException
     */
    @Path("/branchgroups/{branchGroupId}")
    @DELETE
    void deleteBranchGroup(@PathParam("branchGroupId") Integer branchGroupId)
            throws QException;

    /**
     * Add a branch to a branch group
     * 
     * <p>produces: application/json
     * 
     * @param branchGroupId branch group id
     * @param branchId branch to add
     * @return the branch group
     * @throws QException
     */
    @Path("/branchgroups/{branchGroupId}/branches/{branchId}")
    @Produces(MediaType.APPLICATION_JSON)
    @PUT
    TinyBranchGroup addBranchToBranchGroup(@PathParam("branchGroupId") Integer branchGroupId,
            @PathParam("branchId") Integer branchId) throws QException;

    /**
     * Remove a branch from a branch group
     * 
     * <p>produces: application/json
     * 
     * @param branchGroupId branch group
     * @param branchId branch id
     * @return the branch group
     * @throws QException
     */
    @Path("/branchgroups/{branchGroupId}/branches/{branchId}")
    @Produces(MediaType.APPLICATION_JSON)
    @DELETE
    TinyBranchGroup removeBranchFromBranchGroup(@PathParam("branchGroupId") Integer branchGroupId,
            @PathParam("branchId") Integer branchId) throws QException;
}
