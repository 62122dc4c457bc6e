/*
 * Routes java.util.logging output into SLF4J when the servlet context starts: the root logger's
 * existing handlers are removed first so records are not printed twice, then the bridge is
 * installed.
 */
package com.raltarel.qp.calendar.startup;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * Class used to route logging from java.util.logging to SLF4J.
 *
 *
 */
public class ApplicationStartupListener implements ServletContextListener {

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		SLF4JBridgeHandler.removeHandlersForRootLogger();
		SLF4JBridgeHandler.install();
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
	}

}
