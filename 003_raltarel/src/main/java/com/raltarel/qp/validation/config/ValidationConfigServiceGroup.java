/*
 * Binds a serviceGroup XML element through JAXB field access, so the annotated fields receive the
 * parsed values directly and the getters are not used. Services and segmentation rules may each
 * appear in two shapes: inside a plural wrapper element, or as one bare child element. Each shape
 * has its own field. The plural getter hands both fields to
 * ValidationConfigHelper.makeListConditional and returns its result. Work profiles also have both
 * shapes, but their getters are plain. The optional defaultQueueName attribute stays null when
 * absent.
 */
package com.raltarel.qp.validation.config;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "serviceGroup")
public class ValidationConfigServiceGroup extends ValidationConfigBase
{

	private static final long serialVersionUID = 1L;

	/**
	 * Matches `<services><service/>…</services>`; the field below matches a `<service/>` placed
	 * directly under serviceGroup, so one document can fill either field or both.
	 */
	@XmlElementWrapper(name = "services")
	@XmlElement(name = "service", required = false)
	private List<ValidationConfigService> services;

	@XmlElement(name = "service", required = false)
	private ValidationConfigService service;

	@XmlElementWrapper(name = "segmentationRules")
	@XmlElement(name = "segmentationRule", required = false)
	private List<ValidationConfigSegmentationRule> segmentationRules;

	@XmlElement(name = "segmentationRule", required = false)
	private ValidationConfigSegmentationRule segmentationRule;

	@XmlElement(name = "workProfile", required = false)
	private ValidationConfigWorkProfile workProfile;

	@XmlElementWrapper(name = "workProfiles")
	@XmlElement(name = "workProfile", required = false)
	private List<ValidationConfigWorkProfile> workProfiles;

	@XmlAttribute(name = "defaultQueueName", required = false)
	private String defaultQueueName;

	public List<ValidationConfigService> getServices()
	{
		// Use this getter rather than either field, because it is the one place where the wrapped
		// and the bare service shapes are read together.
		return ValidationConfigHelper.makeListConditional(services, service);
	}

	public String getDefaultQueueName()
	{
		return defaultQueueName;
	}

	public void setDefaultQueueName(String defaultQueueName)
	{
		this.defaultQueueName = defaultQueueName;
	}

	public void setServices(List<ValidationConfigService> services)
	{
		this.services = services;
	}

	public ValidationConfigService getService()
	{
		return service;
	}

	public void setService(ValidationConfigService service)
	{
		this.service = service;
	}

	public List<ValidationConfigSegmentationRule> getSegmentationRules()
	{
		return ValidationConfigHelper.makeListConditional(segmentationRules, segmentationRule);
	}

	public void setSegmentationRules(List<ValidationConfigSegmentationRule> segmentationRules)
	{
		this.segmentationRules = segmentationRules;
	}

	public ValidationConfigSegmentationRule getSegmentationRule()
	{
		return segmentationRule;
	}

	public void setSegmentationRule(ValidationConfigSegmentationRule segmentationRule)
	{
		this.segmentationRule = segmentationRule;
	}

	public ValidationConfigWorkProfile getWorkProfile()
	{
		return workProfile;
	}

	public void setWorkProfile(ValidationConfigWorkProfile workProfile)
	{
		this.workProfile = workProfile;
	}

	/**
	 * Unlike getServices and getSegmentationRules, this returns the wrapped list field as it is.
	 * It is not joined with a bare workProfile child, which only getWorkProfile returns, and it is
	 * null when no workProfiles wrapper was parsed or set.
	 */
	public List<ValidationConfigWorkProfile> getWorkProfiles()
	{
		return workProfiles;
	}

	public void setWorkProfiles(List<ValidationConfigWorkProfile> workProfiles)
	{
		this.workProfiles = workProfiles;
	}
}
