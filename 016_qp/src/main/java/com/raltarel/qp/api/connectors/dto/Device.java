/*
 * Reports the state of one device as a JAXB root element and Serializable bean. It holds a Long
 * id, a name, an hwId, an error code, a timestamp string, a connected flag, a status message and a
 * map of parameters of any type. Values are stored as given, and nothing here derives the flag or
 * the message from the error code.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Device implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Unlike the other ids in these beans, this id is a Long, not an Integer.
     */
    private Long id;
    private String name;
    private String hwId;
    private Integer errorCode;
    private String timeStamp;
    private Boolean connected;
    private String statusMessage;
    /**
     * Starts empty, and the getter returns the same map, so puts through it change this device.
     */
    private Map<String, Object> parameterMap = new HashMap<String, Object>();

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

    public String getHwId() {
        return hwId;
    }

    public void setHwId(String hwId) {
        this.hwId = hwId;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public Map<String, Object> getParameterMap() {
        return parameterMap;
    }

    public void setParameterMap(Map<String, Object> parameterMap) {
        this.parameterMap = parameterMap;
    }

    public Boolean getConnected() {
        return connected;
    }

    public void setConnected(Boolean connected) {
        this.connected = connected;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }
}
