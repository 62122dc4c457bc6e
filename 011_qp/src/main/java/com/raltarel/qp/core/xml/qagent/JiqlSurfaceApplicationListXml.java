/*
 * Wraps a list of surface applications for JAXB. The root element surfaceApplications contains a
 * nested surfaceApplications wrapper holding one surfaceApplication element per entry.
 */
package com.raltarel.qp.core.xml.qagent;

import com.raltarel.qp.core.xml.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "surfaceApplications" })
@XmlRootElement(name = "surfaceApplications")
public class JiqlSurfaceApplicationListXml implements XmlUtil.Xml {

    @XmlElementWrapper(name = "surfaceApplications", required = false)
    @XmlElement(name = "surfaceApplication", required = false)
    private List<JiqlSurfaceApplicationXml> surfaceApplications;

    public List<JiqlSurfaceApplicationXml> getSurfaceApplications() {
        return surfaceApplications;
    }

    // Stores the given list itself, so later addSurfaceApplication calls append to the caller's
    // list.
    public void setSurfaceApplications(List<JiqlSurfaceApplicationXml> surfaceApplications) {
        this.surfaceApplications = surfaceApplications;
    }

    // Creates an ArrayList when none exists yet, so the getter stays null until the first add or
    // set.
    public void addSurfaceApplication(JiqlSurfaceApplicationXml surfaceApplication) {
        if (surfaceApplications == null) {
            surfaceApplications = new ArrayList<JiqlSurfaceApplicationXml>();
        }
        surfaceApplications.add(surfaceApplication);
    }
}
