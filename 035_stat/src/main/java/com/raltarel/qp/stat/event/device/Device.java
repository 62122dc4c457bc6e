/*
 * Mutable description of one device with two identifiers, the Long id and the Integer logicId,
 * plus its name, type, address and firmware version as text. Every field is boxed or a String and
 * starts null, so a partially reported device just leaves gaps; toString prints all of them, nulls
 * included.
 */
package com.raltarel.qp.stat.event.device;

/**
 * A device as reported by the agent.
 */
public class Device {

    private Long id;
    private String name;
    /**
     * A second identifier distinct from id; Unit carries a logicId of the same Integer type.
     */
    private Integer logicId;
    private String deviceType;
    private String ip;
    /**
     * Free text, so versions are compared as strings unless parsed elsewhere.
     */
    private String firmwareVersion;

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

    public Integer getLogicId() {
        return logicId;
    }

    public void setLogicId(Integer logicId) {
        this.logicId = logicId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    @Override
    public String toString() {
        return "Device{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", logicId=" + logicId +
                ", deviceType='" + deviceType + '\'' +
                ", ip='" + ip + '\'' +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                '}';
    }
}
