/*
 * Represents a user read from LDAP, adding a list of groups and a free-form attribute map to the
 * shared User type. Attribute writes go through setField, which routes a few known names into the
 * parent's typed properties and stores everything else in the map. The id is derived from the user
 * name rather than stored.
 */
package com.raltarel.qp.core.aaa;

import com.raltarel.qp.api.connectors.dto.User;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * A user retrieved from LDAP.
 */
public class LdapUser extends User implements Serializable
{
	private List<LdapGroup> ldapGroups;
	private HashMap<String, Serializable> fields;
	
	/**
	 * The id is the user name's hashCode, so it is not unique across users and changes if the name
	 * changes; it is -1 when no name is set.
	 */
	public Integer getId()
	{
		return getUserName() != null? getUserName().hashCode() : -1;
	}

	/**
	 * Returns null both when the map was never created and when the name is absent.
	 */
	public Serializable getField(String name)
	{
		if (fields == null)
		{
			return null;
		}
		return fields.get(name);
	}
	
	/**
	 * Creates the map on first use, even when the name turns out to be one of the special keys
	 * that never reach it.
	 */
	public void setField(String name, Serializable value)
	{
		if (fields == null)
		{
			fields = new HashMap<String, Serializable>();
		}
		
		// Special case, put these as fields in parent class to avoid redundancy
		switch (name)
		{
			case "accountName":
				super.setUserName((String)value);
				break;
			case "firstName":
				super.setFirstName((String)value);
				break;
			case "lastName":
				super.setLastName((String) value);
				break;
			case "locale":
				super.setLocale((String) value);
				break;
			case "rtl":
				// Any value whose text is "true", case-insensitively, gives RTL; every other
				// value, such as "yes" or "1", gives LTR.
				Boolean rtl = Boolean.parseBoolean(value.toString());
				super.setDirection(rtl? "RTL" : "LTR");
				break;
			default:
				// Any other name is stored under that name, replacing an earlier value for it.
				fields.put(name, value);
		}
	}
	
	public HashMap<String, Serializable> getFields()
	{
		return fields;
	}
	
	public void setFields(HashMap<String, Serializable> fields)
	{
		this.fields = fields;
	}
	
	public List<LdapGroup> getLdapGroups()
	{
		return ldapGroups;
	}

	public void setLdapGroups(List<LdapGroup> ldapGroups)
	{
		this.ldapGroups = ldapGroups;
	}

	/**
	 * Get a string representation
	 */
	@Override
	public String toString()
	{
		return "LdapUser={" +
					"id=" + getId() + ", " +
					"userName='" + getUserName() + '\'' +
					", firstName='" + getFirstName() + '\'' +
					", lastName='" + getLastName() + '\'' +
					", locale='" + getLocale() + '\'' +
					", direction='" + getDirection() + '\'' +
					", ldapGroups=" + ldapGroups +
					", fields=" + fields +
				'}';
	}
}
