/*
 * Binds one service element through JAXB field access. Names, descriptions, origId,
 * ticketTemplateId, targetTransactionTime and two flags are attributes, followed by optional
 * deliveredServices and outcomes wrappers in that order. Child lists are created on the first add
 * call, so their getters return null until then. The description getters map an empty string to
 * null, but marshalling reads the fields directly, so an empty description still round-trips as an
 * empty attribute.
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
@XmlType(name = "", propOrder = { "deliveredServices", "outcomes" })
@XmlRootElement(name = "service")
public class JiqlServiceXml implements XmlUtil.Xml {

    private static final long serialVersionUID = 1L;
    @XmlAttribute(name = "internalName", required = true)
    protected String internalName;

    @XmlAttribute(name = "externalName", required = true)
    protected String externalName;

    @XmlAttribute(name = "internalDescription", required = true)
    protected String internalDescription;

    @XmlAttribute(name = "externalDescription", required = true)
    protected String externalDescription;

    @XmlAttribute(name = "origId", required = true)
    protected Integer origId;

    // Each delivered service carries its own outcome list, separate from this service's outcomes.
    @XmlElementWrapper(name = "deliveredServices", required = false)
    @XmlElement(name = "deliveredService", required = true)
    private List<JiqlDeliveredServiceXml> deliveredServices;

    @XmlElementWrapper(name = "outcomes", required = false)
    @XmlElement(name = "outcome", required = true)
    private List<JiqlServiceOutcomeXml> outcomes;

    // ticketTemplateId is stored as a plain Integer; this class does not look up or check the
    // template it names.
    @XmlAttribute(name = "ticketTemplateId", required = true)
    private Integer ticketTemplateId;

    @XmlAttribute(name = "targetTransactionTime", required = false)
    private Integer targetTransactionTime;

    // Both flags start false, so a service built in code or read from XML without the attribute
    // reports false rather than null. Setting null explicitly is still possible, and then no
    // attribute is written.
    @XmlAttribute(name = "bookingEnabled", required = false)
    private Boolean bookingEnabled = false;
    
    @XmlAttribute(name = "mobileEnabled", required = false)
    private Boolean mobileEnabled = false;

    public String getInternalName() {
        return internalName;
    }

    public void setInternalName(String name) {
        this.internalName = name;
    }

    public String getExternalName() {
        return externalName;
    }

    public void setExternalName(String externalName) {
        this.externalName = externalName;
    }

    // Returns null for both an absent and an empty attribute, so callers see one case: an
    // internalDescription of "" yields null, while "Hall A" yields "Hall A". The field itself
    // keeps "".
    public String getInternalDescription() {
        return internalDescription != null && internalDescription.equals("") ? null : internalDescription;
    }

    public void setInternalDescription(String internalDescription) {
        this.internalDescription = internalDescription;
    }

    // Applies the same empty-to-null rule as getInternalDescription to the external text.
    public String getExternalDescription() {
        return externalDescription != null && externalDescription.equals("") ? null : externalDescription;
    }

    public void setExternalDescription(String externalDescription) {
        this.externalDescription = externalDescription;
    }

    public Integer getOrigId() {
        return origId;
    }

    public void setOrigId(Integer origId) {
        this.origId = origId;
    }

    public List<JiqlDeliveredServiceXml> getDeliveredServices() {
        return deliveredServices;
    }

    // Creates the list on the first call and appends afterwards; a null argument is appended as a
    // null entry.
    public void addDeliveredService(JiqlDeliveredServiceXml deliveredService) {
        if (deliveredServices == null) {
            deliveredServices = new ArrayList<JiqlDeliveredServiceXml>();
        }
        deliveredServices.add(deliveredService);
    }

    public List<JiqlServiceOutcomeXml> getOutcomes() {
        return outcomes;
    }

    public void addOutcome(JiqlServiceOutcomeXml outcome) {
        if (outcomes == null) {
            outcomes = new ArrayList<JiqlServiceOutcomeXml>();
        }
        outcomes.add(outcome);
    }

    public Integer getTicketTemplateId() {
        return ticketTemplateId;
    }

    public void setTicketTemplateId(Integer ticketTemplateId) {
        this.ticketTemplateId = ticketTemplateId;
    }

    public Integer getTargetTransactionTime() {
        return targetTransactionTime;
    }

    public void setTargetTransactionTime(Integer targetTransactionTime) {
        this.targetTransactionTime = targetTransactionTime;
    }

    public Boolean getBookingEnabled() {
        return bookingEnabled;
    }

    public void setBookingEnabled(Boolean bookingEnabled) {
        this.bookingEnabled = bookingEnabled;
    }
    
    public Boolean getMobileEnabled() {
        return mobileEnabled;
    }

    public void setMobileEnabled(Boolean mobileEnabled) {
        this.mobileEnabled = mobileEnabled;
    }
    
}
