/*
 * Describes one event in a visit's life: its name, time, the unit it happened on (id and
 * UnitType), the user, and free-form parameters keyed by name. The parameters map starts empty, so
 * getParameters returns a map rather than null until setParameters is given null. Instances go
 * through both Java serialization and JAXB.
 */
package com.raltarel.qp.api.connectors.dto;

import com.raltarel.qp.api.UnitType;
import java.io.Serializable;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class VisitEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String eventName;
    private GregorianCalendar eventTime;
    private Long unitId;
    private UnitType unitType;
    private Integer userId;
    /**
     * Values are typed as Object, but Java serialization of the event needs every value to be
     * Serializable, or it fails with NotSerializableException; setParametersWithSerializables is
     * the typed way to fill the map.
     */
    private Map<String, Object> parameters = new HashMap<String, Object>();

    /**
     * Replaces the parameters with the given ones.
     */
    public void setParametersWithSerializables(Map<String, Serializable> parameters) {
        // Copies the entries into a fresh HashMap, so later changes to the caller's map do not
        // reach this event; a null argument throws NullPointerException from the HashMap
        // constructor.
        this.parameters = new HashMap<String, Object>(parameters);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public GregorianCalendar getEventTime() {
        return eventTime;
    }

    public void setEventTime(GregorianCalendar eventTime) {
        this.eventTime = eventTime;
    }

    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    public UnitType getUnitType() {
        return unitType;
    }

    public void setUnitType(UnitType unitType) {
        this.unitType = unitType;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        // Unlike setParametersWithSerializables, this keeps the caller's map itself, so both sides
        // see each other's later changes.
        this.parameters = parameters;
    }
}
