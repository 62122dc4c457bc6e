/*
 * Redirects System.out and System.err into SLF4J when the servlet context starts and stops the
 * redirect when the context is destroyed, so console output goes through the configured loggers.
 */
package com.raltarel.qp.stat.logging;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import uk.org.lidalia.sysoutslf4j.context.SysOutOverSLF4J;

public class ApplicationStartupListener implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent event) {
        SysOutOverSLF4J.sendSystemOutAndErrToSLF4J();
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        SysOutOverSLF4J.stopSendingSystemOutAndErrToSLF4J();
    }

}
