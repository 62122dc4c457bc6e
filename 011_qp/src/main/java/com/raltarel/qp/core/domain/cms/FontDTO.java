/*
 * A Serializable holder for a font's id, family name, format and set of styles. The no-argument
 * constructor starts the style set empty. The full constructor and setFontStyles store the given
 * set as is, so it may be null.
 */
package com.raltarel.qp.core.domain.cms;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Font POJO
 *
 */
public class FontDTO implements Serializable {

	private Integer id;
	private String fontFamily;
	/**
	 * Empty until replaced; the getter returns this live set, so callers can add styles to it
	 * directly.
	 */
	private Set<FontStyleDTO> fontStyles = new HashSet<>();
	private String format;

	public FontDTO() {
	}

	public FontDTO(Integer id, String fontFamily, Set<FontStyleDTO> fontStyles, String format) {
		this.id = id;
		this.fontFamily = fontFamily;
		this.fontStyles = fontStyles;
		this.format = format;
	}

	public Integer getId() {
		return id;
	}
	
	public void setId(Integer id) {
		this.id = id;
	}
	
	public String getFontFamily() {
		return fontFamily;
	}
	
	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
	}
	
	public Set<FontStyleDTO> getFontStyles() {
		return fontStyles;
	}
	
	public void setFontStyles(Set<FontStyleDTO> fontStyles) {
		this.fontStyles = fontStyles;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}
}
