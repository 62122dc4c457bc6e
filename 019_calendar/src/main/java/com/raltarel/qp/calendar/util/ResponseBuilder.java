/*
 * Builds JAX-RS error responses whose body is a Jackson-serialized map with the message, its
 * parameters and an error code. Placeholders such as {0} in the message are filled from the
 * parameters before serialization. A serialization failure is rethrown as CalException with code
 * E170.
 */
package com.raltarel.qp.calendar.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.common.CalExceptionCode;

import java.io.Serializable;
import java.util.HashMap;
import java.util.regex.Matcher;

import javax.ws.rs.core.Response;

public class ResponseBuilder {
	/**
	 * One shared ObjectMapper serves all calls.
	 */
	private static ObjectMapper om = new ObjectMapper();
	
    public static Response serverError(String errorCode, String msg, Serializable ... params) throws CalException {
        return generateError(Response.Status.INTERNAL_SERVER_ERROR, errorCode, msg, params);
    }

    public static Response badRequest(String errorCode, String msg, Serializable ... params) throws CalException {
    	return generateError(Response.Status.BAD_REQUEST, errorCode, msg, params);
    }

    public static Response generateError(Response.Status status, String errorCode, String msg, Serializable ... params) throws CalException {
        try {
            // The error body is written as JSON
            return Response.status(status).entity(om.writeValueAsString(buildMessage(errorCode, msg, params))).build();
        } catch (Exception e) {
			throw new CalException(e.getMessage(), CalExceptionCode.E170);        
        }
    }
    
	private static HashMap<String, Serializable> buildMessage(String errorCode, String msg, Serializable ... params) throws JsonProcessingException {
		HashMap<String, Serializable> m = new HashMap<>();
		
		if(msg != null && params != null && params.length > 0) {
			for (int i = 0; i < params.length; i++) {
				// Example: "Slot {0} full" with parameter 5 becomes "Slot 5 full".
				// quoteReplacement keeps $ and backslashes in a parameter literal instead of
				// treating them as group references.
				msg = msg.replaceAll("\\{" + i + "\\}",  Matcher.quoteReplacement(params[i].toString()));
			}
		}
		
		m.put("msg", msg);
		// The raw parameters are returned as well, so clients get both the filled message and the
		// values.
		m.put("params", params);
		m.put("code", errorCode);
		return m;
	}
    
}
