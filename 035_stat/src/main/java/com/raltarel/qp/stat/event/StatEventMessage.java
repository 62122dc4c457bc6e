/*
 * Collects one branch's visit, service point and staff events into separate lists and records the
 * transaction ids each event refers to as it is added. Each add method stores the event, then
 * passes its ids to a helper that skips nulls and ids already present. Each id list therefore
 * holds distinct values in first-seen order. Visit and service point events also feed the staff
 * and service point id lists, so those lists can grow from events of other kinds.
 */
package com.raltarel.qp.stat.event;

import com.raltarel.qp.stat.event.servicepoint.StatServicePointEvent;
import com.raltarel.qp.stat.event.staff.StatStaffEvent;
import com.raltarel.qp.stat.event.visit.StatVisitEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains lists with all the different types of events and their transactionIds.
 */
public class StatEventMessage {
    private Integer branchId;
    private List<StatVisitEvent> visitEvents = new ArrayList<StatVisitEvent>();
    private List<StatServicePointEvent> servicePointEvents = new ArrayList<StatServicePointEvent>();
    private List<StatStaffEvent> staffEvents = new ArrayList<StatStaffEvent>();
    /**
     * Filled only by the add methods, never by the list setters below.
     */
    private List<Long> visitTransactionIds = new ArrayList<Long>();
    private List<Long> servicePointTransactionIds = new ArrayList<Long>();
    private List<Long> staffTransactionIds = new ArrayList<Long>();


    public StatEventMessage() {
    }

    public StatEventMessage(Integer branchId) {
        this.branchId = branchId;
    }

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    public void addVisitEvent(StatVisitEvent visitEvent){
        visitEvents.add(visitEvent);
        addVisitEventTransactionIds(visitEvent);
    }

    public void addServicePointEvent(StatServicePointEvent servicePointEvent){
        servicePointEvents.add(servicePointEvent);
        addServicePointEventTransactionIds(servicePointEvent);
    }

    public void addStaffEvent(StatStaffEvent staffEvent){
        staffEvents.add(staffEvent);
        addStaffEventTransactionIds(staffEvent);
    }

    protected void addServicePointEventTransactionIds(StatServicePointEvent statServicePointEvent){
        addToListIfMissingAndTransactionIdNotNull(staffTransactionIds, statServicePointEvent.getStaffTransactionId());
        addToListIfMissingAndTransactionIdNotNull(servicePointTransactionIds, statServicePointEvent.getServicePointTransactionId());
    }

    /**
     * A visit event contributes up to three ids: with staff 5, service point null and visit 9, it
     * adds 5 to the staff ids and 9 to the visit ids and skips the null.
     */
    protected void addVisitEventTransactionIds(StatVisitEvent statVisitEvent){
        addToListIfMissingAndTransactionIdNotNull(staffTransactionIds, statVisitEvent.getStaffTransactionId());
        addToListIfMissingAndTransactionIdNotNull(servicePointTransactionIds, statVisitEvent.getServicePointTransactionId());
        addToListIfMissingAndTransactionIdNotNull(visitTransactionIds, statVisitEvent.getVisitTransactionId());
    }

    protected void addStaffEventTransactionIds(StatStaffEvent statStaffEvent){
        addToListIfMissingAndTransactionIdNotNull(staffTransactionIds, statStaffEvent.getStaffTransactionId());
    }

    /**
     * Uses List.contains, a linear scan, to keep ids unique; adding id 5 twice leaves [5].
     */
    protected void addToListIfMissingAndTransactionIdNotNull(List<Long> transactionList, Long transactionId){
        if(transactionId != null && !transactionList.contains(transactionId)){
            transactionList.add(transactionId);
        }
    }


    public List<StatVisitEvent> getVisitEvents() {
        return visitEvents;
    }

    public List<StatServicePointEvent> getServicePointEvents() {
        return servicePointEvents;
    }

    public List<StatStaffEvent> getStaffEvents() {
        return staffEvents;
    }

    /**
     * Replaces the whole list but leaves the transaction id lists as they were, so ids of events
     * in the new list are not recorded.
     */
    public void setVisitEvents(List<StatVisitEvent> visitEvents) {
        this.visitEvents = visitEvents;
    }

    public void setServicePointEvents(List<StatServicePointEvent> servicePointEvents) {
        this.servicePointEvents = servicePointEvents;
    }

    public void setStaffEvents(List<StatStaffEvent> staffEvents) {
        this.staffEvents = staffEvents;
    }


    public List<Long> getVisitTransactionIds() {
        return visitTransactionIds;
    }

    public List<Long> getServicePointTransactionIds() {
        return servicePointTransactionIds;
    }

    public List<Long> getStaffTransactionIds() {
        return staffTransactionIds;
    }



}
