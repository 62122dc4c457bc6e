package com.raltarel.qp.jiql.core.connectors.internal;

/**
 * Interface for the connectors whose methods can only be accessed by
 * Surface Applications
 */
public interface SurfaceApplicationAccessOnly {

    /**
     * Returns the IP address of the client
     * 
     * @return the IP address of the client
     */
    String getRemoteAddr();
}
