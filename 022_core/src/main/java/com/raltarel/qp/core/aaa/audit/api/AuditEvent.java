/*
 * Data holder for one audit record: who acted, when, the category, where the action came from,
 * what changed, which entity was touched, and a free-text description. The record serializes
 * itself to JSON with Jackson and can wrap that JSON in a single-entry map under the payload key.
 */
package com.raltarel.qp.core.aaa.audit.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

public class AuditEvent {
    /**
     * Marked to be left out of the JSON output; each event creates its own mapper.
     */
    @JsonIgnore
    private ObjectMapper mapper = new ObjectMapper();

    private String principal;
    /**
     * Kept as a string; the validator only checks that it is non-empty, not its format.
     */
    private String eventCreatedTimestamp;
    private AuditCategory category;
    private EventOrigin origin;
    private EventChange change;
    private EventEntity entity;
    private String description;

    public String getPrincipal() {
        return this.principal;
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    public String getEventCreatedTimestamp() {
        return eventCreatedTimestamp;
    }

    public void setEventCreatedTimestamp(String eventCreatedTimestamp) {
        this.eventCreatedTimestamp = eventCreatedTimestamp;
    }

    public AuditCategory getCategory() {
        return category;
    }

    public void setCategory(AuditCategory category) {
        this.category = category;
    }

    public EventOrigin getOrigin() {
        return origin;
    }

    public void setOrigin(EventOrigin origin) {
        this.origin = origin;
    }

    public EventChange getChange() {
        return change;
    }

    public void setChange(EventChange change) {
        this.change = change;
    }

    public EventEntity getEntity() {
        return entity;
    }

    public void setEntity(EventEntity entity) {
        this.entity = entity;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Jackson writes the properties exposed by the getters, and a serialization failure reaches
     * the caller as JsonProcessingException.
     */
    public String convertToJson() throws JsonProcessingException {
        return mapper.writeValueAsString(this);
    }

    /**
     * Produces a map with exactly one entry: the payload key mapped to the whole JSON text of the
     * event.
     */
    public Map<String, String> convertEventToMap() throws JsonProcessingException {
        String json = convertToJson();
        Map<String, String> eventMap = new HashMap<String, String>();
        eventMap.put(AuditConstants.PAYLOAD, json);
        return eventMap;
    }
}
