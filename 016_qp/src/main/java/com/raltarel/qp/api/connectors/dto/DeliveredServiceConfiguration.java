/*
 * Pairs a delivered service's id and name with the list of outcomes configured for it, as a JAXB
 * root element and Serializable bean.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DeliveredServiceConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    /**
     * Starts empty so outcomes can be appended through getOutcomes; setOutcomes swaps in the given
     * list itself.
     */
    private List<Outcome> outcomes = new ArrayList<Outcome>();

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

    public List<Outcome> getOutcomes() {
        return outcomes;
    }

    public void setOutcomes(List<Outcome> outcomes) {
        this.outcomes = outcomes;
    }
}
