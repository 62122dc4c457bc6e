/*
 * Holds a device's string id, name, type name and parameter list, with every field starting null.
 */
package com.raltarel.qp.api.domain;

import java.io.Serializable;
import java.util.List;

public class DeviceDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    /**
     * A free-form string; nothing here limits it to known device types.
     */
    private String deviceType;
    /**
     * Unlike most list fields in these DTOs, this one is not initialised, so getParams returns
     * null until setParams is called.
     */
    private List<DeviceParamDTO> params;

    public DeviceDTO() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public List<DeviceParamDTO> getParams() {
        return params;
    }

    public void setParams(List<DeviceParamDTO> params) {
        this.params = params;
    }
}
