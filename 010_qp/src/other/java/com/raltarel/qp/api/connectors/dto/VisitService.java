/*
 * Describes one service within a visit: its id, event time as text, service id with internal and
 * external names, the delivered services recorded under it, an outcome, and two flags about
 * whether an outcome and delivered services exist. Fields are filled through setters, and
 * delivered services can also be appended one at a time.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class VisitService implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String eventTime;
    private Integer serviceId;
    private String serviceInternalName;
    private String serviceExternalName;
    /**
     * Starts as an empty list, and the setter turns null into a new empty list, so
     * getVisitDeliveredServices never returns null.
     */
    private List<VisitDeliveredService> visitDeliveredServices = new ArrayList<VisitDeliveredService>();
    private VisitOutcome visitOutcome;
    /**
     * These flags start null and change only through their own setters; nothing here derives them
     * from visitOutcome or from the delivered-service list.
     */
    private Boolean outcomeExists;
    private Boolean deliveredServiceExists;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEventTime() {
        return eventTime;
    }

    public void setEventTime(String eventTime) {
        this.eventTime = eventTime;
    }

    public Integer getServiceId() {
        return serviceId;
    }

    public void setServiceId(Integer serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceInternalName() {
        return serviceInternalName;
    }

    public void setServiceInternalName(String serviceInternalName) {
        this.serviceInternalName = serviceInternalName;
    }

    public String getServiceExternalName() {
        return serviceExternalName;
    }

    public void setServiceExternalName(String serviceExternalName) {
        this.serviceExternalName = serviceExternalName;
    }

    public void addVisitDeliveredService(VisitDeliveredService visitDeliveredService) {
        // Appends in call order with no duplicate or null check on the added item.
        if(visitDeliveredServices == null) {
            visitDeliveredServices = new ArrayList<VisitDeliveredService>();
        }
        visitDeliveredServices.add(visitDeliveredService);
    }

    public List<VisitDeliveredService> getVisitDeliveredServices() {
        return visitDeliveredServices;
    }

    public void setVisitDeliveredServices(List<VisitDeliveredService> visitDeliveredServices) {
        // A null argument becomes a fresh empty list; any other list is stored by reference, so
        // later changes the caller makes to it show up here.
        if(visitDeliveredServices == null) {
            this.visitDeliveredServices = new ArrayList<VisitDeliveredService>();
        } else {
            this.visitDeliveredServices = visitDeliveredServices;
        }
    }

    public VisitOutcome getVisitOutcome() {
        return visitOutcome;
    }

    public void setVisitOutcome(VisitOutcome visitOutcome) {
        this.visitOutcome = visitOutcome;
    }

    public Boolean getOutcomeExists() {
        return outcomeExists;
    }

    public void setOutcomeExists(Boolean outcomeExists) {
        this.outcomeExists = outcomeExists;
    }

    public Boolean getDeliveredServiceExists() {
        return deliveredServiceExists;
    }

    public void setDeliveredServiceExists(Boolean deliveredServiceExists) {
        this.deliveredServiceExists = deliveredServiceExists;
    }
}
