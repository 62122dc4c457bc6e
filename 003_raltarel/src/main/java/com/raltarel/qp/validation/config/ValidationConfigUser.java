/*
 * Binds a user XML element whose roles may come inside a roles wrapper or as one bare role child.
 * getRoles passes both to ValidationConfigHelper.makeListConditional, so callers read a single
 * list. userIdOffset is a boxed Integer, so a missing attribute leaves it null instead of zero.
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
@XmlRootElement(name = "user")
public class ValidationConfigUser extends ValidationConfigBase
{

	private static final long serialVersionUID = 1L;

	@XmlElementWrapper(name = "roles")
	@XmlElement(name = "role", required = false)
	private List<ValidationConfigRole> roles;

	@XmlElement(name = "role", required = false)
	private ValidationConfigRole role;

	@XmlAttribute(name = "userIdOffset", required = false)
	private Integer userIdOffset;

	public List<ValidationConfigRole> getRoles()
	{
		return ValidationConfigHelper.makeListConditional(roles, role);
	}

	public void setRoles(List<ValidationConfigRole> roles)
	{
		this.roles = roles;
	}

	public ValidationConfigRole getRole()
	{
		return role;
	}

	public void setRole(ValidationConfigRole role)
	{
		this.role = role;
	}

	public Integer getUserIdOffset()
	{
		return userIdOffset;
	}

	public void setUserIdOffset(Integer userIdOffset)
	{
		this.userIdOffset = userIdOffset;
	}

}
