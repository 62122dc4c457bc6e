/*
 * Base for statistics events that carry an event time string and a key-to-value parameter map,
 * both bound to JSON properties through Jackson annotations. The constructor copies parameters in,
 * and typed getters read them back by casting the stored object. Some getters also remove the
 * entry, so a value can be taken only once.
 */
package com.raltarel.qp.stat.event;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class StatBaseEvent {

    /**
     * Defaults to a ConcurrentHashMap, which rejects null keys and values; setParameters can swap
     * in any other map.
     */
    @JsonProperty(value = "parameters")
    protected Map<String, Object> parameters = new ConcurrentHashMap<String, Object>(5);

    protected Long eventIdInStat;

    @JsonProperty(value = "eventTime")
    protected String eventTime;

    public StatBaseEvent() {
    }

    public StatBaseEvent(String eventTime, Map<String, Serializable> parameters) {
        this.eventTime = eventTime;
        cloneParameters(parameters);
    }

    /**
     * Copies each entry of the given map into the existing parameter map one by one, so later
     * changes to the caller's map are not seen. A null map leaves parameters empty, and a null
     * value makes the default map throw NullPointerException.
     */
    private void cloneParameters(Map<String, Serializable> parametersCopy) {
        if(parametersCopy != null) {
            for (String key: parametersCopy.keySet()) {
                parameters.put(key, parametersCopy.get(key));
            }
        }
    }

    public Long getEventIdInStat() {
        return eventIdInStat;
    }

    public void setEventIdInStat(Long eventIdInStat) {
        this.eventIdInStat = eventIdInStat;
    }

    @JsonProperty(value = "eventTime")
    public void setEventTime(String eventTime) {
        this.eventTime = eventTime;
    }

    @JsonProperty(value = "eventTime")
    public String getEventTime() {
        return eventTime;
    }

    @JsonProperty(value = "parameters")
    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    @JsonProperty(value = "parameters")
    public Map<String, Object> getParameters() {
        return parameters;
    }

    public Object getParameter(String key) {
        if (getParameters().containsKey(key)) {
            return getParameters().get(key);
        }
        return null;
    }

    public Object getAndRemoveParameter(String key) {
        return getParameters().remove(key);
    }

    /**
     * Removes and returns the value cast to String; an absent key gives null, and a non-String
     * value throws ClassCastException after the entry has already been removed.
     */
    public String getAndRemoveParameterAsString(String key) {
        return (String) getParameters().remove(key);
    }

    public String getParameterAsString(String key) {
        if (getParameters().containsKey(key)) {
            return (String)getParameters().get(key);
        }
        return null;
    }

    /**
     * Casts directly to Integer, so a Long stored under the key throws ClassCastException;
     * getParameterAsLong accepts either.
     */
    public Integer getParameterAsInteger(String key) {
        if (getParameters().containsKey(key)) {
            return ((Integer)getParameters().get(key));
        }
        return null;
    }

    public Integer getAndRemoveParameterAsInteger(String key) {
        return (Integer)getParameters().remove(key);
    }

    /**
     * Accepts any Number, so an Integer 7 comes back as 7L; a present key mapped to a non-Number
     * throws ClassCastException.
     */
    public Long getParameterAsLong(String key) {
        if (getParameters().containsKey(key)) {
            return ((Number)getParameters().get(key)).longValue();
        }
        return null;
    }

    public Boolean getParameterAsBoolean(String key) {
        if (getParameters().containsKey(key)) {
            return (Boolean)getParameters().get(key);
        }
        return null;
    }
}
