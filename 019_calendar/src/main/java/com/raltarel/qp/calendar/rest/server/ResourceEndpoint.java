/*
 * Serves HTTP endpoints under /v1/resources for creating, reading, updating, deleting and
 * searching resources, plus listing a resource's services and appointments and checking how many
 * resources in a resource group are available. Each handler reads the request's query parameters
 * from the injected uriInfo. It hands the work to ResourceDao or AppointmentDao, then wraps the
 * result with the internal EntityMapper, passing along those same parameters. Delete is refused
 * while the resource still has appointments. The POST interval-count handler parses its own JSON
 * body and runs one count query per interval.
 */
package com.raltarel.qp.calendar.rest.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.dao.AppointmentDao;
import com.raltarel.qp.calendar.dao.ResourceDao;
import com.raltarel.qp.calendar.model.Appointment;
import com.raltarel.qp.calendar.model.Resource;
import com.raltarel.qp.calendar.model.Service;
import com.raltarel.qp.calendar.model.comparator.NameComparator;
import com.raltarel.qp.calendar.rest.dto.DateIntervalDTO;
import com.raltarel.qp.calendar.rest.response.EntityMapper;
import com.raltarel.qp.calendar.util.ResponseBuilder;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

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
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Request scope gives each HTTP request its own instance, so the injected uriInfo and the
 * ObjectMapper field are never shared between requests.
 */
@Component
@Scope("request")
@Path("/v1/resources")
public class ResourceEndpoint {

    /**
     * Filled in by JAX-RS with the current request's URI; every handler reads its query parameters
     * from here.
     */
    @Context
    UriInfo uriInfo;

    @Autowired(required = true)
    ResourceDao dao;

    @Autowired(required = true)
    AppointmentDao appointmentDao;
    
	@Qualifier("internalEntityMapper")
    @Autowired
	EntityMapper entityMapper;
	
	/**
	 * The id pattern needs one or more digits, so a path like /v1/resources/abc/services never
	 * reaches this method.
	 */
	@GET
	@Path("/{id:[0-9][0-9]*}/services")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getServicesForResource(@PathParam("id") Long id) throws CalException {
		// One query map goes both to the DAO and to the mapper, so a single set of request
		// parameters drives both the lookup and the shape of the response.
		Map<String, List<String>> params = uriInfo.getQueryParameters();
		List<Service> all = dao.getServicesForResource(id, params);
		return Response.ok(entityMapper.buildArrayResponse(Service.class, all, params)).build();

	}

