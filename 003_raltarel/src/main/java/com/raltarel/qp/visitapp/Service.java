/*
 * Carries one service to the visit app: id, client id, name and an external description, as plain
 * serializable fields with no logic.
 */
package com.raltarel.qp.visitapp;

import java.io.Serializable;

/**
 * A service as the visit app sees it.
 */
public class Service implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive long, so it reads 0 until set.
     */
    private long id;

    private String clientId;

    private String name;

    /**
     * A second text besides name; it may be null.
     */
    private String externalDescription;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExternalDescription() {
        return externalDescription;
    }

    public void setExternalDescription(String externalDescription) {
        this.externalDescription = externalDescription;
    }
}
