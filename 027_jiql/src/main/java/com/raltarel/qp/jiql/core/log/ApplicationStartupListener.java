/*
 * Servlet context listener that logs release information from About when the web application
 * starts, and a shutdown message when its context is destroyed.
 */
package com.raltarel.qp.jiql.core.log;

import com.raltarel.qp.jiql.About;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationStartupListener implements ServletContextListener {
	private static final Logger logger = LoggerFactory.getLogger(ApplicationStartupListener.class);

	public void contextInitialized(ServletContextEvent event) {
		logger.info(About.getReleaseInfo());
	}
	
	public void contextDestroyed(ServletContextEvent event) {
		logger.info("QAgent shutting down...");
	}	
}
