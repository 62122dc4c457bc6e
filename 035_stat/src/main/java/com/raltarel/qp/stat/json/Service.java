/*
 * Service description for JSON: id, name, outcome, a transaction-time level under
 * transaction_time_level and a vertical message under vertical_message. All other keys match the
 * field names.
 */
package com.raltarel.qp.stat.json;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Service {
    private Long id;
    private String name;
    private Outcome outcome;
    @JsonProperty("transaction_time_level")
    private Long trtLevel;

    @JsonProperty("vertical_message")
    private VerticalMessage verticalMessage;

    /**
     * Jackson needs this no-argument constructor to create the object before it calls the setters.
     */
    public Service() {}

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return this.id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setOutcome(Outcome outcome) {
        this.outcome = outcome;
    }

    public Outcome getOutcome() {
        return this.outcome;
    }

    @JsonProperty("transaction_time_level")
    public Long getTrtLevel() {
        return this.trtLevel;
    }

    @JsonProperty("transaction_time_level")
    public void setTrtLevel(Long serviceTrtLevel) {
        this.trtLevel = serviceTrtLevel;
    }

    @JsonProperty("vertical_message")
    public VerticalMessage getVerticalMessage() {
        return verticalMessage;
    }

    @JsonProperty("vertical_message")
    public void setVerticalMessage(VerticalMessage verticalMessage) {
        this.verticalMessage = verticalMessage;
    }
}
