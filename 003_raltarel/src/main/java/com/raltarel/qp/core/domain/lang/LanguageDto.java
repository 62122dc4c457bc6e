/*
 * Serializable holder of a language's id, locale code, description and text direction, read and
 * written through its getters and setters.
 */
package com.raltarel.qp.core.domain.lang;

import java.io.Serializable;

/**
 * A language of the system.
 */
public class LanguageDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;

    private String localeCode;

    private String description;

    /**
     * True when the language is written right to left. As a primitive it defaults to false, so
     * left-to-right holds unless it is set.
     */
    private boolean rtl;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLocaleCode() {
        return localeCode;
    }

    public void setLocaleCode(String localeCode) {
        this.localeCode = localeCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isRtl() {
        return rtl;
    }

    public void setRtl(boolean rtl) {
        this.rtl = rtl;
    }
}
