/*
 * Collects the input for acting on a visit: service ids, customer ids, string parameters, and
 * optional delay, appointment id and user id. The add methods append to collections that start
 * empty, so callers can build it one item at a time; the set methods instead swap in the caller's
 * own collection.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class VisitParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Keeps insertion order and allows duplicates: adding service id 3 twice leaves [3, 3].
     */
    private List<Integer> services = new ArrayList<Integer>();
    private List<Long> customers = new ArrayList<Long>();
    /**
     * Keyed by name: addParameter with a name already present replaces its value, since
     * HashMap.put overwrites.
     */
    private Map<String, String> parameters = new HashMap<String, String>();
    /**
     * Boxed, so null means no delay was given, which a primitive 0 could not express.
     */
    private Integer delay;
    private Integer appointmentId;
    private Integer userId;

    public void addServices(Integer serviceId) {
        services.add(serviceId);
    }

    public void addCustomer(Long customerId) {
        customers.add(customerId);
    }

    public void addParameter(String name, String value) {
        parameters.put(name, value);
    }

    public List<Integer> getServices() {
        return services;
    }

    /**
     * After a null is passed here, addServices throws NullPointerException, because the add
     * methods never recreate the list.
     */
    public void setServices(List<Integer> services) {
        this.services = services;
    }

    public List<Long> getCustomers() {
        return customers;
    }

    public void setCustomers(List<Long> customers) {
        this.customers = customers;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public Integer getDelay() {
        return delay;
    }

    public void setDelay(Integer delay) {
        this.delay = delay;
    }

    public Integer getAppointmentId() {
        return appointmentId;
    }

    public void setAppointmentId(Integer appointmentId) {
        this.appointmentId = appointmentId;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }
}
