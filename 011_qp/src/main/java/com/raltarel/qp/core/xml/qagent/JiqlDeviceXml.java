/*
 * Binds a device element through JAXB field access. Name, type, logicId, controllerId and
 * resources are attributes, followed by three optional wrapped lists in the order parameters,
 * deviceEventHandlers, deviceCommandHandlers, as fixed by propOrder. The configuration field is
 * written under the parameters and parameter names rather than its own name. Callers fill it
 * through the setters or add parameters one at a time with addParameter, which creates the list on
 * demand; the two handler lists have only whole-list setters.
 */
package com.raltarel.qp.core.xml.qagent;

import com.raltarel.qp.core.xml.template.DeviceCommandHandlerXml;
import com.raltarel.qp.core.xml.template.DeviceEventHandlerXml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "configuration", "deviceEventHandlers", "deviceCommandHandlers" })
@XmlRootElement(name = "device")
public class JiqlDeviceXml {

    @XmlAttribute(name = "name", required = true)
    protected String name;

    @XmlAttribute(name = "type", required = true)
    protected String type;

    // logicId and controllerId are optional attributes, so both may be null after unmarshalling
    // when the attribute is absent.
    @XmlAttribute(name = "logicId", required = false)
    protected Integer logicId;

    @XmlAttribute(name = "controllerId", required = false)
    private Integer controllerId;

    @XmlAttribute(name = "resources", required = false)
    private String resources;

    // The Java field name must stay configuration because propOrder refers to field names, while
    // the XML names come from the wrapper and element annotations.
    @XmlElementWrapper(name = "parameters", required = false)
    @XmlElement(name = "parameter", required = true)
    private List<JiqlUnitParameterXml> configuration;

    @XmlElementWrapper(name = "deviceEventHandlers", required = false)
    @XmlElement(name = "deviceEventHandler", required = true)
    private List<DeviceEventHandlerXml> deviceEventHandlers;

    @XmlElementWrapper(name = "deviceCommandHandlers", required = false)
    @XmlElement(name = "deviceCommandHandler", required = true)
    private List<DeviceCommandHandlerXml> deviceCommandHandlers;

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

    public Integer getLogicId() {
        return logicId;
    }

    public void setLogicId(Integer logicId) {
        this.logicId = logicId;
    }

    public Integer getControllerId() {
        return controllerId;
    }

    public void setControllerId(Integer controllerId) {
        this.controllerId = controllerId;
    }

    public String getResources() {
        return resources;
    }

    public void setResources(String resources) {
        this.resources = resources;
    }

    public List<JiqlUnitParameterXml> getConfiguration() {
        return configuration;
    }

    // Appends to whatever list setConfiguration stored, so a list passed there is changed in
    // place; if none was set, a new ArrayList is created first.
    public void addParameter(JiqlUnitParameterXml parameter) {
        if (configuration == null) {
            configuration = new ArrayList<JiqlUnitParameterXml>();
        }
        configuration.add(parameter);
    }

    // Replaces the list outright, including with null, in which case a later addParameter starts a
    // fresh list.
    public void setConfiguration(List<JiqlUnitParameterXml> configuration) {
        this.configuration = configuration;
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
