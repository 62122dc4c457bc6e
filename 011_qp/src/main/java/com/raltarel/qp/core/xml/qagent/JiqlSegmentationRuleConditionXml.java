/*
 * Binds one segmentation rule condition as an attribute-only element holding an origin id, a
 * values string and a conditionClass string. Both strings are kept as raw text: this class neither
 * parses values nor resolves conditionClass.
 */
package com.raltarel.qp.core.xml.qagent;

import com.raltarel.qp.core.xml.XmlUtil;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "" })
@XmlRootElement(name = "segmentationRuleCondition")
public class JiqlSegmentationRuleConditionXml implements XmlUtil.Xml {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "origId", required = true)
    protected Integer origId;

    // values is one attribute string, and any structure inside it is left to the code that reads
    // getValues.
    @XmlAttribute(name = "values", required = true)
    protected String values;

    @XmlAttribute(name = "conditionClass", required = true)
    protected String conditionClass;

    public Integer getOrigId() {
        return origId;
    }

    public void setOrigId(Integer origId) {
        this.origId = origId;
    }

    public String getConditionClass() {
        return conditionClass;
    }

    public void setConditionClass(String conditionClass) {
        this.conditionClass = conditionClass;
    }

    public String getValues() {
        return values;
    }

    public void setValues(String values) {
        this.values = values;
    }
}
