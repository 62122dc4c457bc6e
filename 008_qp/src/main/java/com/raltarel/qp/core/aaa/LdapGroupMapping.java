/*
 * Holds one configured rule that ties an LDAP group name to either a list of domain actions or a
 * list of target instances, as carried in the mapping string. Two mappings count as equal when
 * their group names are equal, whatever their type or mapping text.
 */
package com.raltarel.qp.core.aaa;

/**
 * An LDAP group mapping
 */
public class LdapGroupMapping
{
	private String ldapGroup;
	private LdapGroupMappingType mappingType;
	private String mapping;
	
	/**
	 * Mapping operation type
	 */
	public enum LdapGroupMappingType
	{
		/**
		 * DOMAIN_ACTION mappings feed roles and permissions, and TARGET mappings feed instance
		 * ids.
		 */
		DOMAIN_ACTION, TARGET
	}
	
	/**
	 * Constructor
	 */
	public LdapGroupMapping()
	{ }
	
	/**
	 * Constructor
	 */
	public LdapGroupMapping(String ldapGroup, LdapGroupMappingType mappingType, String mapping)
	{
		this.ldapGroup = ldapGroup;
		this.mapping = mapping;
		this.mappingType = mappingType;
	}
	
	/**
	 * Get LDAP group name
	 */
	public String getLdapGroup()
	{
		return ldapGroup;
	}
	
	/**
	 * Set LDAP group name
	 */
	public void setLdapGroup(String ldapGroup)
	{
		this.ldapGroup = ldapGroup;
	}
	
	/**
	 * Get mapping type
	 */
	public LdapGroupMappingType getMappingType()
	{
		return mappingType;
	}
	
	/**
	 * Set mapping type
	 */
	public void setMappingType(LdapGroupMappingType typeLdap)
	{
		this.mappingType = typeLdap;
	}
	
	/**
	 * Get mapping
	 */
	public String getMapping()
	{
		return mapping;
	}
	
	/**
	 * Set mapping
	 */
	public void setMapping(String mapping)
	{
		this.mapping = mapping;
	}
	
	/**
	 * Equality uses only ldapGroup, so two rules for the same group with different types or
	 * mappings compare equal.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}
		
		LdapGroupMapping that = (LdapGroupMapping) o;
		
		if (ldapGroup != null ? !ldapGroup.equals(that.ldapGroup) : that.ldapGroup != null)
		{
			return false;
		}
		
		return true;
	}
	
	@Override
	public int hashCode()
	{
		// Hashes the same single field as equals, giving 0 for a null group, so the equals and
		// hashCode contract holds.
		return ldapGroup != null ? ldapGroup.hashCode() : 0;
	}
	
	/**
	 * Get a string representation
	 */
	@Override
	public String toString()
	{
		return "LdapGroupMapping{" +
				"ldapGroup='" + ldapGroup + '\'' +
				", mappingType=" + mappingType +
				", mapping='" + mapping + '\'' +
				'}';
	}
}
