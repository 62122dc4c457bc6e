/*
 * Stores the injected CometD BayeuxServer in the servlet context under BayeuxServer.ATTRIBUTE, so
 * servlet-side CometD code finds this same server instance; Spring injects it before this callback
 * runs.
 */
package com.raltarel.qp.jiql.core.dm.devicecontroller;

import javax.servlet.ServletContext;

import org.cometd.bayeux.server.BayeuxServer;
import org.springframework.web.context.ServletContextAware;

public class BayeuxInitializer implements ServletContextAware {
	private BayeuxServer bayeuxServer;

	public void setBayeuxServer(BayeuxServer bayeuxServer) {
		this.bayeuxServer = bayeuxServer;
	}

	public void setServletContext(ServletContext servletContext) {
		servletContext.setAttribute(BayeuxServer.ATTRIBUTE, bayeuxServer);
	}
}
