package com.raltarel.qp.core.xml.settings;

import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.template.DeviceParameterXml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "device")
public class DeviceSettingsXml implements XmlUtil.Xml {

    @XmlAttribute(name = "id")
    private String id;

    @XmlAttribute(name = "name")
    private String name;

    @XmlAttribute(name = "type")
    private String type;

    /**
     * params is null when the <parameters> wrapper is absent and stays null until set. A null list
     * writes no wrapper, while an empty list writes an empty one. The setter keeps the given list
     * without copying.
     */
    @XmlElementWrapper(name = "parameters")
    @XmlElement(name = "parameter")
    private List<DeviceParameterXml> params;

    public DeviceSettingsXml() {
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

    public List<DeviceParameterXml> getParams() {
        return params;
    }

    public void setParams(List<DeviceParameterXml> params) {
        this.params = params;
    }
}
