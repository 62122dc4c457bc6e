package com.raltarel.qp.jiql.core.cfm;

/**
 * Reason for ending the user session. End type for logging out.
 */
public enum EndType {
  /**
   * Each constant is one reason a user session ends.
   */
  VISIT_END, HIJACKED, LOGOUT, LOGOUT_FORCE, LOGOUT_BY_OTHER_USER, SESSION_TIMEOUT,
  PUBLISH,
  BRANCH_DELETED,
  USER_DELETED, 
  RESET, 
  TERMINAL_TIMEOUT
}
