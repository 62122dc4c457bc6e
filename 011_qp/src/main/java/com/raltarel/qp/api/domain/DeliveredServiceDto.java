/*
 * Holds a delivered service's id, name and the outcomes tied to it, as serializable mutable state.
 */
package com.raltarel.qp.api.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DeliveredServiceDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    /**
     * Starts empty; setOutcomes replaces the reference, and a null argument is accepted and later
     * returned from getOutcomes.
     */
    private List<OutcomeDto> outcomes = new ArrayList<>();

    public DeliveredServiceDto() {
    }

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

    public List<OutcomeDto> getOutcomes() {
        return outcomes;
    }

    public void setOutcomes(List<OutcomeDto> outcomes) {
        this.outcomes = outcomes;
    }
}
