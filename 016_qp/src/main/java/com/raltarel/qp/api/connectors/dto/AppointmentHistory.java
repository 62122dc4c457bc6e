/*
 * Serializable record of one change: the entity and branch ids, when it happened, the customer ids
 * involved, and a text describing the change.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * XmlRootElement lets JAXB marshal the class as a root element, using its implicit no-argument
 * constructor.
 */
@XmlRootElement
public class AppointmentHistory implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer entityId;
    private Integer branchId;
    /**
     * A plain string that is not parsed or checked here.
     */
    private String timeStamp;
    /**
     * Starts empty rather than null, though setCustomers can still replace it with null.
     */
    private List<Integer> customers = new ArrayList<Integer>();
    private String change;

    public Integer getEntityId() {
        return entityId;
    }

    public void setEntityId(Integer entityId) {
        this.entityId = entityId;
    }

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public List<Integer> getCustomers() {
        return customers;
    }

    public void setCustomers(List<Integer> customers) {
        this.customers = customers;
    }

    public String getChange() {
        return change;
    }

    public void setChange(String change) {
        this.change = change;
    }
}
