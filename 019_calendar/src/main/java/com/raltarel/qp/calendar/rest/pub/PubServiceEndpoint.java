/*
 * Serves the public service API: listing public services, listing the branches for a service,
 * fetching one service, and returning service groups filtered by matrix parameters. Most responses
 * go through the public EntityMapper with the request's query parameters. The groups endpoint
 * instead returns its DTO list directly for the JAX-RS runtime to serialise.
 */
package com.raltarel.qp.calendar.rest.pub;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.raltarel.qp.api.util.UriInfoUtil;
import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.dao.BranchDao;
import com.raltarel.qp.calendar.dao.ServiceDao;
import com.raltarel.qp.calendar.model.Branch;
import com.raltarel.qp.calendar.model.Service;
import com.raltarel.qp.calendar.rest.dto.BranchServiceGroupsDTO;
import com.raltarel.qp.calendar.rest.response.EntityMapper;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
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
@Path("/api/v1/services")
public class PubServiceEndpoint {
	Logger log = LoggerFactory.getLogger(PubBranchEndpoint.class);

	@Context
	UriInfo uriInfo;

	@Autowired(required=true)
	ServiceDao serviceDao;
	
	@Autowired(required=true)
	BranchDao branchDao;

	@Qualifier("publicEntityMapper")
	@Autowired
	EntityMapper entityMapper;

	@GET
	@Produces(APPLICATION_JSON)
	public Response getPublicServices () throws CalException {
		MultivaluedMap<String, String> params = uriInfo.getQueryParameters();
		// The query parameters filter the DAO query and also shape the mapper's output.
		return Response.ok(entityMapper.buildArrayResponse(Service.class, serviceDao.getPublicServices(params), params)).build();
	}
	
	/**
	 * Returns the DTO list itself rather than a Response, so neither the mapper nor the query
	 * parameters play a part.
	 */
	@GET
	@Path("/groups")
	@Produces(APPLICATION_JSON)
	public List<BranchServiceGroupsDTO> getPublicServiceGroups () throws CalException {
		List<String> selectedServicePublicIds = new ArrayList<String>();
		// Reads matrix parameters on the groups path segment. For example,
		// /groups;servicePublicId=a;servicePublicId=b yields [a, b], and without any the DAO gets
		// an empty list.
		MultivaluedMap<String, String> matrixParams = UriInfoUtil.getMatrixParameters(uriInfo,"groups");
		if(matrixParams.containsKey("servicePublicId")) {
			selectedServicePublicIds = matrixParams.get("servicePublicId");
		}
		return serviceDao.getPublicAvailableServiceGroups(selectedServicePublicIds);
	}

	@GET
	@Path("/{servicePublicId}/branches")
	@Produces(APPLICATION_JSON)
	public Response getBranchesForService(@PathParam("servicePublicId") String servicePublicId) throws CalException {
		MultivaluedMap<String, String> params = uriInfo.getQueryParameters();
		// only looked up to check that the service exists
		serviceDao.findByPublicId(servicePublicId);
		return Response.ok(entityMapper.buildArrayResponse(Branch.class, branchDao.getBranchesForService(servicePublicId), params)).build();
	}

	@GET
	@Path("/{servicePublicId}")
	@Produces(APPLICATION_JSON)
	public Response getPublicService(@PathParam("servicePublicId") String servicePublicId) throws CalException {
		return Response.ok(entityMapper.buildResponse(serviceDao.findByPublicId(servicePublicId), uriInfo.getQueryParameters())).build();
	}
}
