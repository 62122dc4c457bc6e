/*
 * Checked exception carrying an AAAExceptionCode, an optional module and, for permission failures,
 * the user name and branch id. The message is built once in the constructor from the code's
 * pattern and does not change afterwards.
 */
package com.raltarel.qp.core.aaa.exception;

import java.text.MessageFormat;

/**
 * Checked exception of the AAA utilities; the message is the code's pattern filled with the
 * parameters.
 */
public class AAAException extends Exception {

  private static final long serialVersionUID = 1L;

  private final AAAExceptionCode code;
  private final String module;
  private String currentUserName;
  private Integer branchId;

  public AAAException(Throwable cause, String module, AAAExceptionCode code, String... parameters) {
    // MessageFormat fills {0}, {1} and so on from the parameters in order, and any unfilled slot
    // stays as "{n}". For example, E1441 with "abc" gives "Could not encrypt input string: abc".
    super(MessageFormat.format(code.getMessage(), (Object[]) parameters), cause);
    this.code = code;
    this.module = module;
  }

  public AAAException(AAAExceptionCode code, String... parameters) {
    this(null, null, code, parameters);
  }

  /**
   * The user may not use the module on the branch.
   */
  public AAAException(AAAExceptionCode code, String currentUserName, String module, Integer branchId) {
    // The user, module and branch fill slots {0} to {2}, matching E1094's pattern. A null branch
    // id appears as "null" in the message.
    this(null, module, code, currentUserName, module, String.valueOf(branchId));
    this.currentUserName = currentUserName;
    this.branchId = branchId;
  }

  public AAAExceptionCode getCode() {
    return code;
  }

  public String getModule() {
    return module;
  }

  public String getCurrentUserName() {
    return currentUserName;
  }

  public Integer getBranchId() {
    return branchId;
  }
}
