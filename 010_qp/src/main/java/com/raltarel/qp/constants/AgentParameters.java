/*
 * Holds the property keys under the agent prefix that are looked up to read websocket and hostname
 * settings; each constant is a key, not a value.
 */
package com.raltarel.qp.constants;

/**
 * Common keys/names of Agent parameters.
 */
public class AgentParameters {
    public static final String SECURE_WEBSOCKET_ENABLED = "agent.wss.enabled";
    public static final String SECURE_WEBSOCKET_PORT = "agent.wss.port";
    public static final String SECURE_WEBSOCKET_CENTRAL_ALIAS = "agent.wss.alias";
    public static final String WEBSOCKET_ENABLED = "agent.ws.enabled";
    public static final String WEBSOCKET_PORT = "agent.ws.port";
    public static final String HOSTNAME = "agent.hostname";
}
