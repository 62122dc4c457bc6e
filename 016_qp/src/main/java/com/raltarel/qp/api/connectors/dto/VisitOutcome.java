/*
 * Records one outcome attached to a visit, identified three ways (outcomeId, outcomeCode,
 * outcomeName), along with its own id and the time it was set. It is a JAXB root element and
 * Java-serializable, with plain get/set pairs only.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class VisitOutcome implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Integer outcomeId;
    /**
     * Independent of outcomeId; nothing here keeps the two in step.
     */
    private Integer outcomeCode;
    private String outcomeName;
    /**
     * A String rather than a calendar type as in VisitEvent, so no time format is enforced.
     */
    private String eventTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getOutcomeId() {
        return outcomeId;
    }

    public void setOutcomeId(Integer outcomeId) {
        this.outcomeId = outcomeId;
    }

    public Integer getOutcomeCode() {
        return outcomeCode;
    }

    public void setOutcomeCode(Integer outcomeCode) {
        this.outcomeCode = outcomeCode;
    }

    public String getOutcomeName() {
        return outcomeName;
    }

    public void setOutcomeName(String outcomeName) {
        this.outcomeName = outcomeName;
    }

    public String getEventTime() {
        return eventTime;
    }

    public void setEventTime(String eventTime) {
        this.eventTime = eventTime;
    }
}
