/*
 * Records one mark attached to a visit: its own id, the id and name of the mark it refers to, and
 * when it was set. It is a JAXB root element and Java-serializable, with nothing beyond get/set
 * pairs.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class VisitMark implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Integer markId;
    private String markName;
    /**
     * Held as a String, so its format is whatever the producer writes; nothing here parses or
     * checks it.
     */
    private String eventTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getMarkId() {
        return markId;
    }

    public void setMarkId(Integer markId) {
        this.markId = markId;
    }

    public String getMarkName() {
        return markName;
    }

    public void setMarkName(String markName) {
        this.markName = markName;
    }

    public String getEventTime() {
        return eventTime;
    }

    public void setEventTime(String eventTime) {
        this.eventTime = eventTime;
    }
}
