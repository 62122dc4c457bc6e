/*
 * Lightweight device status record with a Long id, a name, an error code and a connection flag,
 * filled through setters for JAXB or Java serialization.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TinyDevice implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private Integer errorCode;
    /**
     * Boolean, so null is a third state besides true and false. Unboxing it in a condition throws
     * NullPointerException when it is null.
     */
    private Boolean connected;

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

    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public Boolean getConnected() {
        return connected;
    }

    public void setConnected(Boolean connected) {
        this.connected = connected;
    }
}
