/*
 * Holds a string-to-string map as the only content of a <widgetVersions> element. With field
 * access and no annotation, JAXB writes the map under a <versions> element named after the field.
 */
package com.raltarel.qp.core.xml.qagent;

import com.raltarel.qp.core.xml.XmlUtil;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Version of each installed widget by widget identifier; JAXB writes the map as entry/key/value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "widgetVersions")
public class WidgetVersionsXml implements XmlUtil.Xml {

    private Map<String, String> versions;

    public WidgetVersionsXml() {
    }

    public Map<String, String> getVersions() {
        return versions;
    }

    /**
     * The map is stored as given, not copied.
     */
    public void setVersions(Map<String, String> versions) {
        this.versions = versions;
    }
}
