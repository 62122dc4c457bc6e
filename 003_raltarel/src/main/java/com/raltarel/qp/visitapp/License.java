/*
 * Holds the licensee as a client id and a display name; a clientId field also appears on Branch,
 * Service and Visit.
 */
package com.raltarel.qp.visitapp;

import java.io.Serializable;

/**
 * The licensee the visit app runs for.
 */
public class License implements Serializable {

    private static final long serialVersionUID = 1L;

    private String clientId;

    private String clientName;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }
}
