/*
 * Declares the JSON REST resource for operation profiles at /adm/operationProfiles and the three
 * kinds of child records nested under one profile id: service groups, equipment profiles with
 * their units, and work profiles. Child paths begin with the parent profile id, so each nested
 * call carries both ids, for example DELETE /adm/operationProfiles/4/workProfiles/9. Path variable
 * names differ between methods ({id}, {profileId}, {operationProfileId}), and each @PathParam must
 * repeat the exact name used in its own method's path. Void methods answer without a body.
 */
package com.raltarel.qp.core.connectors.internal;

import com.raltarel.qp.api.domain.EquipmentProfileDto;
import com.raltarel.qp.api.domain.OperationProfileDto;
import com.raltarel.qp.api.domain.ProfileUnitDTO;
import com.raltarel.qp.api.domain.ServiceGroupDto;
import com.raltarel.qp.api.domain.WorkProfileDto;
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

@Path("/adm/operationProfiles")
public interface OperationProfileAdministrationService {

    /**
     * The name query parameter is optional; when it is absent, JAX-RS binds it as null.
     */
    @GET
    @Path("/")
    @Produces({MediaType.APPLICATION_JSON})
    List<OperationProfileDto> getOperationProfiles(@QueryParam("name") String name) throws QException;

    /**
     * A single profile addressed by its id in the path.
     */
    @GET
    @Path("/{operationProfileId}")
    @Produces({MediaType.APPLICATION_JSON})
    OperationProfileDto getOperationProfile(@PathParam("operationProfileId") Integer operationProfileId) throws
            QException;

    /**
     * The new profile comes from the JSON body, and the path carries no id.
     */
    @POST
    @Path("/")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes(MediaType.APPLICATION_JSON)
    OperationProfileDto createOperationProfile(OperationProfileDto operationProfileDto) throws QException;

    /**
     * The id comes from the path and the replacement profile from the JSON body.
     */
    @PUT
    @Path("/{operationProfileId}")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes(MediaType.APPLICATION_JSON)
    OperationProfileDto updateOperationProfile(@PathParam("operationProfileId") Integer operationProfileId,
                                               OperationProfileDto operationProfileDto) throws QException;

    @DELETE
    @Path("/{operationProfileId}")
    public void deleteOperationProfile(@PathParam("operationProfileId") Integer operationProfileId) throws QException;

    @GET
    @Path("/{id}/serviceGroups")
    @Produces({MediaType.APPLICATION_JSON})
    List<ServiceGroupDto> getServiceGroups(@PathParam("id") Integer id) throws QException;

    /**
     * Creates a group under the profile given in the path; the body holds the group fields.
     */
    @POST
    @Path("/{id}/serviceGroups")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    ServiceGroupDto createServiceGroup(@PathParam("id") Integer id, ServiceGroupDto serviceGroupDto) throws QException;

    /**
     * The group is addressed by both the profile id and the group id, named {profileId} and
     * {groupId}.
     */
    @PUT
    @Path("/{profileId}/serviceGroups/{groupId}")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes(MediaType.APPLICATION_JSON)
    ServiceGroupDto updateServiceGroup(@PathParam("profileId") Integer profileId, @PathParam("groupId") Integer groupId,
                                       ServiceGroupDto serviceGroupDto) throws QException;

    @DELETE
    @Path("/{profileId}/serviceGroups/{groupId}")
    @Produces({MediaType.APPLICATION_JSON})
    void deleteServiceGroup(@PathParam("profileId") Integer profileId, @PathParam("groupId") Integer groupId) throws
            QException;

    /**
     * Lists the equipment profiles nested under the given operation profile.
     */
    @GET
    @Path("/{operationProfileId}/equipmentProfiles")
    @Produces({MediaType.APPLICATION_JSON})
    List<EquipmentProfileDto> getEquipmentProfiles(@PathParam("operationProfileId") Integer operationProfileId) throws
            QException;

    @POST
    @Path("/{operationProfileId}/equipmentProfiles")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes(MediaType.APPLICATION_JSON)
    EquipmentProfileDto createEquipmentProfile(@PathParam("operationProfileId") Integer operationProfileId,
                                               EquipmentProfileDto equipmentProfileDto) throws QException;

    @DELETE
    @Path("/{operationProfileId}/equipmentProfiles/{equipmentProfileId}")
    void deleteEquipmentProfile(@PathParam("operationProfileId") Integer operationProfileId,
                                @PathParam("equipmentProfileId") Integer equipmentProfileId) throws QException;

    /**
     * Units sit two levels down, under the operation profile and then the equipment profile, so
     * both ids are needed.
     */
    @GET
    @Path("/{operationProfileId}/equipmentProfiles/{equipmentProfileId}/units")
    @Produces({MediaType.APPLICATION_JSON})
    List<ProfileUnitDTO> getEquipmentProfileUnits(@PathParam("operationProfileId") Integer operationProfileId,
                                                  @PathParam("equipmentProfileId") Integer equipmentProfileId) throws
            QException;

    @POST
    @Path("/{operationProfileId}/equipmentProfiles/{equipmentProfileId}/units")
    @Produces({MediaType.APPLICATION_JSON})
    ProfileUnitDTO addEquipmentProfileUnit(@PathParam("operationProfileId") Integer operationProfileId,
                                           @PathParam("equipmentProfileId") Integer equipmentProfileId,
                                           ProfileUnitDTO profileUnitDto) throws QException;

    @GET
    @Path("/{operationProfileId}/workProfiles")
    @Produces({MediaType.APPLICATION_JSON})
    List<WorkProfileDto> getWorkProfiles(@PathParam("operationProfileId") Integer operationProfileId) throws
            QException;

    /**
     * Creates a work profile under the profile in the path; the body holds the new work profile.
     */
    @POST
    @Path("/{operationProfileId}/workProfiles")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes(MediaType.APPLICATION_JSON)
    WorkProfileDto createWorkProfile(@PathParam("operationProfileId") Integer operationProfileId,
                                     WorkProfileDto workProfileDto) throws QException;

    /**
     * Addressed by both ids like the other nested deletes, and answers with no body.
     */
    @DELETE
    @Path("/{operationProfileId}/workProfiles/{workProfileId}")
    @Produces({MediaType.APPLICATION_JSON})
    void deleteWorkProfile(@PathParam("operationProfileId") Integer operationProfileId,
                           @PathParam("workProfileId") Integer workProfileId) throws QException;

    /**
     * Both ids come from the path and the replacement work profile from the JSON body.
     */
    @PUT
    @Path("/{operationProfileId}/workProfiles/{workProfileId}")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes(MediaType.APPLICATION_JSON)
    WorkProfileDto updateWorkProfile(@PathParam("operationProfileId") Integer operationProfileId,
                           @PathParam("workProfileId") Integer workProfileId,
                           WorkProfileDto workProfileDto) throws QException;
}
