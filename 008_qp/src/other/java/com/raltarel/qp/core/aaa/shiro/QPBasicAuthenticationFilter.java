/*
 * Handles HTTP basic authentication and, after a successful login, fills the user's HTTP session
 * through the shared session helper, using both configured data sources. Path matching uses the
 * full request URI.
 */
package com.raltarel.qp.core.aaa.shiro;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.filter.authc.BasicHttpAuthenticationFilter;
import org.apache.shiro.web.util.WebUtils;

/**
 * Basic authentication filter which will set session variables necessary for QP Agent.
 */
public class QPBasicAuthenticationFilter extends BasicHttpAuthenticationFilter {

	private DataSource agentDataSource;
	private DataSource centralDataSource;

	@Override
	protected boolean onLoginSuccess(AuthenticationToken token, Subject subject, ServletRequest request, ServletResponse response) throws Exception {
		// The parent's result is captured first so the session is filled only after the standard
		// success handling. That result is still what decides whether the chain continues.
		boolean continueWebContainerFilterChain = super.onLoginSuccess(token, subject, request, response);

		QPSessionFilterUtil.setSessionAttributes(subject, ((HttpServletRequest) request).getSession(), agentDataSource, centralDataSource);
		
		return continueWebContainerFilterChain;
	}

	@Override
	protected String getPathWithinApplication(ServletRequest request) {
	    // Returns the whole request URI, context path included, so the filter's path patterns are
	    // matched against that string.
	    String path = WebUtils.getRequestUri(WebUtils.toHttp(request));
	    return path;
	}

	/**
	 * Both data sources are handed to the session helper as they are, and may still be null if
	 * never set.
	 */
	public void setAgentDataSource(DataSource agentDataSource) {
		this.agentDataSource = agentDataSource;
	}

	public void setCentralDataSource(DataSource centralDataSource) {
		this.centralDataSource = centralDataSource;
	}
}
