/*
 * Turns any exception that escapes a JAX-RS resource into an HTTP response. A QException, or a
 * Spring TransactionSystemException whose original exception is a QException, goes through
 * handleQException, which takes the status from the exception's code and adds a small JSON body
 * plus ERROR_CODE and ERROR_MESSAGE headers. Other exceptions are matched by class name: some
 * become 404, a failed transaction start becomes 500 with code E2010, and the rest become 500 with
 * code 0 and the exception message. logStacktrace writes details only when debug or trace logging
 * is on.
 */
package com.raltarel.qp.stat.resources.mapper;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.lang.reflect.Method;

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
public class StatExceptionMapper implements ExceptionMapper<Exception> {

    private final Logger log = LoggerFactory.getLogger(getClass());

    @Override
    public Response toResponse(Exception x) {
        ResponseBuilder rb = null;

        if (x instanceof QException) {
            rb = handleQException((QException) x);

        } else if (x instanceof TransactionSystemException) {

            // Spring can wrap a failure from inside a transaction; unwrapping the original
            // exception lets a wrapped QException keep its own status and code.
            if (((TransactionSystemException) x).getOriginalException() instanceof QException) {

                QException queueException = (QException) ((TransactionSystemException) x).getOriginalException();
                rb = handleQException(queueException);

            } else {

                rb = Response.serverError();

                // Code 0 marks an error that has no QExceptionCode of its own.
                rb.header("ERROR_CODE", 0);
                rb.header("ERROR_MESSAGE", x.getMessage());
            }

        } else {
            // The match is on the exact runtime class name, so a subclass falls through to the
            // default 500; for example, a subclass of NotFoundException does not get 404 here.
            String className = x.getClass().getName();
            switch (className) {

            case "javax.ws.rs.NotFoundException":
            case "javax.ws.rs.WebApplicationException":
                // Only these two exact classes map to 404, whatever status the
                // WebApplicationException carried.
                rb = Response.status(Status.NOT_FOUND);
                break;
            case "org.springframework.transaction.CannotCreateTransactionException":
                rb = Response.serverError();
                rb.header("ERROR_CODE", QExceptionCode.E2010.getCode());
                rb.header("ERROR_MESSAGE", QExceptionCode.E2010.getMessage());
                logStacktrace(x);
                break;

            case "org.springframework.transaction.TransactionSystemException":

                // Class loaded elsewhere, so the original exception is read reflectively
                Class tryingSpring = x.getClass();
                Throwable originalException = null;
                try {

                    // getDeclaredMethod searches only the runtime class itself, not its
                    // superclasses.
                    Method getOriginalException = tryingSpring.getDeclaredMethod("getOriginalException");
                    originalException = (Throwable) getOriginalException.invoke(x);

                } catch (Throwable t) {
                    // If the lookup or the call fails, x stands in as the original exception; it
                    // is not a QException, so the 500 branch below runs.
                    originalException = x;
                }

                if (originalException instanceof QException) {
                    rb = handleQException((QException) originalException);

                } else {
                    rb = Response.serverError();

                    rb.header("ERROR_CODE", 0);
                    rb.header("ERROR_MESSAGE", x.getMessage());

                    logStacktrace(x);
                }
                break;
            default:
                rb = Response.serverError();

                rb.header("ERROR_CODE", 0);
                rb.header("ERROR_MESSAGE", x.getMessage());

                break;
            }
        }

        // Every branch above assigns rb, so it is non-null here.
        return rb.build();
    }
    
    /**
     * Nothing is logged unless debug is enabled; at trace level the throwable is passed so its
     * full stack is printed, and at debug level the result of QException.getQPStackTrace is passed
     * as the argument.
     */
    private void logStacktrace(Exception x) {
        if (log.isDebugEnabled()) {
            if (log.isTraceEnabled()) {
                log.trace("Error message: " + x.getMessage(), x);
            } else {
                log.debug("Error message: " + x.getMessage(), QException.getQPStackTrace(x));
            }
        }
    }

    private ResponseBuilder handleQException(QException qException) {
        // The code's HTTP status must be one that Response.Status defines, since fromStatusCode
        // returns null for any other value.
        int statusCode = qException.getQExceptionCode().getHttpStatusCode();
        Status status = Status.fromStatusCode(statusCode);

        ResponseBuilder rb = Response.status(status);
        rb.entity(errorMsgAsEntity(qException));

        // Here the header holds the QExceptionCode object itself, while the other branches put a
        // number there.
        rb.header("ERROR_CODE", qException.getQExceptionCode());
        rb.header("ERROR_MESSAGE", qException.getMessage());

        if (log.isTraceEnabled()) {
            log.trace(rb.toString(), qException);
        }

        return rb;
    }

    /**
     * Protected so a subclass can change the body format. A message of Queue full gives
     * {"msg":"Queue full"}, with the message inserted as it is.
     */
    protected String errorMsgAsEntity(QException queueException) {
        return "{\"msg\":\"" + queueException.getMessage() + "\"}";
    }
}
