/*
 * Root of the validation configuration XML. JAXB unmarshals a configuration element into this
 * object, filling two boolean switches plus the branch profiles and customers beneath it. Each
 * collection accepts a plural wrapper element or a single bare child, and the plural getters merge
 * the two through ValidationConfigHelper.makeListConditional. Because the class implements
 * Serializable directly, Java serialization of a parsed tree succeeds only if every referenced
 * config object is serializable too.
 */
package com.raltarel.qp.validation.config;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "configuration")
public class ValidationConfiguration implements Serializable
{

	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "enhanceTemplates", required = false)
	private boolean enhanceTemplates = true;

	@XmlAttribute(name = "createDefaults", required = false)
	private boolean createDefaults = false;

	@XmlElementWrapper(name = "branchProfiles")
	@XmlElement(name = "branchProfile", required = false)
	private List<ValidationConfigBranchProfile> branchProfiles;

	@XmlElement(name = "branchProfile", required = false)
	private ValidationConfigBranchProfile branchProfile;

	@XmlElementWrapper(name = "customers")
	@XmlElement(name = "customer", required = false)
	private List<ValidationConfigCustomer> customers;

	@XmlElement(name = "customer", required = false)
	private ValidationConfigCustomer customer;

	public List<ValidationConfigBranchProfile> getBranchProfiles()
	{
		return ValidationConfigHelper.makeListConditional(branchProfiles, branchProfile);
	}

	public void setBranchProfiles(List<ValidationConfigBranchProfile> branchProfiles)
	{
		this.branchProfiles = branchProfiles;
	}

	public boolean isCreateDefaults()
	{
		return createDefaults;
	}

	/**
	 * Reads the same field as isCreateDefaults, so the two accessors always agree.
	 */
	public boolean getCreateDefaults()
	{
		return createDefaults;
	}

	public void setCreateDefaults(boolean createDefaults)
	{
		this.createDefaults = createDefaults;
	}

	public boolean isEnhanceTemplates()
	{
		return enhanceTemplates;
	}

	public void setEnhanceTemplates(boolean enhanceTemplates)
	{
		this.enhanceTemplates = enhanceTemplates;
	}

	/**
	 * Covers both `<customers><customer/>…</customers>` and a bare `<customer/>` under
	 * configuration; reading the customers or customer field alone would miss the other shape.
	 */
	public List<ValidationConfigCustomer> getCustomers()
	{
		return ValidationConfigHelper.makeListConditional(customers, customer);
	}

	public void setCustomers(List<ValidationConfigCustomer> customers)
	{
		this.customers = customers;
	}

	public ValidationConfigBranchProfile getBranchProfile()
	{
		return branchProfile;
	}

	public void setBranchProfile(ValidationConfigBranchProfile branchProfile)
	{
		this.branchProfile = branchProfile;
	}

	public ValidationConfigCustomer getCustomer()
	{
		return customer;
	}

	public void setCustomer(ValidationConfigCustomer customer)
	{
		this.customer = customer;
	}
}
