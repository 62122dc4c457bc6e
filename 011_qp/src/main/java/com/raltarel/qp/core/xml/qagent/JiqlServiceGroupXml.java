/*
 * Binds a serviceGroup element through JAXB field access, with origId as an attribute followed, in
 * propOrder order, by a services wrapper, an optional segmentationRules wrapper and a single queue
 * element. It joins the service, segmentation rule and queue template objects of this package into
 * one tree. Services and rules are appended through add methods that create their lists lazily,
 * while the queue is set whole.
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
@XmlType(name = "", propOrder = { "services", "segmentationRules", "queueTemplate" })
@XmlRootElement(name = "serviceGroup")
public class JiqlServiceGroupXml implements XmlUtil.Xml {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "origId", required = true)
    protected Integer origId;

    // The services wrapper is marked required, but the list still starts null and is only created
    // by addService or by unmarshalling.
    @XmlElementWrapper(name = "services", required = true)
    @XmlElement(name = "service", required = true)
    private List<JiqlServiceXml> services;

    @XmlElementWrapper(name = "segmentationRules", required = false)
    @XmlElement(name = "segmentationRule", required = true)
    private List<JiqlSegmentationRuleXml> segmentationRules;

    // The field is named queueTemplate in Java but written as the queue element; propOrder refers
    // to the field name.
    @XmlElement(name = "queue", required = true)
    private JiqlQueueTemplateXml queueTemplate;

    public Integer getOrigId() {
        return origId;
    }

    public void setOrigId(Integer origId) {
        this.origId = origId;
    }

    public List<JiqlServiceXml> getServices() {
        return services;
    }

    public void addService(JiqlServiceXml service) {
        if (services == null) {
            services = new ArrayList<JiqlServiceXml>();
        }
        services.add(service);
    }

    public List<JiqlSegmentationRuleXml> getSegmentationRules() {
        return segmentationRules;
    }

    public void addSegmentationRule(JiqlSegmentationRuleXml segmentationRule) {
        if (segmentationRules == null) {
            segmentationRules = new ArrayList<JiqlSegmentationRuleXml>();
        }
        segmentationRules.add(segmentationRule);
    }

    public JiqlQueueTemplateXml getQueueTemplate() {
        return queueTemplate;
    }

    public void setQueueTemplate(JiqlQueueTemplateXml queue) {
        this.queueTemplate = queue;
    }
}
