/*
 * Fixes the two built-in languages as enum constants, each carrying an id, a locale code, a
 * description and a right-to-left flag.
 */
package com.raltarel.qp.core.domain.aaa;

public enum CentralLanguage implements Language {

	DEFAULT_LANGUAGE(1, "xx", "Use Default", false), ENGLISH(2, "en", "English", false) ;

	private Integer id;
	private String localeCode;
	private String description;
	private Boolean rtl;

	CentralLanguage(Integer id, String localeCode, String description, Boolean rtl){
		this.id = id;
		this.localeCode = localeCode;
		this.description = description;
		this.rtl = rtl;
	}

	@Override
	public Integer getId() {
		return this.id;
	}

	@Override
	public String getLocaleCode() {
		return this.localeCode;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public boolean isRtl() {
		// Unboxes the stored Boolean, which both constants set to false.
		return this.rtl;
	}
}
