/*
 * Handles form login and fills the HTTP session after success, and tries SPNEGO single sign-on
 * before falling back to the login form. On access denied, SSO is attempted only when it is
 * enabled in the database and no earlier failure or saved request is pending. Otherwise the normal
 * form flow runs. A successful SSO login goes through the same success handler as a form login.
 */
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
import org.apache.shiro.web.util.WebUtils;

/**
 * Authentication filter which will set session variables necessary for QP Agent.
 */
public class QPFormAuthenticationFilter extends FormAuthenticationFilter
{
	public static final String RTL = "rtl";
	public static final String FIRST_NAME = "fn";
	public static final String LAST_NAME = "ln";
	public static final String LOCALE = "lc";

	private DataSource agentDataSource;
	private DataSource centralDataSource;

	public QPFormAuthenticationFilter() throws Exception
	{
		super();
	}

	@Override
	protected void setFailureAttribute(ServletRequest request, AuthenticationException ae)
	{
		// Stores the exception's message, such as a realm error code, rather than its class name,
		// and stores null when there is no exception.
		String message = null;
		if (ae != null)
		{
			message = ae.getMessage();
		}
		request.setAttribute(getFailureKeyAttribute(), message);
	}

	@Override
	protected boolean onLoginSuccess(AuthenticationToken token, Subject subject, ServletRequest request,
			ServletResponse response) throws Exception
	{
		// Session attributes are set after the parent's success handling, and the parent's
		// decision on continuing the chain is kept.
		boolean continueWebContainerFilterChain = super.onLoginSuccess(token, subject, request, response);

		QPSessionFilterUtil.setSessionAttributes(subject, ((HttpServletRequest) request).getSession(), agentDataSource, centralDataSource);

		return continueWebContainerFilterChain;
	}

	@Override
	protected boolean onAccessDenied(final ServletRequest request, ServletResponse response)
			throws Exception
	{
		// SSO, unless we got here by a "forward" (e.g. failed login)
		if (SSOUtil.isSSOEnabled(agentDataSource) &&
				WebUtils.getSavedRequest(null) == null &&
				request.getAttribute("failMessage") == null &&
				request.getParameter("failMessage") == null)
		{
			// The response is wrapped so the code can tell afterwards whether the SSO step has
			// already written a status.
			final SpnegoHttpServletResponse spnegoResponse = new SpnegoHttpServletResponse((HttpServletResponse) response);

			try {
				Subject subject = getSubject(request, spnegoResponse);

				// Log in to server
				final SSOAuthenticationToken ssoAuthenticationToken = new SSOAuthenticationToken(new HashMap<String, Object>() {{
					put("request", request);
					put("response", spnegoResponse);
				}});

				subject.login(ssoAuthenticationToken);
				// Success uses the original response, not the wrapper.
				return onLoginSuccess(ssoAuthenticationToken, subject, request, response);
			} catch (AuthenticationException e) {
				// A set status means the SSO step has already answered, for example with a
				// challenge, so the chain stops without a redirect.
				if (spnegoResponse.isStatusSet())
					// Response has been dealt with by SSO implementation
					return false;

				// SSO login failed, so save the request and redirect to the login page
				saveRequestAndRedirectToLogin(request, response);
				return false;
			}
		}
		else
		{
			// The standard form handling also runs whenever SSO is off or a failure message is
			// present.
			return super.onAccessDenied(request, response);
		}
	}

	public void setAgentDataSource(DataSource agentDataSource)
	{
		this.agentDataSource = agentDataSource;
	}

	public void setCentralDataSource(DataSource centralDataSource)
	{
		this.centralDataSource = centralDataSource;
	}
	
	@Override
	protected String getPathWithinApplication(ServletRequest request) {
	    // Matches paths against the full request URI, context path included, in the same way as
	    // the basic filter.
	    String path = WebUtils.getRequestUri(WebUtils.toHttp(request));
	    return path;
	}
	
	@Override
	protected void redirectToLogin(ServletRequest request, ServletResponse response) throws IOException {
		String loginUrl = getLoginUrl();		
		
		// The false flag means the login URL is used exactly as configured, with no context path
		// prepended and no query parameters added.
		WebUtils.issueRedirect(request, response, loginUrl, null, false);
	}
}
