/*
 * Carries the attributes of one work-profile exception entry: a rule name and three optional
 * integer settings. Each integer is a boxed Integer, so an attribute left out of the XML reads
 * back as null rather than 0. Nothing here checks or interprets the values.
 */
package com.raltarel.qp.validation.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "workProfile")
public class ValidationConfigWorkProfileException extends ValidationConfigBase
{

	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "ruleName", required = false)
	protected String ruleName;

	/**
	 * queuePos, queueSize and minutesAboveLevel can each be null. Unboxing one of them into an int
	 * without a null check throws NullPointerException.
	 */
	@XmlAttribute(name = "queuePos", required = false)
	protected Integer queuePos;

	@XmlAttribute(name = "queueSize", required = false)
	protected Integer queueSize;

	@XmlAttribute(name = "minutesAboveLevel", required = false)
	protected Integer minutesAboveLevel;

	public String getRuleName()
	{
		return ruleName;
	}

	public void setRuleName(String ruleName)
	{
		this.ruleName = ruleName;
	}

	public Integer getQueuePos()
	{
		return queuePos;
	}

	public void setQueuePos(Integer queuePos)
	{
		this.queuePos = queuePos;
	}

	public Integer getQueueSize()
	{
		return queueSize;
	}

	public void setQueueSize(Integer queueSize)
	{
		this.queueSize = queueSize;
	}

	public Integer getMinutesAboveLevel()
	{
		return minutesAboveLevel;
	}

	public void setMinutesAboveLevel(Integer minutesAboveLevel)
	{
		this.minutesAboveLevel = minutesAboveLevel;
	}
}
