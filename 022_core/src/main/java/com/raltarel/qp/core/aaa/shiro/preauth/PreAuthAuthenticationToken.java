/*
 * Carries a header-supplied username as the principal, together with a host and a remember-me
 * flag. Credentials are always null, so any check must rely on the username alone, as the realm's
 * credentials matcher does.
 */
package com.raltarel.qp.core.aaa.shiro.preauth;

import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.HostAuthenticationToken;
import org.apache.shiro.authc.RememberMeAuthenticationToken;

public class PreAuthAuthenticationToken implements RememberMeAuthenticationToken,
    HostAuthenticationToken, AuthenticationToken {

  private String host;
  private boolean rememberMe;
  private String userName;

  public PreAuthAuthenticationToken(String host, boolean rememberMe, String userName) {
    this.host = host;
    this.rememberMe = rememberMe;
    this.userName = userName;
  }

  @Override
  public String getHost() {
    return host;
  }

  @Override
  public boolean isRememberMe() {
    return rememberMe;
  }

  @Override
  public Object getPrincipal() {
    return userName;
  }

  @Override
  public Object getCredentials() {
    return null;
  }

  public String getUserName() {
    return userName;
  }
}
