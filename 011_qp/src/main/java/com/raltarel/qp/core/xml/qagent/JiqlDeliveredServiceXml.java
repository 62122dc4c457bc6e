/*
 * Binds a delivered-service XML element to a Java object through JAXB field access. The origId and
 * name fields become attributes, and the outcome list becomes outcome elements inside an outcomes
 * wrapper. Callers build it with the setters and addOutcome before marshalling, or the
 * unmarshaller fills the fields directly.
 */
package com.raltarel.qp.core.xml.qagent;

import com.raltarel.qp.core.xml.XmlUtil;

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
@XmlType(name = "", propOrder = { "outcomes" })
@XmlRootElement(name = "deliveredService")
public class JiqlDeliveredServiceXml implements XmlUtil.Xml {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "origId", required = true)
    protected Integer origId;

    @XmlAttribute(name = "name", required = true)
    protected String name;

    // Stays null until the first addOutcome call or an unmarshalled outcomes wrapper, so a null
    // list writes no wrapper element.
    @XmlElementWrapper(name = "outcomes", required = false)
    @XmlElement(name = "outcome", required = true)
    private List<JiqlServiceOutcomeXml> outcomes;

    public Integer getOrigId() {
        return origId;
    }

    public void setOrigId(Integer origId) {
        this.origId = origId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // Returns the live list, or null when no outcome was added, so callers must check for null.
    public List<JiqlServiceOutcomeXml> getOutcomes() {
        return outcomes;
    }

    public void addOutcome(JiqlServiceOutcomeXml outcome) {
        if (outcomes == null) {
            outcomes = new ArrayList<JiqlServiceOutcomeXml>();
        }
        outcomes.add(outcome);
    }
}
