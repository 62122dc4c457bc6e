/*
 * Maps a template <device> element onto a field-bound JAXB bean. id, name, type, controllerId and
 * resources are string attributes. Three lists, each inside its own wrapper element, hold the
 * device's parameters, event handlers and command handlers. JAXB reads and writes the fields
 * directly; the accessors are for program code and add no checks.
 */
package com.raltarel.qp.core.xml.template;

import com.raltarel.qp.core.xml.XmlUtil;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "device")
public class DeviceXml implements XmlUtil.Xml {

    @XmlAttribute(name = "id")
    private String id;

    @XmlAttribute(name = "name")
    private String name;

    @XmlAttribute(name = "type")
    private String type;

    /**
     * controllerId and resources are kept as raw strings; nothing here validates their content or
     * format.
     */
    @XmlAttribute(name = "controllerId")
    private String controllerId;

    @XmlAttribute(name = "resources")
    private String resources;

    /**
     * Each list is null when its wrapper element is absent from the input. On output a null list
     * is left out, while an empty list writes an empty wrapper. The list setters store the given
     * list without copying, so later changes by the caller show up here.
     */
    @XmlElementWrapper(name = "parameters")
    @XmlElement(name = "parameter")
    private List<DeviceParameterXml> parameters;

    @XmlElementWrapper(name = "deviceEventHandlers")
    @XmlElement(name = "deviceEventHandler")
    private List<DeviceEventHandlerXml> deviceEventHandlers;

    @XmlElementWrapper(name = "deviceCommandHandlers")
    @XmlElement(name = "deviceCommandHandler")
    private List<DeviceCommandHandlerXml> deviceCommandHandlers;

    public DeviceXml() {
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getControllerId() {
        return controllerId;
    }

    public void setControllerId(String controllerId) {
        this.controllerId = controllerId;
    }

    public String getResources() {
        return resources;
    }

    public void setResources(String resources) {
        this.resources = resources;
    }

    public List<DeviceParameterXml> getParameters() {
        return parameters;
    }

    public void setParameters(List<DeviceParameterXml> parameters) {
        this.parameters = parameters;
    }

    public List<DeviceEventHandlerXml> getDeviceEventHandlers() {
        return deviceEventHandlers;
    }

    public void setDeviceEventHandlers(List<DeviceEventHandlerXml> deviceEventHandlers) {
        this.deviceEventHandlers = deviceEventHandlers;
    }

    public List<DeviceCommandHandlerXml> getDeviceCommandHandlers() {
        return deviceCommandHandlers;
    }

    public void setDeviceCommandHandlers(List<DeviceCommandHandlerXml> deviceCommandHandlers) {
        this.deviceCommandHandlers = deviceCommandHandlers;
    }
}
