/*
 * Authorizes a web request when the current subject holds at least one of the roles configured for
 * the path, or holds the "admin" role whatever the configuration says. Paths are matched against
 * the full request URI rather than the path inside the application.
 */
package com.raltarel.qp.core.aaa.shiro;

import java.io.IOException;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.CollectionUtils;
import org.apache.shiro.web.filter.authz.RolesAuthorizationFilter;
import org.apache.shiro.web.util.WebUtils;

public class QPModulesFilter extends RolesAuthorizationFilter {

  @Override
  protected String getPathWithinApplication(ServletRequest request) {
    HttpServletRequest httpServletRequest = WebUtils.toHttp(request);
    return WebUtils.getRequestUri(httpServletRequest);
  }

  @Override
  public boolean isAccessAllowed(ServletRequest request, ServletResponse response, Object mappedValue)
      throws IOException {

    boolean access = false;
    Subject subject = getSubject(request, response);
    String[] rolesArray = (String[])mappedValue;

    if (rolesArray != null && rolesArray.length > 0) {
      //need to check that subject has *at least one* of these roles:

      final Set<String> roles = CollectionUtils.asSet(rolesArray);
      for(String role : roles) {
        if(subject.hasRole(role)) {
          access = true;
          break;
        }
      }
    }

    // Also reached when no roles are configured, so an empty mapping lets in only admin subjects.
    if(!access && subject.hasRole("admin")) {
      access = true;
    }

    return access;
  }
}
