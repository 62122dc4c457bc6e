/*
 * Persists LdapGroupMapping values in table ldap_mappings. It overrides the parent's getters only
 * to attach column mappings, and its setters just delegate to the parent. The string id is derived
 * from the group and the mapping type, so each pair gets one row.
 */
package com.raltarel.qp.jiql.core.domain;

import com.raltarel.qp.core.aaa.dto.LdapGroupMapping;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Cacheable
@Table(name="ldap_mappings")
public class LdapGroupMappingJpa extends LdapGroupMapping {

	String id;
	
	public LdapGroupMappingJpa() {
		
	}
	
	public LdapGroupMappingJpa(String ldapGroup, LdapGroupMappingType mappingType, String mapping) {
		super(ldapGroup, mappingType, mapping);
		// For example, group g1 and a type whose name() is T give the id "g1:T". mappingType must
		// not be null here, because name() is called on it.
		id = ldapGroup + ':' + mappingType.name();
	}
	
	@Id
	@Column(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	@Column(name = "ldap_group")
	public String getLdapGroup() {
		return super.getLdapGroup();
	}
	
	@Override
	@Lob
	@Type(type = "org.hibernate.type.StringClobType")
	@Column(name = "mapping")
	public String getMapping() {
		return super.getMapping();
	}
	
	@Override
	@Column(name = "mapping_type")
	@Enumerated(EnumType.STRING)
	public LdapGroupMappingType getMappingType() {
		return super.getMappingType();
	}
	
	@Override
	public void setLdapGroup(String ldapGroup) {
		super.setLdapGroup(ldapGroup);
	}
	
	@Override
	public void setMapping(String mapping) {
		super.setMapping(mapping);
	}
	
	@Override
	public void setMappingType(LdapGroupMappingType typeLdap) {
		super.setMappingType(typeLdap);
	}
	
	/**
	 * Copies any LdapGroupMapping into the entity form, with the id computed by the constructor;
	 * the declared return type is the parent type.
	 */
	public static LdapGroupMapping createFromLdapGroupMapping(LdapGroupMapping mapping) {
		return new LdapGroupMappingJpa(mapping.getLdapGroup(), mapping.getMappingType(), mapping.getMapping());
	}
}
