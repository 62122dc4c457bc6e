package com.raltarel.qp.notification.integration.sms.domain;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A calendar service as read from the calendar backend; qpId is the id of the matching central
 * service.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Service implements Serializable {

    private Long id;
    private String name;
    private int qpId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getQpId() {
        return qpId;
    }

    public void setQpId(int qpId) {
        this.qpId = qpId;
    }
}
