package com.raltarel.qp.common.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.InvocationException;
import com.google.gwt.user.client.rpc.StatusCodeException;
import com.raltarel.q.common.gwt.exception.QGwtException;

/**
 * Common Async callback is a general error handler for GWT service calls.
 * The error handler intercept and translate some of the most general server errors.
 * To intercept that use the: onError method.
 * 
 * In case of "error.0" the onError will add the error: error.0, 0.
 * In case of statuscode 500, it will create a: error.500, 500 
 * 
 * 
 */
public abstract class CommonAsyncCallback<T> implements AsyncCallback<T> {

  /**
   * Implement this to handle success of a async GWT call
   * @param result
   */
  public abstract void onSuccess(T result);
  
  /**
   * Implement this to handle general types of errors. Like http-errors and parsing errors.
   */
  public abstract void onError(Throwable caught);
  
  @Override
  public final void onFailure(Throwable caught) {
    // Log caught exception
    GWT.log("CommonAsyncCallback caught: " + caught.getMessage() + "\nStacktrace:\n" + getStackTraceAsString(caught.getStackTrace()));

    // Parsing tolerates a null message and yields null.
    Integer statusCode = parseStatusCodeIfExists(caught.getMessage());
    // A bare "0" and a "0 ..." message both end up as error.0 with code 0.
    if (caught.getMessage() != null && "0".equals(caught.getMessage().trim())) {
      onError(new QGwtException("error.0", 0));
    } else if (statusCode != null) {
      // E.g. "500 Internal Server Error" becomes QGwtException("error.500", 500).
      onError(new QGwtException("error." + statusCode, statusCode));
    } else if (!(caught instanceof StatusCodeException || caught instanceof NullPointerException)) {
      if (caught instanceof InvocationException) {
        // Reload the page on invocation failures
        Window.Location.reload();
      } else {
        onError(caught);
      }
    } else {
      // StatusCodeException without a parsable code and NullPointerException go to onError
      // unchanged.
      onError(caught);
    }
  }
  
  /**
   * Statuscodes can be 3 digits long. This helper method will try to check if the statuscode exists and return a Integer object that corresponds to the statuscode.
   * If the statuscode couldn't be found. NULL will be returned.
   * @param message the error message starting with the statuscode EEE 500 Internal Server Error
   * @return the statuscode EEE as an Integer object or null if no statuscode exists 
   */
  static Integer parseStatusCodeIfExists(String message) {
    Integer codeToReturn = null;
    // Checked before the three-digit parse, because "0 x" cannot be parsed as a number.
    if (message != null && message.startsWith("0 ")) {
      codeToReturn = 0;
    } else {
      try {
        // A null message, one shorter than four characters or non-numeric text throws and yields
        // null; a signed prefix such as "-12 " parses to -12.
        String errorCodePart = message.substring(0, 3);
        Integer errorCode = Integer.parseInt(errorCodePart);
        String spacePart = message.substring(3, 4);
        if (spacePart.equals(" ")) {
          codeToReturn = errorCode;
        }
      } catch (Exception e) {
        codeToReturn = null;
      }
    }
    return codeToReturn;
  }

  private String getStackTraceAsString(StackTraceElement[] stackTraceElements) {
    StringBuilder builder = new StringBuilder();
    if (stackTraceElements != null) {
      for (StackTraceElement traceElement : stackTraceElements) {
        // Frames are appended with no separator between them.
        builder.append(traceElement.toString());
      }
    }

    return builder.toString();
  }

}
