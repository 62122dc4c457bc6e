/*
 * Servlet context listener that starts the notification service when the web app deploys and stops
 * it on undeploy. On start it reads the properties file name from an init parameter. If JBOSS_HOME
 * points to a WildFly 11 install, it defers startup until the server is up; otherwise it starts
 * the service on a new thread. startStandalone runs the same startup with no container.
 */
package com.raltarel.qp.notification.integration;

import com.raltarel.qp.notification.integration.sms.Bootstrap;

import java.io.File;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationService implements ServletContextListener {

    private static final Logger log = LoggerFactory.getLogger(NotificationService.class);

    private static final String WILDFLY_11 = "wildfly-11.0.0.Final";
    private static final String ENV_JBOSS_HOME = "JBOSS_HOME";


    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {

        log.info("Notification Service is shutting down");
        // Runs on both deployment paths, whether or not startup has finished.
        Bootstrap.stopService();
        log.info("Notification Service has been shutdown");
    }

    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {

        // This is null if the init parameter is missing, and it is passed on unchanged.
        final String notificationFile = servletContextEvent.getServletContext().getInitParameter("notificationPropertiesFile");
        log.info("Notification Service has been initialized.");

        String jbossHome = System.getenv(ENV_JBOSS_HOME);
        // An unset JBOSS_HOME becomes an empty string, which never matches the WildFly 11 name and
        // so takes the immediate-start path.
        String jbossHomeDir = jbossHome != null ? new File(jbossHome).getAbsolutePath() : "";

        // A plain substring test on the absolute path, so any directory named with the WildFly 11
        // version string matches.
        if (jbossHomeDir.contains(WILDFLY_11)) {
            //Deploying on WildFly 11 since JBOSS_HOME system environment variable contains WildFly 11 path
            Bootstrap.startServiceAfterServerIsUp(notificationFile);
        } else {
            //Any other server: start right away, on its own thread so the deployment is not held by the retries
            new Thread(() -> Bootstrap.startService(notificationFile)).start();
        }
    }

    // used for standalone mode
    public static void startStandalone() {

        // Sets QP_HOME before startup and calls startService on the current thread, so the caller
        // blocks until it returns.
        System.setProperty("QP_HOME", "C:\\qmatic\\orchestra\\system\\");
        final String notificationFile = "orchestraSms.properties";
        Bootstrap.startService(notificationFile);

    }
}
