/*
 * Copies a language's description, locale code and right-to-left flag into an export object that
 * hides the id, so exported languages carry no database key and any id in the input is dropped.
 */
package com.raltarel.qp.usermgmt.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.domain.aaa.LanguageJpa;

public class LanguageJpaExport extends LanguageJpa {

	private static final long serialVersionUID = 1L;

	public LanguageJpaExport() {
	}

	public LanguageJpaExport(LanguageJpa language) {
		super.setDescription(language.getDescription());
		super.setLocaleCode(language.getLocaleCode());
		super.setRtl(language.isRtl());
	}

	@JsonIgnore
	@Override
	public Integer getId() {
		return null;
	}

	@JsonIgnore
	@Override
	public void setId(Integer id) {
	}
}
