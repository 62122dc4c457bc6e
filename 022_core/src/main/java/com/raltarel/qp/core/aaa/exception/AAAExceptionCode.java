/*
 * Lists the AAA error codes, each pairing a number with a MessageFormat pattern whose {n} slots
 * AAAException fills from its parameters.
 */
package com.raltarel.qp.core.aaa.exception;

/**
 * Error codes of the AAA utilities, with the same numbers and messages as in QExceptionCode.
 */
public enum AAAExceptionCode {
  E1094(1094, "User {0} is not permitted to use module {1} on branch {2} "),
  E1441(1441, "Could not encrypt input string: {0}"),
  E1442(1442, "Could not decrypt string : {0}");

  private final int code;
  private final String message;

  private AAAExceptionCode(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }
}
