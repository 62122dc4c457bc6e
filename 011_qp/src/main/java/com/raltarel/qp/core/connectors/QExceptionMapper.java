/*
 * Turns any exception that reaches the JAX-RS layer into an HTTP response. toResponse sends
 * QException to handleQException, where the exception's own code picks the status. All other
 * exceptions are matched by their exact class name, so a subclass of a listed class gets the
 * default 500 unless it is itself a QException. The error code and message reach the client in the
 * ERROR_CODE and ERROR_MESSAGE headers, and validation errors also reach it as a map body. The
 * request field is used only to rebuild the URL for logging.
 */
package com.raltarel.qp.core.connectors;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.exception.QValidationException;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exception mapper for handling QException. All QException should be correctly mapped to http return code to client. There we also
 * handle validation exception and handle the validation in correct way
 */
@Provider
public class QExceptionMapper implements ExceptionMapper<Exception> {


    private final Logger log = LoggerFactory.getLogger(this.getClass());
    /**
     * Injected by the JAX-RS runtime. It stays null if the mapper is built without injection and
     * setRequest is never called, and getOriginalURL allows for that.
     */
    @Context
    HttpServletRequest request;

    /**
     * Mapper function for Exception to response objects
     *
     * @param x the exception
     * @return response object
     */
    @Override
    public Response toResponse(Exception x) {

        // The URL is only rebuilt when debug logging is on, because building it reads many request
        // fields.
        if (log.isDebugEnabled()) {
            log.debug(getOriginalURL(request));
        }
        ResponseBuilder rb = null;
        // The switch compares class names as strings, so the Spring, Jetty and RESTEasy classes
        // listed are never referenced as types. Only exact class matches count.
        String className = x.getClass().getName();
        if (x instanceof QException) {
            rb = handleQException((QException) x);

        } else {
            switch (className) {
                case "org.springframework.transaction.CannotCreateTransactionException":
                    rb = Response.serverError();
                    rb.header("ERROR_CODE", QExceptionCode.E2010.getCode());
                    rb.header("ERROR_MESSAGE", QExceptionCode.E2010.getMessage());
                    logStacktrace(x);
                    break;
                case "org.springframework.transaction.TransactionSystemException":
                    // The wrapped exception is fetched by reflection. If the method is missing or
                    // the call fails, the Spring exception itself is used, and since it is not a
                    // QException it ends in the 500 branch.
                    Class springClass = x.getClass();
                    Throwable originalException = null;
                    try {
                        Method getOriginalException = springClass.getDeclaredMethod("getOriginalException");
                        originalException = (Throwable) getOriginalException.invoke(x);
                    } catch (Throwable t) {
                        originalException = x;
                    }

                    // A QException wrapped by the transaction layer is unwrapped, so the client
                    // gets that exception's own status and code instead of a generic 500.
                    if (originalException instanceof QException) {
                        rb = handleQException((QException) originalException);
                    } else {
                        rb = Response.serverError();
                        // An ERROR_CODE of 0 marks an error that carries no QExceptionCode.
                        rb.header("ERROR_CODE", 0);
                        rb.header("ERROR_MESSAGE", x.getMessage());
                        logStacktrace(x);
                    }
                    break;
                case "org.eclipse.jetty.io.EofException":
                case "org.mortbay.jetty.EofException":
                    // An end-of-stream from the connection gets a bare 500 with no error headers,
                    // and its stack is logged only at debug level.
                    rb = Response.serverError();
                    if (log.isDebugEnabled()) {
                        log.debug("Error message: " + x.getMessage(), x);
                    }
                    break;
                case "javax.script.ScriptException":
                    // A script failure maps to 409 Conflict with the script's message, and no
                    // stack trace is logged for it.
                    rb = Response.status(Response.Status.CONFLICT);
                    rb.header("ERROR_CODE", 0);
                    rb.header("ERROR_MESSAGE", x.getMessage());
                    break;
                case "javax.ws.rs.NotFoundException":
                case "org.jboss.resteasy.spi.NotFoundException":
                case "javax.ws.rs.WebApplicationException":
                    // Each of these three exact classes becomes a bare 404 with no error headers.
                    rb = Response.status(Response.Status.NOT_FOUND);
                    break;
                default:
                    rb = Response.serverError();
                    rb.header("ERROR_CODE", 0);
                    rb.header("ERROR_MESSAGE", x.getMessage());
                    logStacktrace(x);
                    break;
            }
        }

        // Every branch above assigns rb, so build is never called on null.
        return rb.build();
    }

