/*
 * Carries a snapshot of one branch's counters as a JAXB root element and Serializable bean. The
 * counters are customers waiting, customers being served, open service points and three
 * waiting-time figures, alongside a string-to-string parameter map. Nothing is computed here; each
 * figure is stored exactly as set, so totals and averages are only as consistent as whoever fills
 * them in.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Branch implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    /**
     * The counters are boxed Integers and stay null until set, which lets a missing figure be told
     * apart from zero.
     */
    private Integer customersWaiting;
    private Integer customersBeingServed;
    private Integer openServicePoints;
    private Integer averageWaitingTime;
    private Integer maxWaitingTime;
    private Integer totalWaitingTime;
    /**
     * Starts as an empty map; getParameters returns that same map, so entries put through it
     * change this branch, and a duplicate key overwrites the earlier value.
     */
    private Map<String, String> parameters = new HashMap<String, String>();

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getCustomersWaiting() {
        return customersWaiting;
    }

    public void setCustomersWaiting(Integer customersWaiting) {
        this.customersWaiting = customersWaiting;
    }

    public Integer getCustomersBeingServed() {
        return customersBeingServed;
    }

    public void setCustomersBeingServed(Integer customersBeingServed) {
        this.customersBeingServed = customersBeingServed;
    }

    public Integer getOpenServicePoints() {
        return openServicePoints;
    }

    public void setOpenServicePoints(Integer openServicePoints) {
        this.openServicePoints = openServicePoints;
    }

    public Integer getAverageWaitingTime() {
        return averageWaitingTime;
    }

    public void setAverageWaitingTime(Integer averageWaitingTime) {
        this.averageWaitingTime = averageWaitingTime;
    }

    public Integer getMaxWaitingTime() {
        return maxWaitingTime;
    }

    public void setMaxWaitingTime(Integer maxWaitingTime) {
        this.maxWaitingTime = maxWaitingTime;
    }

    public Integer getTotalWaitingTime() {
        return totalWaitingTime;
    }

    public void setTotalWaitingTime(Integer totalWaitingTime) {
        this.totalWaitingTime = totalWaitingTime;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }
}
