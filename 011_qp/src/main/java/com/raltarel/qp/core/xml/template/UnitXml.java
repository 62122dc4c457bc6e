/*
 * Maps a unit descriptor between XML and Java through JAXB field access, so the annotations on the
 * fields, not the accessors, decide the binding. Name, description, type and unitVersion are
 * required attributes, and the unit counts and frameworkVersion are optional ones. Help text and
 * four wrapped lists form the child elements. The accessors are plain pass-throughs with no
 * checks, so whatever an unmarshalled document or a caller sets is returned unchanged, including
 * null.
 */
package com.raltarel.qp.core.xml.template;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.core.xml.XmlUtil;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder lists only elements, because attributes have no order. It writes unitEvents before
 * unitCommands even though the fields are declared the other way round. Any field added as an
 * element must also be added here, or JAXB rejects the class.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "helpText", "unitParameters", "devices", "unitEvents", "unitCommands" })
@XmlRootElement(name = "unit")
public class UnitXml implements XmlUtil.Xml {
    @XmlAttribute(name = "name", required = true)
    private String name;
    @XmlAttribute(name = "description", required = true)
    private String description;
    @XmlAttribute(name = "type", required = true)
    private UnitType type;
    // JAXB builds the object with the no-arg constructor before it reads attributes, so when the
    // attribute is absent the field keeps its initial 1. An explicit value replaces it, and
    // maxNoUnits below works the same way.
    @XmlAttribute(name = "defaultNoUnits", required = false)
    private Integer defaultNoUnits = 1;
    @XmlAttribute(name = "maxNoUnits", required = false)
    private Integer maxNoUnits = 1;
    @XmlAttribute(name = "unitVersion", required = true)
    private String unitVersion;
    @XmlAttribute(name = "frameworkVersion", required = false)
    private String frameworkVersion;
    @XmlElement(name = "helpText", required = false)
    private String helpText;
    // When the parameters wrapper is missing, the list stays null rather than empty, so readers of
    // getUnitParameters must handle null. The same holds for the other wrapped lists.
    @XmlElementWrapper(name = "parameters", required = false)
    @XmlElement(name = "parameter", required = true)
    private List<UnitParameterXml> unitParameters;
    @XmlElementWrapper(name = "devices", required = true)
    @XmlElement(name = "device", required = true)
    private List<DeviceXml> devices;


    @XmlElementWrapper(name = "unitCommands")
    @XmlElement(name = "unitCommand", required = false)
    private List<UnitCommandXml> unitCommands;
    
    @XmlElementWrapper(name = "unitEvents")
    @XmlElement(name = "unitEvent", required = false)
    private List<UnitEventXml> unitEvents;
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public UnitType getType() {
        return type;
    }

    public void setType(UnitType type) {
        this.type = type;
    }

    public String getUnitVersion() {
        return unitVersion;
    }

    public void setUnitVersion(String unitVersion) {
        this.unitVersion = unitVersion;
    }

    public String getFrameworkVersion() {
        return frameworkVersion;
    }

    public void setFrameworkVersion(String frameworkVersion) {
        this.frameworkVersion = frameworkVersion;
    }

    public Integer getMaxNoUnits() {
        return maxNoUnits;
    }

    public void setMaxNoUnits(Integer maxNoUnits) {
        this.maxNoUnits = maxNoUnits;
    }

    public Integer getDefaultNoUnits() {
        return defaultNoUnits;
    }

    public void setDefaultNoUnits(Integer defaultNoUnits) {
        this.defaultNoUnits = defaultNoUnits;
    }

    public String getHelpText() {
        return helpText;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    // Returns the held list itself, so any change a caller makes shows up in this object and in
    // any later marshalling.
    public List<UnitParameterXml> getUnitParameters() {
        return unitParameters;
    }

    public void setUnitParameters(List<UnitParameterXml> unitParameters) {
        this.unitParameters = unitParameters;
    }

    public List<DeviceXml> getDevices() {
        return devices;
    }

    public void setDevices(List<DeviceXml> devices) {
        this.devices = devices;
    }

    public List<UnitCommandXml> getUnitCommands() {
        return unitCommands;
    }

    public void setUnitCommands(List<UnitCommandXml> unitCommands) {
        this.unitCommands = unitCommands;
    }

    public List<UnitEventXml> getUnitEvents() {
        return unitEvents;
    }

    public void setUnitEvents(List<UnitEventXml> unitEvents) {
        this.unitEvents = unitEvents;
    }

	
}
