/*
 * Groups the session events of one service point in one branch for JSON, under the keys branch,
 * service_point and events.
 */
package com.raltarel.qp.stat.json;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class ServicePointSession {
    @JsonProperty("branch")
    private SmallBranch branch;
    @JsonProperty("service_point")
    private ServicePoint servicePoint;
    /**
     * Starts empty, so a new session serializes as an empty array; setEvents replaces it with the
     * passed list, which may be null, and getEvents returns that same list.
     */
    private List<SessionEvent> events = new ArrayList<>();

    @JsonProperty("branch")
    public void setBranch(SmallBranch branch) {
        this.branch = branch;
    }

    @JsonProperty("branch")
    public SmallBranch getBranch() {
        return this.branch;
    }

    @JsonProperty("service_point")
    public void setServicePoint(ServicePoint servicePoint) {
        this.servicePoint = servicePoint;
    }

    @JsonProperty("service_point")
    public ServicePoint getServicePoint() {
        return this.servicePoint;
    }

    public void setEvents(List<SessionEvent> events) {
        this.events = events;
    }

    public List<SessionEvent> getEvents() {
        return this.events;
    }
}
