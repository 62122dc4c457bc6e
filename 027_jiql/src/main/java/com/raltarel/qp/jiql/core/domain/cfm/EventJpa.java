/*
 * Shared persistent base for branch event records: as a mapped superclass its column mappings are
 * inherited by entity subclasses. An event carries a name, a time string and a sort order both
 * taken from an EventTime, the branch id and a unit id, plus free-form parameters. The parameters
 * are kept in a ParameterContainer and reach the database only as the CLOB string from
 * getParametersString, so callers change them through the setParameter and removeParameter
 * methods.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.util.ParameterContainer;
import com.raltarel.qp.jiql.core.util.EventTime;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Lob;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;

// this class is not an entity, and hence you cannot query on it.

// potentially event related to a specific unit in a specific branch
@MappedSuperclass
public class EventJpa {
	
    private static final long serialVersionUID = 1L;

    private String eventName;
    private Integer branchId;
    private Long unitId;
    private String eventTime;
    private Integer sortOrder;
    /**
     * Excluded from mapping; the container's contents are stored only through the parametersString
     * property.
     */
    @javax.persistence.Transient
    protected ParameterContainer parameters = new ParameterContainer();


    public EventJpa() {
        //nop
    }

    /**
     * Copies the time string and sort order out of eventTime, which must therefore be non-null;
     * unitId may be null.
     */
    public EventJpa(String eventName, EventTime eventTime, Integer branchId, Long unitId) {
        this.eventName = eventName;
        this.eventTime = eventTime.getEventTime();
        this.unitId = unitId;
        this.branchId = branchId;
        this.sortOrder = eventTime.getSortOrder();
    }
    
    @Column(name = "branch_id")
    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    @Column(name = "unit_id")
    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }
    
    /**
     * Transient, so the event name is not stored in any column of the subclass tables.
     */
    @javax.persistence.Transient
    public String getEventName() {
        return eventName;
    }

    public void setEventName(String name) {
        this.eventName = name;
    }

    @Column(name = "event_time")
    public String getEventTime() {
        return eventTime;
    }

    public void setEventTime(String eventTime) {
        this.eventTime = eventTime;
    }

    @Lob
    @Type(type = "org.hibernate.type.StringClobType")
    @Column(name = "parameters_string")
    public String getParametersString() {
        return parameters.getParametersString();
    }

    public void setParametersString(String parametersString) {
        parameters.setParametersString(parametersString);
    }

    public void setParameter(String name, String value) {
        parameters.setParameter(name, value);
    }

    public void removeParameter(String name) {
        parameters.removeParameter(name);
    }

    public void setParameter(String name, Number value) {
        parameters.setParameter(name, value);
    }
    
    public void setParameter(String name, Boolean value) {
        parameters.setParameter(name, value);
    }

    
    /**
     * Stored beside event_time; it holds the sort order EventTime supplied at construction or a
     * value set later.
     */
    @Column(name = "sort_order")
    public Integer getSortOrder() {
        return sortOrder;
    }

	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
	}

	@Transient
    public Set<String> getParameterNames() {
        return parameters.getParameterNames();
    }

    @Transient
    public Serializable getParameter(String parameterName) {
        return parameters.getParameter(parameterName);
    }
    @Transient
    public Map<String, Serializable> getParameters() {
        return parameters.getParameters();
    }

    @Transient
    public Map<String, Serializable> copyParameters() {
        return parameters.copyParameters();
    }

    @Override
    public String toString() {
        // Builds a small JSON-like string; for event "e1", time "t" and unit 5 it gives {
        // "event":"e1", "ts":"t", "uid":"5" }, and a null unit prints as "null" in quotes.
        return new StringBuilder()
                .append("{ \"event\":\"")
                    .append(this.eventName)
                .append("\", \"ts\":\"")
                    .append(this.eventTime)
                .append("\", \"uid\":\"")
                    .append(this.unitId != null ? this.unitId : "null")
                .append("\" }")
                .toString();
    }
    
}
