/*
 * Spring bean created anew for each HTTP request and exposed as a JAX-RS resource under the /visit
 * path.
 */
package com.raltarel.qp.notification.server.connectors.rest;

import java.io.IOException;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("request")
@Path("/visit")
public class VisitEndPoint {

	/**
	 * Takes POST requests whose JSON body becomes a map from string keys to string values; nothing
	 * is returned.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public void newVisit(Map<String, String> params) throws IOException {

	}
	
	
}
