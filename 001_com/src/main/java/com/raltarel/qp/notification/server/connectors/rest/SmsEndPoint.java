/*
 * Spring bean created anew for each HTTP request and exposed as a JAX-RS resource under the /sms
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
@Path("/sms")
public class SmsEndPoint {

	/**
	 * POST requests must carry a JSON body, which is bound to a string-to-string map; the method
	 * returns no content.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public void sendSms(Map<String, String> params) throws IOException {

	}
}
