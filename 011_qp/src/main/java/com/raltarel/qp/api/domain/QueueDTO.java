/*
 * Describes a queue by id, name, QueueType, service level, letters and an integer start and end.
 * Every field is nullable and independent of the others.
 */
package com.raltarel.qp.api.domain;

import com.raltarel.qp.api.cfm.QueueType;

import java.io.Serializable;

public class QueueDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    /**
     * Typed as the QueueType enum, so only the declared kinds can be stored, plus null.
     */
    private QueueType type;
    private Integer serviceLevel;
    /**
     * Kept as one string with no length or character rules applied here.
     */
    private String queueLetters;
    /**
     * Not checked against end, so a start above the end is stored as given.
     */
    private Integer start;
    private Integer end;

    public QueueDTO() {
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

    public QueueType getType() {
        return type;
    }

    public void setType(QueueType type) {
        this.type = type;
    }

    /**
     * Returns null when no level has been set, so callers that unbox it must test for null first.
     */
    public Integer getServiceLevel() {
        return serviceLevel;
    }

    public void setServiceLevel(Integer serviceLevel) {
        this.serviceLevel = serviceLevel;
    }

    public String getQueueLetters() {
        return queueLetters;
    }

    public void setQueueLetters(String queueLetters) {
        this.queueLetters = queueLetters;
    }

    public Integer getStart() {
        return start;
    }

    public void setStart(Integer start) {
        this.start = start;
    }

    public Integer getEnd() {
        return end;
    }

    public void setEnd(Integer end) {
        this.end = end;
    }
}
