/*
 * Holds the key names for an agent's websocket settings: whether plain and secure websockets are
 * on, their ports, and the secure alias.
 */
package com.raltarel.qp.constants;

/**
 * Keys to retrieve Agent-specific parameters from system parameters.
 */
public class AgentParameters {

    public static final String SECURE_WEBSOCKET_ENABLED = "agent.wss.enabled";
    public static final String SECURE_WEBSOCKET_PORT = "agent.wss.port";
    public static final String SECURE_WEBSOCKET_CENTRAL_ALIAS = "agent.wss.alias";
    public static final String WEBSOCKET_ENABLED = "agent.ws.enabled";
    public static final String WEBSOCKET_PORT = "agent.ws.port";

}
