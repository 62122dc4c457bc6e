package com.raltarel.q.common.gwt.exception;

import java.util.Arrays;
import java.util.List;

/**
 * QGwtException is the base class for all GWT Services exceptions
 * 
 * 
 */
public class QGwtException extends Exception {

  private static final long serialVersionUID = 8467047956813187112L;
  
  /**
   * Errorcode for the exception. To be used to identify the exception on
   * the client side
   */
  private int errorCode;

  /**
   * The parameters that is passed to the client side to be used to be able to format the error
   * Will be used to inject parameters in the error message 
   */
  private List<String> parameters;
  
  /**
   * Construct a new exception with no arguments
   */
  public QGwtException() {
    super();
  }
  
  /**
   * Construct an exception based on a error label and an error code.
   */
  public QGwtException(String errorMessageKey, int errorCode) {
    super(errorMessageKey);
    this.errorCode = errorCode;
  }
  
  /**
   * Construct an exception based on a error label and parameters.
   * The parameters will be inserted instead of {0}, {1}, ...
   * in the exception error string.
   */
  public QGwtException(String errorMessageKey, int errorCode, List<String> parameters) {
    super(errorMessageKey);
    this.errorCode = errorCode;
    this.parameters = parameters;
  }
  
  /**
   * Construct an exception based on a error label and parameters.
   * The parameters will be inserted instead of {0}, {1}, ...
   * in the exception error string.
   */
  public QGwtException(String errorMessageKey, int errorCode, String... parameters) {
    super(errorMessageKey);
    this.errorCode = errorCode;
    // With an explicit null array parameters stays null, so getParameters() returns null just as
    // with the two-argument constructor.
    if(parameters != null) {
      // Arrays.asList gives a fixed-size list backed by the array, so add and remove on it throw
      // UnsupportedOperationException.
      this.parameters = Arrays.asList(parameters);
    }
  }
  
  public int getErrorCode() {
    return errorCode;
  }

  /**
   * Returns null when no parameter list or array was given.
   */
  public List<String> getParameters() {
    return parameters;
  }

}