    // Add stacktrace to debug and trace log
    private void logStacktrace(Exception x) {
        // Trace level logs the whole exception. Debug without trace logs the exception's message
        // with the value of QException.getQPStackTrace instead.
        if (log.isDebugEnabled()) {
            if (log.isTraceEnabled()) {
                log.trace("Error message: " + x.getMessage(), x);
            } else {
                log.debug("Error message: " + x.getMessage(), QException.getQPStackTrace(x));
            }
        }
    }

    /**
     * correctly map a QException to a response object
     *
     * @param qException the exception
     * @return response object
     */
    private ResponseBuilder handleQException(QException qException) {
        // Status.fromStatusCode gives null for a number with no Status constant, so every code's
        // HTTP status must match one of them before the equals call below.
        int statusCode = qException.getQExceptionCode().getHttpStatusCode();
        Status status = Status.fromStatusCode(statusCode);
        ResponseBuilder rb = Response.status(status);
        // Only server errors are logged at error level, with the error code and the request URL.
        // Other statuses are left to logStacktrace.
        if (status.equals(Status.INTERNAL_SERVER_ERROR)) {
            log.error("Message: " + qException.getMessage() + ", Error code: " + qException.getErrorCode() + ", URL " + getOriginalURL(request));
        }
        rb.header("ERROR_CODE", qException.getErrorCode());
        rb.header("ERROR_MESSAGE", qException.getLocalizedMessage());
        if (qException instanceof QValidationException) {
            addValidationExceptionToOutput((QValidationException) qException, rb);
        }

        logStacktrace(qException);
        return rb;
    }

    /**
     * Correctly add a QValidation exception to correct http object
     *
     * @param qException the validation exception
     * @param rb         the http response object
     */
    private void addValidationExceptionToOutput(QValidationException qException, ResponseBuilder rb) {
        // LinkedHashMap keeps the body's keys in the order code, message, errors.
        Map<String, Object> errorMap = new LinkedHashMap<String, Object>();
        errorMap.put("code", qException.getErrorCode());
        errorMap.put("message", qException.getMessage());
        errorMap.put("errors", qException.getErrors());
        rb.entity(errorMap);
    }

    private String getOriginalURL(HttpServletRequest req) {
        if (req == null) {
            return "URL unknown, request had a null value";
        }
        /*
         * To reconstruct, these components are required
         * HTTP method
         * scheme
         * server name
         * port (if not 80 nor 443)
         * context path
         * servlet path
         * path info
         * query string (if any)
         */
        String method = req.getMethod();
        String scheme = req.getScheme();
        String serverName = req.getServerName();
        int serverPort = req.getServerPort();
        String contextPath = req.getContextPath();
        String servletPath = req.getServletPath();
        String pathInfo = req.getPathInfo();
        String queryString = req.getQueryString();
        StringBuilder url = new StringBuilder();
        url.append(method).append(" ");
        url.append(scheme).append("://").append(serverName);
        // Ports 80 and 443 are dropped whatever the scheme, so plain http on port 443 also loses
        // its port.
        if (serverPort != 80 && serverPort != 443) {
            url.append(":").append(serverPort);
        }
        url.append(contextPath).append(servletPath);
        // Path info and the query string may be null, and they are then left out rather than
        // written as "null".
        if (pathInfo != null) {
            url.append(pathInfo);
        }
        if (queryString != null) {
            url.append("?").append(queryString);
        }
        return url.toString();
    }

    /**
     * Lets the request be set by hand when the mapper is not built by the JAX-RS runtime.
     */
    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

}
