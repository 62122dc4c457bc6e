/*
 * Wraps an LDAP group mapping for export and adds a mappedName chosen by the caller. The numeric
 * mapped id and the id are kept from the source but left out of JSON.
 */
package com.raltarel.qp.usermgmt.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.aaa.domain.LdapGroupMappingJpa;

@SuppressWarnings("serial")
public class LdapGroupMappingJpaExport extends LdapGroupMappingJpa {

	private String mappedName;

	private LdapGroupMappingJpaExport() {
	}

	public LdapGroupMappingJpaExport(LdapGroupMappingJpa groupJpa, String mappedName) {
		super(groupJpa.getName(), groupJpa.getType(), groupJpa.getMappedId());
		setMappedName(mappedName);
	}

	public String getMappedName() {
		return mappedName;
	}

	public void setMappedName(String mappedName) {
		this.mappedName = mappedName;
	}

	/**
	 * The value is still returned to Java callers; only the JSON output omits it.
	 */
	@JsonIgnore
	@Override
	public Integer getMappedId() {
		return super.getMappedId();
	}

	@JsonIgnore
	@Override
	public String getId() {
		return super.getId();
	}
}
