/*
 * Immutable, serializable record of a session change for one user and unit. The kind of change is
 * an int type, and DESTROY (1) is the only kind defined here.
 */
package com.raltarel.qp.core.aaa.shiro;

import java.io.Serializable;

/**
 * Message published on the cluster topic when a user's session changes.
 */
public class SessionMessage implements Serializable {

  private static final long serialVersionUID = 1L;

  public static final int DESTROY = 1;

  private final Integer userId;
  private final String userName;
  private final Long unitId;
  private final int type;

  public SessionMessage(Integer userId, String userName, Long unitId, int type) {
    this.userId = userId;
    this.userName = userName;
    this.unitId = unitId;
    this.type = type;
  }

  public Integer getUserId() {
    return userId;
  }

  public String getUserName() {
    return userName;
  }

  public Long getUnitId() {
    return unitId;
  }

  public int getType() {
    return type;
  }
}
