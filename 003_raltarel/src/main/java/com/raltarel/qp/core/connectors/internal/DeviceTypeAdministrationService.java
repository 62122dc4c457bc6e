package com.raltarel.qp.core.connectors.internal;

import com.raltarel.qp.core.domain.connectors.internal.dto.SimpleDeviceTypeDTO;
import com.raltarel.qp.exception.QException;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Device type resource at /devicetypes, outside the /adm root. Methods return a raw Response, so
 * status and body are set by the implementation; the javadocs give the entity as
 * SimpleDeviceTypeDTO. Listing and creating share "/", distinguished by GET and POST. Reading,
 * updating and deleting address one type by its integer id.
 */
@Path(DeviceTypeAdministrationService.PATH)
public interface DeviceTypeAdministrationService {

        /**
         * Root path for all device type routes, e.g. /devicetypes/{id}.
         */
        public static final String PATH = "/devicetypes";

        /**
         * Get a device type representation
         * 
         * @param id
         *            device type id
         * @return SimpleDeviceTypeDTO deviceType
         */
        @GET
        @Path(value = "/{id}")
        @Produces(MediaType.APPLICATION_JSON)
        public Response getDeviceType(
                        @PathParam(value = "id") Integer id)
                        throws QException;

        /**
         * Delete a device type representation
         * 
         * @param id
         *            device type id
         */
        @DELETE
        @Path(value = "/{id}")
        @Produces(MediaType.APPLICATION_JSON)
        public Response deleteDeviceType(
                        @PathParam(value = "id") Integer id)
                        throws QException;

        /**
         * 
         * Get a list of all device types
         * 
         * @return a list of all device types (DeviceTypeSimpleDTO)
         */
        @GET
        @Path(value = "/")
        @Produces(MediaType.APPLICATION_JSON)
        public Response getDeviceTypes() throws QException;

        /**
         * Create a new device type
         * 
         * @param dto
         *            device to be added
         */
        @POST
        @Path(value = "/")
        @Produces(MediaType.APPLICATION_JSON)
        @Consumes(MediaType.APPLICATION_JSON)
        public Response createDeviceType(SimpleDeviceTypeDTO dto)
                        throws QException;

        /**
         * Modify a device type
         * 
         * @param id
         *            device type id
         * @param dto
         *            device to be modified
         */
        @PUT
        @Path(value = "/{id}")
        @Produces(MediaType.APPLICATION_JSON)
        @Consumes(MediaType.APPLICATION_JSON)
        public Response updateDeviceType(
                        @PathParam(value = "id") Integer id,
                        SimpleDeviceTypeDTO dto) throws QException;

}
