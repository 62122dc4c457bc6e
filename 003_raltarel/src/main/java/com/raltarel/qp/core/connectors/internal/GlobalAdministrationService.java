/*
 * Declares the JSON administration endpoints under the /adm root for services, unit templates,
 * global units, calling rule actions, widget mappings and device types. Each method path is
 * appended to /adm, so getService answers GET /adm/services/{id}. Each {..} segment is bound to
 * the parameter whose @PathParam carries the same name. Methods returning void send no body, and
 * declared exceptions are left to the JAX-RS runtime to turn into responses.
 */
package com.raltarel.qp.core.connectors.internal;

import com.raltarel.q.administration.api.domain.UnitTemplateDTO;
import com.raltarel.qp.api.domain.GlobalUnitDTO;
import com.raltarel.qp.api.domain.RuleActionTemplateDto;
import com.raltarel.qp.api.domain.ServiceDTO;
import com.raltarel.qp.api.domain.WidgetMappingDTO;
import com.raltarel.qp.core.domain.connectors.internal.dto.SimpleDeviceTypeDTO;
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
import javax.ws.rs.core.MediaType;

@Path("/adm")
public interface GlobalAdministrationService {

    @GET
    @Path("/services/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    public ServiceDTO getService(@PathParam("id") Integer id) throws QException;

    /**
     * The new service arrives as the JSON body; the path carries no id, so any id is whatever the
     * body holds.
     */
    @POST
    @Path("/services")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceDTO createService(ServiceDTO serviceDto) throws QException;

    @GET
    @Path("/services")
    @Produces({MediaType.APPLICATION_JSON})
    public List<ServiceDTO> getServices() throws QException;

    /**
     * The id comes from the path and the replacement ServiceDTO from the JSON body; both reach the
     * implementation as separate arguments.
     */
    @PUT
    @Path("/services/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceDTO updateService(@PathParam("id") Integer id, ServiceDTO serviceDto) throws QException;

    @DELETE
    @Path("/services/{id}")
    public void deleteService(@PathParam("id") Integer id) throws QException;

    @GET
    @Path("/unitTemplates")
    @Produces({MediaType.APPLICATION_JSON})
    public List<UnitTemplateDTO> getUnitTemplates() throws QException;

    /**
     * Templates are addressed by name here, not by numeric id as the unit endpoints below are.
     */
    @GET
    @Path("/unitTemplates/{name}")
    @Produces({MediaType.APPLICATION_JSON})
    public UnitTemplateDTO getUnitTemplateByName(@PathParam("name") String name) throws QException;

    /**
     * Declares the broad Exception rather than QException, so callers of this interface must
     * handle any checked exception.
     */
    @GET
    @Path("/globalUnits")
    @Produces({MediaType.APPLICATION_JSON})
    public List<GlobalUnitDTO> getUnits() throws Exception;

    @GET
    @Path("/globalUnits/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    public GlobalUnitDTO getUnit(@PathParam("id") Integer id) throws QException;

    /**
     * This POST takes no request body; the new unit is derived from the template id in the path
     * alone.
     */
    @POST
    @Path("/globalUnits/{unitTemplateId}")
    @Produces({MediaType.APPLICATION_JSON})
    public GlobalUnitDTO createUnit(@PathParam("unitTemplateId") Integer unitTemplateId) throws QException;

    @PUT
    @Path("/globalUnits/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes(MediaType.APPLICATION_JSON)
    public GlobalUnitDTO updateUnit(@PathParam("id") Integer id, GlobalUnitDTO globalUnitDTO) throws QException;

    @DELETE
    @Path("/globalUnits/{id}")
    public void deleteUnit(@PathParam("id") Integer id) throws QException;

    /**
     * Read-only listing with no parameters; the result is a list of rule action template DTOs.
     */
    @GET
    @Path("/callingRuleActions")
    @Produces({MediaType.APPLICATION_JSON})
    public List<RuleActionTemplateDto> getCallingRuleActions() throws QException;

    @GET
    @Path("/widgets/mappings")
    @Produces({MediaType.APPLICATION_JSON})
    public List<WidgetMappingDTO> getWidgetMappings() throws QException;

    /**
     * Only reads of device types are declared on this interface, by full list or by name.
     */
    @GET
    @Path("/deviceTypes")
    @Produces({MediaType.APPLICATION_JSON})
    public List<SimpleDeviceTypeDTO> getDeviceTypes() throws QException;

    @GET
    @Path("/deviceTypes/{name}")
    @Produces({MediaType.APPLICATION_JSON})
    public SimpleDeviceTypeDTO getDeviceTypeByName(@PathParam("name") String name) throws QException;

    /**
     * Shares the /widgets/mappings path with getWidgetMappings; the HTTP method selects reading
     * (GET) or saving (PUT), and this one returns no body.
     */
    @PUT
    @Path("/widgets/mappings")
    @Consumes(MediaType.APPLICATION_JSON)
    public void updateAllowedDevicesForWidget(WidgetMappingDTO widgetMapping) throws QException;
}
