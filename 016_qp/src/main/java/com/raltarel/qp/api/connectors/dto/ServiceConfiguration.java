/*
 * Describes a service's configuration: its id and two names, plus a list of Outcome values and a
 * list of DeliveredServiceConfiguration values, serialized through JAXB or Java serialization.
 * Both lists start empty rather than null, so callers can add to them without a null check.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ServiceConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String internalName;
    private String externalName;
    /**
     * The getters return these list fields themselves, not copies, so changes made through them
     * alter this object. A setter replaces the whole list, and passing null there brings back the
     * null case that the initializers avoid.
     */
    private List<Outcome> outcomes = new ArrayList<Outcome>();
    private List<DeliveredServiceConfiguration> deliveredServices = new ArrayList<DeliveredServiceConfiguration>();

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getInternalName() {
        return internalName;
    }

    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    public String getExternalName() {
        return externalName;
    }

    public void setExternalName(String externalName) {
        this.externalName = externalName;
    }

    public List<Outcome> getOutcomes() {
        return outcomes;
    }

    public void setOutcomes(List<Outcome> outcomes) {
        this.outcomes = outcomes;
    }

    public List<DeliveredServiceConfiguration> getDeliveredServices() {
        return deliveredServices;
    }

    public void setDeliveredServices(List<DeliveredServiceConfiguration> deliveredServices) {
        this.deliveredServices = deliveredServices;
    }
}
