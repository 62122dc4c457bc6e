/*
 * Binds a workProfile XML element: a rule name, a queue order string, two pool flags and its
 * exceptions. Exceptions may arrive wrapped in an exceptions element or as a single bare exception
 * child. getExceptions joins both through ValidationConfigHelper.makeListConditional. Every
 * attribute is optional, and ruleName and queueOrder stay null when absent.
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
@XmlRootElement(name = "workProfile")
public class ValidationConfigWorkProfile extends ValidationConfigBase
{

	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "ruleName", required = false)
	protected String ruleName;
	
	@XmlAttribute(name = "userpool", required = false)
	protected boolean userpool = false; /* default */

	@XmlAttribute(name = "servicepool", required = false)
	protected boolean servicepool = false; /* default */

	@XmlAttribute(name = "queueOrder", required = false)
	protected String queueOrder;

	@XmlElementWrapper(name = "exceptions")
	@XmlElement(name = "exception", required = false)
	private List<ValidationConfigWorkProfileException> exceptions;

	/**
	 * Holds the bare exception child apart from the wrapped list. Read exceptions through
	 * getExceptions so that neither shape is missed.
	 */
	@XmlElement(name = "exception", required = false)
	private ValidationConfigWorkProfileException exception;

	public String getRuleName()
	{
		return ruleName;
	}

	public void setRuleName(String ruleName)
	{
		this.ruleName = ruleName;
	}

	public List<ValidationConfigWorkProfileException> getExceptions()
	{
		return ValidationConfigHelper.makeListConditional(exceptions, exception);
	}

	public void setExceptions(List<ValidationConfigWorkProfileException> exceptions)
	{
		this.exceptions = exceptions;
	}

	public ValidationConfigWorkProfileException getException()
	{
		return exception;
	}

	public void setException(ValidationConfigWorkProfileException exception)
	{
		this.exception = exception;
	}

	public boolean isUserpool()
	{
		return userpool;
	}

	public void setUserpool(boolean isUserpool)
	{
		this.userpool = isUserpool;
	}

	public boolean isServicepool()
	{
		return servicepool;
	}

	public void setServicepool(boolean isServicepool)
	{
		this.servicepool = isServicepool;
	}

	public String getQueueOrder()
	{
		return queueOrder;
	}

	public void setQueueOrder(String queueOrder)
	{
		this.queueOrder = queueOrder;
	}
}
