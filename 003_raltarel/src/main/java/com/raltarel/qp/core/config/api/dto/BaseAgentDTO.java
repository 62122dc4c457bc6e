/*
 * Common agent fields shared by DaemonDTO, JiqlDTO and QAgentDTO: id, name, software version and a
 * used flag. Implementing the event service's Event type lets instances travel as events.
 */
package com.raltarel.qp.core.config.api.dto;

import de.novanic.eventservice.client.event.Event;

/**
 * What every agent shown in the administration has. It travels to the agent list page as an event.
 */
public class BaseAgentDTO implements Event {

    private String id;

    private String name;

    private String swVersion;

    /**
     * False in a new instance until setIsUsed is called.
     */
    private boolean used;

    public boolean isUsed() {
        return used;
    }

    public void setIsUsed(boolean used) {
        this.used = used;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSwVersion() {
        return swVersion;
    }

    public void setSwVersion(String swVersion) {
        this.swVersion = swVersion;
    }
}
