/*
 * Holds the state of one visit: its id and ticket, services split into unserved, current and
 * served, marks, customer ids, timing values, permission flags, appointment data, a free-form
 * parameter map and a checksum. Lists start empty and grow through the add methods, which recreate
 * a list if a setter has stored null. The parameter map is instead created lazily by the first
 * addParameter. Getters hand out the stored lists and map themselves, so callers that change them
 * change the visit.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Visit implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String ticketId;
    /**
     * The service and mark lists start empty; their setters accept null, which the matching add
     * method later replaces with a new list.
     */
    private List<VisitService> unservedVisitServices = new ArrayList<VisitService>();
    private VisitService currentVisitService;
    private List<VisitService> servedVisitServices = new ArrayList<VisitService>();
    private List<VisitMark> visitMarks = new ArrayList<VisitMark>();
    private List<Long> customerIds = new ArrayList<Long>();
    /**
     * Timing values are plain Integers with no default here; they stay null until set.
     */
    private Integer waitingTime;
    private Integer totalWaitingTime;
    private Integer timeSinceCalled;
    /**
     * A fresh visit allows recycle but neither no-show nor recall.
     */
    private Boolean recycleAllowed = true;
    private Boolean noshowAllowed = false;
    private Boolean recallAllowed = false;
    /**
     * Stays null until addParameter is first called, so getParameterMap can return null while
     * getParameter guards against it.
     */
    private Map<String, Object> parameterMap;
    private Integer appointmentId;
    private String appointmentTime;
    private String branchCurrentTime;
    private String checksum;

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public List<VisitService> getUnservedVisitServices() {
        return unservedVisitServices;
    }

    /**
     * Stores the caller's list as is; a null here makes getUnservedVisitServices return null until
     * addUnServedVisitService runs.
     */
    public void setUnservedVisitServices(List<VisitService> visitServices) {
        this.unservedVisitServices = visitServices;
    }

    /**
     * Appends without checking for duplicates or null, creating the list first when a setter left
     * it null.
     */
    public void addUnServedVisitService(VisitService visitService) {
        if (unservedVisitServices == null) {
            unservedVisitServices = new ArrayList<VisitService>();
        }
        unservedVisitServices.add(visitService);
    }

    public VisitService getCurrentVisitService() {
        return currentVisitService;
    }

    public void setCurrentVisitService(VisitService currentVisitService) {
        this.currentVisitService = currentVisitService;
    }

    public List<VisitService> getServedVisitServices() {
        return servedVisitServices;
    }

    public void setServedVisitServices(List<VisitService> visitServices) {
        this.servedVisitServices = visitServices;
    }

    public void addServedVisitService(VisitService visitService) {
        if (servedVisitServices == null) {
            servedVisitServices = new ArrayList<VisitService>();
        }
        servedVisitServices.add(visitService);
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public void addVisitMark(VisitMark visitMark){
        if(visitMarks == null){
            visitMarks = new ArrayList<VisitMark>();
        }
        visitMarks.add(visitMark);
    }
    public List<VisitMark> getVisitMarks() {
        return visitMarks;
    }

    public void setVisitMarks(List<VisitMark> visitMarks) {
        this.visitMarks = visitMarks;
    }

    public List<Long> getCustomerIds() {
        return customerIds;
    }

    public void setCustomerIds(List<Long> customerIds) {
        // Unlike the other list setters, a null argument becomes a new empty list, so
        // getCustomerIds never returns null.
        if(customerIds == null) {
            this.customerIds = new ArrayList<Long>();
        } else {
            this.customerIds = customerIds;
        }
    }

    public Boolean getRecycleAllowed() {
        return recycleAllowed;
    }

    public void setRecycleAllowed(Boolean recycleAllowed) {
        this.recycleAllowed = recycleAllowed;
    }

    public Boolean getNoshowAllowed() {
        return noshowAllowed;
    }

    public void setNoshowAllowed(Boolean noshowAllowed) {
        this.noshowAllowed = noshowAllowed;
    }

    public Boolean getRecallAllowed() {
        return recallAllowed;
    }

    public void setRecallAllowed(Boolean recallAllowed) {
        this.recallAllowed = recallAllowed;
    }

    public Integer getWaitingTime() {
        return waitingTime;
    }

    public void setWaitingTime(Integer waitingTime) {
        this.waitingTime = waitingTime;
    }

    public Integer getTotalWaitingTime() {
        return totalWaitingTime;
    }

    public void setTotalWaitingTime(Integer totalWaitingTime) {
        this.totalWaitingTime = totalWaitingTime;
    }

    public Integer getTimeSinceCalled() {
        return timeSinceCalled;
    }

    public void setTimeSinceCalled(Integer timeSinceCalled) {
        this.timeSinceCalled = timeSinceCalled;
    }

    public void addParameter(String name, Object value) {
        if (parameterMap == null) {
            parameterMap = new HashMap<String, Object>();
        }
        // Adding a name that is already present replaces its earlier value.
        parameterMap.put(name, value);
    }

    public Map<String, Object> getParameterMap() {
        return parameterMap;
    }

    /**
     * Returns the value that was set for this parameter.
     *
     * @param key the parameter key
     * @return the parameter value
     */
    public Object getParameter(String key) {
        // Returns null both when no parameter was ever added and when the key is absent; since
        // HashMap allows null values, a null result can also mean the key was stored with null.
        if (parameterMap == null) {
            return null;
        }
        return parameterMap.get(key);
    }

    public Integer getAppointmentId() {
        return appointmentId;
    }

    public void setAppointmentId(Integer appointmentId) {
        this.appointmentId = appointmentId;
    }

    public String getAppointmentTime() {
        return appointmentTime;
    }

    public void setAppointmentTime(String appointmentTime) {
        this.appointmentTime = appointmentTime;
    }

    public String getBranchCurrentTime() {
        return branchCurrentTime;
    }

    public void setBranchCurrentTime(String branchCurrentTime) {
        this.branchCurrentTime = branchCurrentTime;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

}
