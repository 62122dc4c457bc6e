/*
 * Deprecated JAXB mapping for a root element named "profile" that holds a "devices" wrapper of
 * "device" entries. ProfileSettingsXml binds the same root name, so which class a "profile"
 * document maps to depends on the class given to the unmarshaller.
 */
package com.raltarel.qp.core.xml.settings;

import com.raltarel.qp.core.xml.XmlUtil.Xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@Deprecated
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "devices"
})
@XmlRootElement(name = "profile")
public class DeviceControllerSettingsXml implements Xml {

    // The field starts as an empty list, so addDevice works at once. Replacing it with null
    // through the setter breaks addDevice.
    @XmlElementWrapper(name = "devices", required = false)
    @XmlElement(name = "device", required = true)
    private List<DeviceSettingsXml> devices = new ArrayList<>();

    public void setDevices(List<DeviceSettingsXml> devices) {
        this.devices = devices;
    }

    public List<DeviceSettingsXml> getDevices() {
        return devices;
    }

    // Appends to the current list, which may be a list the caller passed to setDevices.
    public void addDevice(DeviceSettingsXml device) {
        devices.add(device);
    }
}
