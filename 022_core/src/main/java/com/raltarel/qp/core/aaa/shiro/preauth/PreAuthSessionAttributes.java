/*
 * Names the session key that carries parsed header groups from the filter to the realm.
 */
package com.raltarel.qp.core.aaa.shiro.preauth;

public class PreAuthSessionAttributes {

  public static final String GROUPS = "preAuthorization-groups";
}
