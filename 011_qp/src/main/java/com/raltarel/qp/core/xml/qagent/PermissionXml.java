/*
 * Maps one permission entry to XML, with the domain as an attribute and the actions and targets as
 * child text elements of a permission element.
 */
package com.raltarel.qp.core.xml.qagent;

import com.raltarel.qp.core.xml.XmlUtil;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "permission")
public class PermissionXml implements XmlUtil.Xml {

	@XmlAttribute(name = "domain")
	private String domain;

	@XmlElement(name = "actions")
	private String actions;

	/**
	 * The Java field is target but the element is named targets, so code and XML use different
	 * spellings for the same value.
	 */
	@XmlElement(name = "targets", required = false)
	private String target;

	public String getActions() {
		return actions;
	}

	public void setActions(String actions) {
		this.actions = actions;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

}
