/*
 * Turns an exception raised while serving a JAX-RS request into an HTTP response, choosing the
 * status from the exception type and, for QException, from its code. toResponse sorts by type and
 * hands every QException to handleQException, which picks the status and adds the exception's own
 * error headers. A QException wrapped in Spring's TransactionSystemException is unwrapped first,
 * so it gets the same mapping as a direct one. Every branch except WebApplicationException adds
 * ERROR_CODE and ERROR_MESSAGE headers.
 */
package com.raltarel.qp.api.connectors;

import com.raltarel.qp.exception.QException;

import javax.script.ScriptException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionSystemException;

/**
 * Implements ExceptionMapper<Exception>, so JAX-RS uses it for any exception that no more specific
 * mapper covers.
 */
@Provider
public class QExceptionMapper implements ExceptionMapper<Exception> {

  private final Logger log = LoggerFactory.getLogger(getClass());

  @Override
  public Response toResponse(Exception x) {

    ResponseBuilder rb = null;

    if (x instanceof QException) {
      rb = handleQException((QException)x);
    } else if (x instanceof TransactionSystemException) {
      // A commit failure can carry the QException thrown inside the transaction as its original
      // exception; unwrapping it keeps the code-based status rather than a plain 500.
      if (((TransactionSystemException)x).getOriginalException() instanceof QException) {
        QException qException = (QException)((TransactionSystemException)x).getOriginalException();

        rb = handleQException(qException);
      } else {
        // Exceptions without a QException code report ERROR_CODE 0 here and in the ScriptException
        // and fallback branches.
        rb = Response.serverError();
        rb.header("ERROR_CODE", 0);
        rb.header("ERROR_MESSAGE", x.getMessage());
      }
    } else if (x instanceof WebApplicationException) {
      // Every WebApplicationException becomes 404, with no ERROR_CODE or ERROR_MESSAGE header.
      rb = Response.status(Response.Status.NOT_FOUND);
    } else if (x instanceof ScriptException) {
      rb = Response.status(Response.Status.CONFLICT);
      rb.header("ERROR_CODE", 0);
      rb.header("ERROR_MESSAGE", x.getMessage());
    } else {
      rb = Response.serverError();
      rb.header("ERROR_CODE", 0);
      rb.header("ERROR_MESSAGE", x.getMessage());
    }

    return rb.build();

  }

  /**
   * Chooses the status from the QException code; any code not listed falls to the default 500.
   */
  private ResponseBuilder handleQException(QException qException) {

    ResponseBuilder rb = null;

    switch (qException.getQExceptionCode()) {
      case E2001:
      case E3050:
        Throwable cause = qException.getCause();
        String msg = qException.getMessage();
        // For E2001 and E3050 the message text decides: a message containing ":NoResultException"
        // gives 404, and any other message gives 409.
        if (msg.contains(":NoResultException")) {
          rb = Response.status(Response.Status.NOT_FOUND);
        } else {
          rb = Response.status(Response.Status.CONFLICT);
        }
        break;
      case E8000:
      case E8001:
      case E8002:
      case E8003:
      case E8005:
      case E8007:
      case E8010:
      case E8011:
      case E8013:
      case E8015:
      case E8017:
      case E8018:
      case E8019:
      case E8020:
      case E8021:
      case E8022:
      case E8023:
      case E3439:
        rb = Response.status(Response.Status.NOT_FOUND);
        break;
      case E8024:
      case E8040:
      case E8042:
      case E8047:
      case E8068:
      case E1220:
        rb = Response.status(Response.Status.CONFLICT);
        break;
      case E1150:
        rb = Response.status(Response.Status.FORBIDDEN);
        break;
      case E3123:
        rb = Response.status(Response.Status.SERVICE_UNAVAILABLE);
        break;
      default:
        rb = Response.serverError();
        break;
    }
    // The headers are set after the switch, so every code, including the default 500, carries the
    // exception's error code and localized message.
    rb.header("ERROR_CODE", qException.getErrorCode());
    rb.header("ERROR_MESSAGE", qException.getLocalizedMessage());

    // The builder and the exception are logged only at trace level, so at other levels nothing is
    // logged here.
    if (log.isTraceEnabled()) log.trace(rb.toString(), qException);

    return rb;
  }
}
