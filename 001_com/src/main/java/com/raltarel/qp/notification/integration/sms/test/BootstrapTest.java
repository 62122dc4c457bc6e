/*
 * Starts the SMS service from a property file whose path is the first argument. When the loaded
 * MOCK_HTTP_SERVER_ENABLED value parses as true, it first starts a local test HTTP server with the
 * configured port, SSL and chunked flags. If loading fails, main logs the error and returns
 * without starting either.
 */
package com.raltarel.qp.notification.integration.sms.test;

import com.raltarel.qp.notification.integration.sms.Bootstrap;
import com.raltarel.qp.notification.integration.sms.util.P;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BootstrapTest {

    private static final Logger log = LoggerFactory.getLogger(BootstrapTest.class);

    public static void main(String[] args) {

        log.info("Starting in test mode...");

        // A missing argument also lands in this catch, since args[0] is read inside the try.
        try {

            if (log.isDebugEnabled()) {
                log.debug("Loading property file [" + args[0] + "]");
            }

            P.load(args[0]);

        } catch (Exception e) {

            log.error("Failed to load properties, halting", e);

            return;
        }

        if (Boolean.parseBoolean(P.getP("MOCK_HTTP_SERVER_ENABLED"))) {
            int port = Integer.parseInt(P.getP("MOCK_HTTP_SERVER_PORT"));
            boolean chunked = Boolean.parseBoolean(P.getP("MOCK_HTTP_SERVER_CHUNKED"));
            boolean https = Boolean.parseBoolean(P.getP("MOCK_HTTP_SERVER_SSL"));

            // The server object is not kept, so nothing here calls its shutdown; it keeps
            // listening alongside the service.
            new HttpServer(port, https, chunked);
        }

        // The same path is handed on, so the service and the mock server read the same file.
        Bootstrap.startService(args[0]);

        log.info("... Exiting");

    }
}
