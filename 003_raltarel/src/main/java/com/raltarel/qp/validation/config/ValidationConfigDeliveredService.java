/*
 * Maps a deliveredService XML element, adding to the base fields only an optional outcomeCount
 * attribute.
 */
package com.raltarel.qp.validation.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * XML definitions for delivered services.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "deliveredService")
public class ValidationConfigDeliveredService extends ValidationConfigBase
{
    private static final long serialVersionUID = 1L;

    /**
     * Left null when the attribute is absent, so readers must handle null as well as a number.
     */
    @XmlAttribute(name = "outcomeCount", required = false)
    private Integer outcomeCount;    

	public Integer getOutcomeCount() {
		return outcomeCount;
	}
	
	public void setOutcomeCount(Integer outcomeCount) {
		this.outcomeCount = outcomeCount;
	}
}
