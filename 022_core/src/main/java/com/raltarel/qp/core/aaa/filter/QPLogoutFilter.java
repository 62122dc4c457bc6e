/*
 * Extends Shiro's logout filter. Before the parent logs the subject out, it records the current
 * user name for auditing and expires the JSESSIONID cookie for the /businessintelligence path. On
 * a central agent it also calls the BI logout URL with the user's cookies so the BI session ends
 * too. After the request completes, afterCompletion sends the logout audit event with any
 * exception. The audit sender reads the data source given to setAgentDataSource, so that setter
 * has to run before a logout is audited.
 */
package com.raltarel.qp.core.aaa.filter;

import com.raltarel.qp.api.agent.AgentUtil;
import com.raltarel.qp.core.aaa.audit.AAAAuditEventSender;
import com.raltarel.qp.core.aaa.util.SecurityUtil;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.filter.authc.LogoutFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logout filter that also ends the user's BI (Pentaho) session on the central agent
 * and audits the logout.
 */
public class QPLogoutFilter extends LogoutFilter {

	private static final Logger log = LoggerFactory.getLogger(QPLogoutFilter.class);
	private static final String BI_LOGOUT_PATH = "/businessintelligence/Logout";
	private static final String ORIGIN_KEY = "origin";
	private static final String CENTRAL_RUNTIME_PORT_KEY = "central.runtime.port";

	private AgentUtil agentUtil = new AgentUtil();
	private DataSource agentDataSource;

	/**
	 * This anonymous subclass reads the outer field on each call instead of keeping its own copy,
	 * so a data source set after construction is still used.
	 */
	private AAAAuditEventSender auditEventSender = new AAAAuditEventSender() {

		@Override
		protected DataSource getAgentDatasource() {
			return QPLogoutFilter.this.agentDataSource;
		}

	};

	@Override
	protected boolean preHandle(ServletRequest request, ServletResponse response) throws Exception {
		Subject subject = getSubject(request, response);
		// Taken before super.preHandle, because the parent's logout clears the subject and the
		// name would then be gone when afterCompletion audits.
		auditEventSender.setPrincipal(SecurityUtil.getCurrentUserName());
		resetJessionIdCookie(response);
		if (agentUtil.isCentralAgent()) {
			cleanPentahoSession(request, subject);
		}
		return super.preHandle(request, response);
	}

	private void resetJessionIdCookie(ServletResponse response) {
		if (response instanceof HttpServletResponse) {
			HttpServletResponse httpResponse = (HttpServletResponse) response;
			Cookie cookie = new Cookie("JSESSIONID", "");
			// A max age of 0 with the same path tells the browser to delete its JSESSIONID cookie
			// for BI.
			cookie.setMaxAge(0);
			cookie.setPath("/businessintelligence");
			httpResponse.addCookie(cookie);
		}
	}

	/**
	 * Logs the user out of BI by calling its logout URL with the user's
	 * cookies (except JSESSIONID), unless BI is not configured or the
	 * logout originated from BI.
	 */
	private void cleanPentahoSession(ServletRequest request, Subject subject) {
		String biUrl = System.getProperty("bi.url");
		if (biUrl == null) {
			return;
		}

		// Stripping one trailing slash stops a base ending in "/bi/" from becoming
		// ".../bi//Logout" once "/Logout" is appended.
		if (biUrl.endsWith("/")) {
			biUrl = biUrl.substring(0, biUrl.length() - 1);
		}

		// A logout that BI itself started (origin=bi) needs no call back to BI.
		if (request.getParameter(ORIGIN_KEY) != null && request.getParameter(ORIGIN_KEY).equals("bi")) {
			return;
		}

		URL url = null;
		HttpURLConnection connection = null;

		if (request instanceof HttpServletRequest) {
			HttpServletRequest httpReq = (HttpServletRequest) request;
			try {
				// A configured value that does not start with "http" falls back to the loopback
				// URL on the central runtime port.
				String biPath = (biUrl.startsWith("http") ? biUrl + "/Logout" : buildDefaultLogoutUrl());
				url = new URL(biPath);
				connection = (HttpURLConnection) url.openConnection();
				// GET
				connection.setRequestMethod("GET");

				// COOKIES
				StringBuilder cookieBuf = new StringBuilder();
				for (Cookie c : httpReq.getCookies()) {
					if (!c.getName().equals("JSESSIONID"))
						cookieBuf.append(c.getName() + "=" + c.getValue() + "; ");
				}

				// Removes the trailing "; ", so "a=1; b=2; " becomes "a=1; b=2". When the only
				// cookie is JSESSIONID, the Cookie header is sent empty.
				if (cookieBuf.length() > 1) {
					cookieBuf.setLength(cookieBuf.length() - 2);
				}
				connection.addRequestProperty("Cookie", cookieBuf.toString());

				// Make the call
				connection.setInstanceFollowRedirects(false);
				// Opening the input stream sends the request. The response body is not read, and
				// redirects are not followed, so only the first response counts.
				connection.getInputStream();

			} catch (java.lang.IllegalArgumentException iae) {
				log.error(iae.getMessage());
				return;
			} catch (Throwable t) { // error other than we expect
				Object principal = subject.getPrincipal();
				if (principal != null) {
					if (log.isDebugEnabled()) {
						log.debug("Failed to clear out BI session for user: " + principal, t);
					} else {
						log.info(
								"Tried to clear out a non existing or already evicted BI session for Orchestra user [{}]. Enable debug on class to get more info.",
								principal, this.getClass().getName());
					}
				} else {
					if (log.isDebugEnabled()) {
						log.debug("Tried to clear out a non-existing session for a null user.", t);
					}
				}
				return;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

	}

	private String buildDefaultLogoutUrl() {
		return "https://127.0.0.1:" + System.getProperty(CENTRAL_RUNTIME_PORT_KEY) + BI_LOGOUT_PATH;
	}

	@Override
	public void afterCompletion(ServletRequest request, ServletResponse response, Exception exception)
			throws Exception {
		auditEventSender.auditLogout(exception);
	}

	public void setAgentDataSource(DataSource agentDataSource) {
		this.agentDataSource = agentDataSource;
	}

}
