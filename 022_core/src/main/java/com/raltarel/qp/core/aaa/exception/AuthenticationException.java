/*
 * Exception for failed authentication with a plain message and no cause. It extends Shiro's
 * AuthenticationException and is therefore unchecked.
 */
package com.raltarel.qp.core.aaa.exception;

/**
 * Thrown when a user can not be authenticated against the directory. It is a Shiro
 * AuthenticationException, so realms may pass it on as is.
 */
public class AuthenticationException extends org.apache.shiro.authc.AuthenticationException {

  private static final long serialVersionUID = 1L;

  public AuthenticationException(String message) {
    super(message);
  }
}
