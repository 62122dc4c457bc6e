package com.raltarel.qp.core.aaa.shiro;

import com.raltarel.qp.core.aaa.SSOUtil;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import net.sourceforge.spnego.SpnegoHttpServletResponse;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.filter.authc.FormAuthenticationFilter;
import org.apache.shiro.web.servlet.ShiroHttpServletRequest;
import org.apache.shiro.web.util.WebUtils;

/**
 * Filter used to authenticate and to store subject profile and other data onto session. AgentDataSource is used to fill custom
 * session parameters.
 * 
 * @see FormAuthenticationFilter
 */
public class QPFormAuthenticationFilter extends FormAuthenticationFilter {

  public static final String RTL = "rtl";
  public static final String FIRST_NAME = "fn";
  public static final String LAST_NAME = "ln";
  public static final String LOCALE = "lc";

  private DataSource agentDataSource;
  private DataSource centralDataSource;

  public QPFormAuthenticationFilter() throws Exception {
    super();
  }

  /**
   * Stores the message of the given authentication failure (or {@code null} if there is none) as a request attribute under the
   * key returned from {@link #getFailureKeyAttribute()}.
   * 
   * @param request
   *          current HTTP request being processed
   * @param ae
   *          the authentication failure, may be {@code null}
   */
  @Override
  protected void setFailureAttribute(ServletRequest request, AuthenticationException ae) {
    // The attribute is still set, to null, when there is no exception, so the failure key always
    // holds the latest attempt's outcome.
    String message = null;
    if (ae != null) {
      message = ae.getMessage();
    }
    request.setAttribute(getFailureKeyAttribute(), message);
  }

  /**
   * Used to fill subject call context with additional parameters.
   * 
   * @return true if the request should continue to be processed; false if the subclass will handle/render the response directly.
   */
  @Override
  protected boolean onLoginSuccess(AuthenticationToken token,
                                   Subject subject,
                                   ServletRequest request,
                                   ServletResponse response) throws Exception {
    // The superclass runs first, so its continue-or-stop decision is kept, and the session
    // attributes are still filled from both data sources before that result is returned.
    boolean continueWebContainerFilterChain = super.onLoginSuccess(token, subject, request, response);
    QPSessionFilterUtil.setSessionAttributes(subject, ((HttpServletRequest) request).getSession(), agentDataSource, centralDataSource);
    return continueWebContainerFilterChain;
  }

  /**
   * Overridden to provide SPNEGO authentication support.
   * 
   * @see FormAuthenticationFilter#onAccessDenied(ServletRequest, ServletResponse)
   */
  @Override
  protected boolean onAccessDenied(final ServletRequest request, final ServletResponse response) throws Exception {
    // only perform SPNEGO auth if SSO is enabled, there isn't a saved request, login failMessage is null after initial auth
    // attempt and the login page itself is not requested
    if (Boolean.parseBoolean(SSOUtil.getParameterValue(agentDataSource, "aaa.sso.enabled"))
        && WebUtils.getSavedRequest(null) == null
        && request.getAttribute("failMessage") == null && request.getParameter("failMessage") == null
        && !((ShiroHttpServletRequest) request).getRequestURL().toString().contains("/login.jsp")) {
      // The wrapper records whether the SPNEGO exchange wrote a status, which the catch block
      // below uses to choose between leaving the response alone and redirecting to the login page.
      final SpnegoHttpServletResponse spnegoResponse = new SpnegoHttpServletResponse((HttpServletResponse) response);
      try {
        Subject subject = getSubject(request, spnegoResponse);
        // The token carries the live request and the wrapped response under the keys "request" and
        // "response", so whatever consumes the token must look them up by those names.
        SSOAuthenticationToken ssoAuthenticationToken = new SSOAuthenticationToken(new HashMap<String, Object>() {
          {
            put("request", request);
            put("response", spnegoResponse);
          }
        });

        subject.login(ssoAuthenticationToken);

        // Allow login success to proceed
        return onLoginSuccess(ssoAuthenticationToken, subject, request, response);
      } catch (AuthenticationException e) {
        // A status already set means the SPNEGO exchange has begun answering on this response. A
        // redirect here would conflict with it, so the chain stops with that response instead.
        if (spnegoResponse.isStatusSet()) {
          // A challenge/response has already been started on the response
          // no need to go to the login page
          return false;
        } else {
          // Redirect to the login page for manual login
          saveRequestAndRedirectToLogin(request, response);
          // Returning false stops the filter chain because the redirect has already been issued.
          return false;
        }
      }
    } else { // use default implementation
      return super.onAccessDenied(request, response);
    }
  }

  public void setAgentDataSource(DataSource agentDataSource) {
    this.agentDataSource = agentDataSource;
  }

  public void setCentralDataSource(DataSource centralDataSource) {
    this.centralDataSource = centralDataSource;
  }

  /**
   * Uses the full request URI, including the context path.
   */
  @Override
  protected String getPathWithinApplication(ServletRequest request) {
    // No context path is stripped, so any path patterns matched against this value must include
    // the context path.
    String path = WebUtils.getRequestUri(WebUtils.toHttp(request));
    return path;
  }

  /**
   * Explicitly redirect to getLoginUrl() - it might already contain context path
   * 
   */
  @Override
  protected void redirectToLogin(ServletRequest request, ServletResponse response) throws IOException {
    String loginUrl = getLoginUrl();
    // Passing false for contextRelative sends the login URL exactly as configured, with no context
    // path prefixed.
    WebUtils.issueRedirect(request, response, loginUrl, null, false);
  }

}
