/*
 * Redirects help requests to the right page. When this process is the central one, meaning the
 * agent.id system property is unset or equal to "central", every request is sent to the
 * not-installed page. Otherwise the request goes to the central help URL if the connection manager
 * reports a connection to "central", and to the offline page if not. init must run before doGet,
 * because it sets is_central and fills the two bean fields through the @Autowired setters.
 */
package com.raltarel.qp.jiql.core.help;

import com.raltarel.qp.core.api.ConnectionManager;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.SystemParameterCache;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.support.SpringBeanAutowiringSupport;

/**
 * Servlet to redirect help requests to central if not local help is installed
 */
public class HelpRedirectServlet extends HttpServlet {

	private static final Logger log = LoggerFactory.getLogger(HelpRedirectServlet.class);
	/**
	 * Starts as true, and init can only clear it, so a missing agent.id leaves the servlet in
	 * central mode.
	 */
	private static boolean is_central = true;
	/**
	 * Built once by getCentralHelpURL and then reused for every later request, so later changes to
	 * central.host or the port and protocol parameters have no effect once it is set.
	 */
	private static String centralHelpUrl;
	private static String HELP_OFFLINE_LOCATION = "/help_not_available.jsp?reason=error.help.system.offline";
	private static String HELP_NOT_INSTALLED_LOCATION = "/help_not_available.jsp?reason=error.help.system.not.installed";
	private ConnectionManager connectionManager;
	private SystemParameterCache systemParameterCache;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		String AGENT_ID = System.getProperty("agent.id");
		// For example, agent.id "branch7" clears is_central, while null or "central" leaves it
		// true.
		if (AGENT_ID != null && !"central".equals(AGENT_ID)) {
			is_central = false;
		}
		try {
			// This calls the @Autowired setters below. If it fails, the fields stay null, and a
			// non-central doGet then has no connectionManager.
			SpringBeanAutowiringSupport.processInjectionBasedOnCurrentContext(this);
		} catch (Exception e) {
			log.error(
					"Could not get access to required beans using Spring autowiring from "
							+ "Spring context. This can happen in standalone tests without web context");
		}
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (is_central) {
			log.info("Help servlet accessed in central environment, system possibly not fully started or "
					+ "help is not deployed.");
			response.sendRedirect(HELP_NOT_INSTALLED_LOCATION);
		} else {
			// This flag makes sure exactly one redirect is sent. The offline page covers two
			// cases: central is not connected, or building the URL threw a QException.
			boolean redirectSent = false;
			try {
				if (connectionManager.isConnected("central")) {
					String centralHelpUrl = getCentralHelpURL();
					response.sendRedirect(centralHelpUrl);
					redirectSent = true;
				}
			} catch (QException e) {
				String message = "En exception occurred when generating URL for central help " + "redirect: "
						+ e.getMessage();
				// The stack trace is logged only at debug level; otherwise only the message is
				// logged.
				if (log.isDebugEnabled()) {
					log.debug(message, e);
				} else {
					log.warn(message);
				}
			}
			if (!redirectSent) {
				response.sendRedirect(HELP_OFFLINE_LOCATION);
			}
		}
	}

	private String getCentralHelpURL() throws QException {
		if (centralHelpUrl == null) {
			String centralHost = System.getProperty("central.host");
			String centralPort = systemParameterCache
					.getSystemParameterValue("agent.runtime.central.http.port");
			String centralProtocol = systemParameterCache
					.getSystemParameterValue("agent.runtime.central.http.protocol");
			centralHelpUrl = centralProtocol + "://" + centralHost + ":" + centralPort + "/help";
		}
		return centralHelpUrl;
	}

	@Autowired
	public void setSystemParameterCache(SystemParameterCache systemParameterCache) {
		this.systemParameterCache = systemParameterCache;
	}

	@Autowired
	public void setConnectionManager(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}
}
