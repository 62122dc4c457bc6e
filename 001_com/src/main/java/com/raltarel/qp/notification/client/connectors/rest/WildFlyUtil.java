/*
 * Asks the local WildFly management interface whether a read of the server-state attribute
 * succeeds. The constructor opens a management client on localhost:9990. isRunning builds a
 * read-attribute operation, runs it and reports true only for a non-null result with a successful
 * outcome.
 */
package com.raltarel.qp.notification.client.connectors.rest;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.jboss.as.controller.client.ModelControllerClient;
import org.jboss.as.controller.client.helpers.Operations;
import org.jboss.dmr.ModelNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WildFlyUtil {

    private static final Logger log = LoggerFactory.getLogger(WildFlyUtil.class);
    private static final String HOST = "localhost";
    private static final String SERVER_STATE = "server-state";
    /**
     * The port that WildFly's management interface listens on by default.
     */
    private static final int PORT = 9990;

    private ModelControllerClient modelControllerClient;

    public WildFlyUtil() {
        try {
            // If the host lookup fails, the error is logged and the client stays null, so a later
            // isRunning call fails on the null client.
            modelControllerClient = ModelControllerClient.Factory.create(InetAddress.getByName(HOST), PORT);
        } catch (UnknownHostException e) {
            log.error("Error creating ModelControllerClient : " + e.getMessage());
        }
    }

    public boolean isRunning() {
        ModelNode serverResult = null;

        ModelNode operation = createServerStateOperation();

        try {
            // On an IOException the result stays null, and checkIfRunning then reports false.
            serverResult = modelControllerClient.execute(operation);
        } catch (IOException e) {
            log.error("Error reading server state : " + e.getMessage());
        }

        return checkIfRunning(serverResult);
    }

    private ModelNode createServerStateOperation() {
        ModelNode serverStateOperation = new ModelNode();
        // With no address set, the read targets the root resource, that is, the server itself.
        serverStateOperation.get("operation").set("read-attribute");
        serverStateOperation.get("name").set(SERVER_STATE);
        return serverStateOperation;
    }

    private boolean checkIfRunning(ModelNode serverResult) {
        // This tests only that the read succeeded, not which state value came back.
        return serverResult != null && Operations.isSuccessfulOutcome(serverResult);
    }
}
