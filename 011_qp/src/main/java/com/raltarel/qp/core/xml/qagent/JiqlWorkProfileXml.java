/*
 * Represents a named work profile in XML: origId and name are attributes, and the calling rules
 * are callingRule elements inside an optional callingRules wrapper. Rules can only be added one at
 * a time, since no setter replaces the list.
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

/**
 * propOrder names only callingRules because attributes take no part in element order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "callingRules" })
@XmlRootElement(name = "workProfile")
public class JiqlWorkProfileXml implements XmlUtil.Xml {

	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "origId", required = true)
	private Integer origId;

	@XmlAttribute(name = "name", required = true)
	protected String name;

	@XmlElementWrapper(name = "callingRules", required = false)
	@XmlElement(name = "callingRule", required = true)
	private List<JiqlCallingRuleXml> callingRules;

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

	public List<JiqlCallingRuleXml> getCallingRules() {
		return callingRules;
	}

	// Creates the list on the first call, so getCallingRules returns null until a rule is added or
	// unmarshalled XML supplied one.
	public void addCallingRule(JiqlCallingRuleXml callingRule) {
		if (callingRules == null) {
			callingRules = new ArrayList<JiqlCallingRuleXml>();
		}
		callingRules.add(callingRule);
	}

}
