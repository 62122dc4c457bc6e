/*
 * Maps a string identifier to a list of integers held under devices. The list starts empty, is
 * returned as the live list, and is replaced whole by setDevices.
 */
package com.raltarel.qp.api.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WidgetMappingDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String identifier;
    /**
     * A plain list, so duplicate integers and nulls can both be added.
     */
    private List<Integer> devices = new ArrayList<>();

    public WidgetMappingDTO() {
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Returns the stored list, not a copy, so additions through it change this mapping.
     */
    public List<Integer> getDevices() {
        return devices;
    }

    public void setDevices(List<Integer> devices) {
        this.devices = devices;
    }
}
