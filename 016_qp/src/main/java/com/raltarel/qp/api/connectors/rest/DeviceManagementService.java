/*
 * Declares the JAX-RS resource mounted at /dm, used to browse branches, their units and the
 * devices of each unit, and to push events and commands to units, devices and branches. Lookups
 * use GET and return JSON. Events and commands use POST with a JSON body, where event handlers
 * return nothing and command handlers return a Result. Failures surface as QException thrown by
 * the implementation.
 */
package com.raltarel.qp.api.connectors.rest;

import com.raltarel.qp.api.connectors.dto.Command;
import com.raltarel.qp.api.connectors.dto.Device;
import com.raltarel.qp.api.connectors.dto.Event;
import com.raltarel.qp.api.connectors.dto.Result;
import com.raltarel.qp.api.connectors.dto.SystemInformation;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.api.connectors.dto.TinyDevice;
import com.raltarel.qp.api.connectors.dto.TinyUnit;
import com.raltarel.qp.api.connectors.dto.Unit;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.codehaus.enunciate.jaxrs.TypeHint;

@Path(DeviceManagementService.PATH)
public interface DeviceManagementService {
    String PATH = "/dm";

    @GET
    @Path("/branches")
    @Produces({"application/json"})
    @TypeHint(TinyBranch.class)
    List<TinyBranch> getBranches()
        throws QException;

    @GET
    @Path("/branches/{branch}/units")
    @Produces({"application/json"})
    @TypeHint(TinyUnit.class)
    List<TinyUnit> getUnits(@PathParam("branch") Integer branchId)
        throws QException;

    /**
     * Unit ids are Long while branch ids are Integer; a segment that fails conversion makes the
     * runtime answer 404.
     */
    @GET
    @Path("/branches/{branch}/units/{unitId}")
    @Produces({"application/json"})
    @TypeHint(Unit.class)
    Unit getUnit(@PathParam("branch") Integer branchId, @PathParam("unitId") Long unitId)
        throws QException;

    @GET
    @Path("/branches/{branch}/units/{unitId}/devices")
    @Produces({"application/json"})
    @TypeHint(TinyDevice.class)
    List<TinyDevice> getDevices(@PathParam("branch") Integer branchId, @PathParam("unitId") Long unitId)
        throws QException;

    /**
     * A device is addressed by branch, unit and device id together.
     */
    @GET
    @Path("/branches/{branch}/units/{unitId}/devices/{deviceId}")
    @Produces({"application/json"})
    @TypeHint(TinyDevice.class)
    Device getDevice(@PathParam("branch") Integer branchId, @PathParam("unitId") Long unitId,
                     @PathParam("deviceId") Long deviceId)
        throws QException;

    /**
     * Unit and device events are keyed only by their own id in the path, without the branch; the
     * void return gives the client 204 No Content.
     */
    @POST
    @Path("/unitEvent/{unitId}")
    @Consumes({"application/json"})
    void handleUnitEvent(@PathParam("unitId") Long unitId, Event event)
        throws QException;

    /**
     * Unlike an event, a command returns a Result in the response body.
     */
    @POST
    @Path("/unitCommand/{unitId}")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    Result handleUnitCommand(@PathParam("unitId") Long unitId, Command command)
        throws QException;

    @POST
    @Path("/deviceEvent/{deviceId}")
    @Consumes({"application/json"})
    void handleDeviceEvent(@PathParam("deviceId") Long deviceId, Event event)
        throws QException;

    @POST
    @Path("/deviceCommand/{deviceId}")
    @Produces({"application/json"})
    @Consumes({"application/json"})
    Result handleDeviceCommand(@PathParam("deviceId") Long deviceId, Command command)
        throws QException;

    /**
     * System events are addressed by branch instead of by a unit or device.
     */
    @POST
    @Path("/systemEvent/{branch}")
    @Consumes({"application/json"})
    void handleSystemEvent(@PathParam("branch") Integer branchId, Event event)
        throws QException;

    @GET
    @Path("/systeminformation")
    @Produces({"application/json"})
    SystemInformation getSystemInformation()
        throws QException;
}
