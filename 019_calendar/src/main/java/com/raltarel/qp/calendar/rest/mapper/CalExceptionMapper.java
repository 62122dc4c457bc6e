/*
 * Turns any exception that reaches the JAX-RS layer into an HTTP response. A CalException, whether
 * thrown directly or wrapped as the original exception of a Spring TransactionSystemException,
 * keeps the HTTP status carried by its code, a small JSON body holding its message, and ERROR_CODE
 * and ERROR_MESSAGE headers. Every other exception becomes a 500 with ERROR_CODE 0 and the
 * exception's message as the ERROR_MESSAGE header.
 */
package com.raltarel.qp.calendar.rest.mapper;

import com.raltarel.qp.calendar.common.CalException;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionSystemException;

@Component
@Provider
public class CalExceptionMapper implements ExceptionMapper<Exception>{

    private final Logger log = LoggerFactory.getLogger( this.getClass());

    @Override
	public Response toResponse(Exception x) {

	    ResponseBuilder rb = null;
        if (x instanceof CalException) {
            rb = handleCalException((CalException) x);
        } else if (x instanceof TransactionSystemException) {
            // Failures raised while a transaction commits arrive wrapped by Spring, so the
            // original exception is unwrapped to keep the CalException's own status instead of a
            // generic 500.
            if (((TransactionSystemException) x).getOriginalException() instanceof CalException) {
                CalException calException = (CalException) ((TransactionSystemException) x).getOriginalException();
                rb = handleCalException(calException);
            } else {
                rb = javax.ws.rs.core.Response.serverError();
                rb.header("ERROR_CODE", 0);
                rb.header("ERROR_MESSAGE", x.getMessage());
            }
        } else {
            rb = javax.ws.rs.core.Response.serverError();
            rb.header("ERROR_CODE", 0);
            rb.header("ERROR_MESSAGE", x.getMessage());
        }
	    return rb.build();
	}

    private ResponseBuilder handleCalException(CalException calException) {
        int statusCode = calException.getCalExceptionCode().getHttpStatusCode();
        // Status.fromStatusCode only knows the codes in the Status enum, so the code's HTTP status
        // has to be one of them.
        Status status = Status.fromStatusCode(statusCode);
        Response.ResponseBuilder rb = Response.status(status);
        rb.entity(errorMsgAsEntity(calException));
        rb.header("ERROR_CODE", calException.getCalExceptionCode());
        rb.header("ERROR_MESSAGE", calException.getMessage());
        
        // The guard skips building the builder's string form when trace logging is off.
        if (log.isTraceEnabled()) {
            log.trace(rb.toString(), calException);
        }
        
        return rb;
    }


	protected String errorMsgAsEntity(CalException calException) {
		// The message is placed between the quotes exactly as it is.
		return "{\"msg\":\"" + calException.getMessage() + "\"}";
	}
}
