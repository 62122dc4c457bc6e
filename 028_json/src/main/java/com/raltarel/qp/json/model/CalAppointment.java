/*
 * Gathers an appointment's text and id fields, its CalBranch and Resource, and lists of CalService
 * and CalCustomer. The lists have no setters and change only in place through add, add-all and
 * clear methods. The list objects created with the appointment therefore stay the same for its
 * lifetime.
 */
package com.raltarel.qp.json.model;

import java.util.ArrayList;

/**
 * A calendar appointment with its branch, resource, services and customers (POJO).
 */
public class CalAppointment {

    private Integer id;
    private Integer qPId;
    /**
     * Start, end and allDay are stored as the text given; nothing here parses or orders them.
     */
    private String allDay;
    private String start;
    private String end;
    private String notes;
    private String status;
    private String title;
    private CalBranch branch;
    private Resource resource;
    /**
     * Starts empty, so getServices never returns null.
     */
    private ArrayList<CalService> services = new ArrayList<CalService>();
    private ArrayList<CalCustomer> customers = new ArrayList<CalCustomer>();

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getQPId() {
        return qPId;
    }

    public void setQPId(Integer qPId) {
        this.qPId = qPId;
    }

    public String getAllDay() {
        return allDay;
    }

    public void setAllDay(String allDay) {
        this.allDay = allDay;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public CalBranch getBranch() {
        return branch;
    }

    public void setBranch(CalBranch branch) {
        this.branch = branch;
    }

    public Resource getResource() {
        return resource;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }

    /**
     * Returns the live list, so a caller that changes it changes this appointment.
     */
    public ArrayList<CalService> getServices() {
        return services;
    }

    public void addService(CalService service) {
        services.add(service);
    }

    /**
     * Appends after any services already present, so two existing services plus a list of three
     * gives five. Call removeAllServices first to replace them. ArrayList.addAll throws
     * NullPointerException for a null argument.
     */
    public void addServices(ArrayList<CalService> services) {
        this.services.addAll(services);
    }

    public void removeAllServices() {
        services.clear();
    }

    public ArrayList<CalCustomer> getCustomers() {
        return customers;
    }

    public void addCustomer(CalCustomer customer) {
        customers.add(customer);
    }

    /**
     * Follows the same rules as addServices: it appends to the existing customers, and a null list
     * throws.
     */
    public void addCustomers(ArrayList<CalCustomer> customers) {
        this.customers.addAll(customers);
    }

    public void removeAllCustomers() {
        customers.clear();
    }
}