    @GET
    @Path("/search")
    @Produces(MediaType.APPLICATION_JSON)
    public Response find() throws CalException {
		Map<String, List<String>> params = uriInfo.getQueryParameters();
        List<Resource> all = dao.search(params);
        return Response.ok(entityMapper.buildArrayResponse(Resource.class, all, params)).build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response create(Resource entity) throws CalException {
        dao.create(entity);
		// Reads the resource back by the id found on the entity after create, so the response
		// comes from the stored record rather than the posted body; this depends on create leaving
		// the id on the entity.
		return Response.ok(entityMapper.buildEntity(dao.findById(entity.getId()), uriInfo.getQueryParameters())).build();
    }

    @DELETE
    @Path("/{id:[0-9][0-9]*}")
    public Response deleteById(@PathParam("id") Long id) throws CalException {
        // Looks the resource up first so an unknown id gives 404 rather than reaching the DAO
        // delete.
        Resource entity = dao.findById(id);
        if (entity == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // Any booked appointment blocks the delete; for example, 3 appointments give a server
        // error whose message fills {0} with the resource name and {1} with 3.
        Integer appointmentCount = dao.getAppointmentCountForResource(entity.getId());
        if (appointmentCount > 0) {
        	return ResponseBuilder.serverError("error.delete.resource", "Could not delete Resource '{0}'." +
        			"  Resource is booked on {1} appointments", entity.getName(), appointmentCount); 
            
        }
        // Reached only when the count is zero, and a successful delete answers 204 with no body.
        dao.deleteById(entity.getId());
        return Response.noContent().build();
    }

    @GET
    @Path("/{id:[0-9][0-9]*}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response findById(@PathParam("id") Long id) throws CalException {
        Resource entity = dao.findById(id);
        if (entity == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        return Response.ok(entityMapper.buildResponse(entity, uriInfo.getQueryParameters())).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response listAll() throws CalException {
		Map<String, List<String>> params = uriInfo.getQueryParameters();
        List<Resource> resources = dao.getAll(params);
        // The sort happens in memory after the DAO call, so the mapper receives the resources
        // already ordered by the NameComparator.
        Collections.sort(resources, new NameComparator());
        return Response.ok(
        	entityMapper.buildArrayResponse(Resource.class, 
        		resources, 
    				uriInfo.getQueryParameters())).build();
    }
    
    @GET
    @Path("/{id:[0-9][0-9]*}/appointments")
    @Produces(MediaType.APPLICATION_JSON)
	public Response getAppointmentsForResource(@PathParam("id") Long id) throws CalException {
		Map<String, List<String>> params = uriInfo.getQueryParameters();
		// Passes the path id straight to AppointmentDao without first checking that the resource
		// exists.
		return Response.ok(entityMapper.buildArrayResponse(Appointment.class, appointmentDao.getAppointmentsForResource(id, params), params)).build();

    }
    
    @PUT
    @Path("/{id:[0-9][0-9]*}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response update(@PathParam("id") Long id, Resource entity) throws CalException {
        // The id from the path overwrites any id in the request body, so the URL always decides
        // which resource is updated.
        entity.setId(id);
        entity = dao.update(entity);
		return Response.ok(entityMapper.buildEntity(entity, uriInfo.getQueryParameters())).build();
    }


    @GET
    @Path("/resourcegroup/{resourceGroupId}/from/{startUtc}/to/{endUtc}/available")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAvailableResourcesInResourceGroupForInterval(
    	@PathParam("resourceGroupId") Long resourceGroupId,
        @PathParam("startUtc") String startUtc, 
        @PathParam("endUtc") String endUtc) throws CalException {
		Map<String, List<String>> params = uriInfo.getQueryParameters();
        // Start and end are passed on as the raw path strings; nothing here parses or checks them.
        List<Resource> resources = dao.getAvailableResourcesInResourceGroupForInterval(resourceGroupId, startUtc, endUtc);
		return Response.ok(entityMapper.buildArrayResponse(Resource.class, resources, params)).build();
    }
    
    @GET
    @Path("/resourcegroup/{resourceGroupId}/from/{startUtc}/to/{endUtc}/count")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAvailableResourceCountInResourceGroupForInterval(
    	@PathParam("resourceGroupId") Long resourceGroupId,
        @PathParam("startUtc") String startUtc, 
        @PathParam("endUtc") String endUtc) throws CalException {
		Map<String, List<String>> params = uriInfo.getQueryParameters();
        Integer cnt = dao.getAvailableResourceCountInResourceGroupForInterval(resourceGroupId, startUtc, endUtc);
		// Returns the single count through buildBareResponse instead of an entity or array
		// response.
		return Response.ok(entityMapper.buildBareResponse(params, cnt)).build();
    }

    
    /**
     * Used only by the POST interval-count handler to parse its request body.
     */
    private ObjectMapper om = new ObjectMapper();
    
    @POST
    @Path("/resourcegroup/{resourceGroupId}/intervals/count")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAvailableResourceCountInResourceGroupForInterval(
    	@PathParam("resourceGroupId") Long resourceGroupId,
    	String intervals) throws CalException {
		Map<String, List<String>> params = uriInfo.getQueryParameters();
		try {
			// The body is read as a raw string and parsed here into an array of intervals; each
			// one gets its own count query, so a body with two intervals makes two DAO calls and
			// returns both under the name intervalList.
			DateIntervalDTO[] intervalList = om.readValue(intervals, DateIntervalDTO[].class);
			for (DateIntervalDTO diDto : intervalList) {
				diDto.setCnt(dao.getAvailableResourceCountInResourceGroupForInterval(resourceGroupId, diDto.getStart(), diDto.getEnd()));
			}
			return Response.ok(entityMapper.buildArrayResponse(
				DateIntervalDTO.class, 
				"intervalList", 
				Arrays.asList(intervalList),
				params)).build();
		} catch (IOException e) {
			e.printStackTrace();
			return Response.serverError().entity(e.getMessage()).build();
		}
    }



    
}
