/*
 * Holds protocol names, the property keys for Central's HTTP and HTTPS ports, default port values,
 * the on/off defaults for the agent websocket, and the cipher suites and TLS version listed for
 * the secure websocket.
 */
package com.raltarel.qp.constants;

/**
 * Constants related to protocols and ports.
 */
public class CommunicationConstants {
    public static final String HTTP_PROTOCOL_NAME = "http";
    public static final String HTTPS_PROTOCOL_NAME = "https";

    /**
     * These are key names, not ports; the ports themselves are stored under them.
     */
    public static final String CENTRAL_HTTP_PORT = "central.http.port";
    public static final String CENTRAL_HTTPS_PORT = "central.https.port";
    
    /**
     * Ports are kept as strings rather than numbers.
     */
    public static final String DEFAULT_CENTRAL_HTTP_PORT = "8080";
    public static final String DEFAULT_CENTRAL_HTTPS_PORT = "8443";
    public static final String DEFAULT_DISTRIBUTED_HTTP_PORT = "18080";
    public static final String DEFAULT_DISTRIBUTED_HTTPS_PORT = "18443";
    public static final String DEFAULT_AGENT_SECURE_WEBSOCKET_PORT = "9150";

    /**
     * By default the agent websocket runs without TLS.
     */
    public static final boolean DEFAULT_AGENT_WEBSOCKET_SECURE_ENABLED = false;
    public static final boolean DEFAULT_AGENT_WEBSOCKET_UNSECURE_ENABLED = true;

    public static final String[] WEB_SOCKET_ENABLED_CIPHER_SUITES = {
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_RSA_WITH_AES_128_CBC_SHA"};
    public static final String[] WEB_SOCKET_ENABLED_PROTOCOLS = {"TLSv1.2"};

}
