/*
 * Describes one selectable language by id, locale code, display text and whether it reads right to
 * left, as plain fields with accessors and no logic.
 */
package com.raltarel.qp.usermgmt.api;

import java.io.Serializable;

/**
 * A language a user may choose.
 */
public class UserLanguageDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;

    private String localeCode;

    private String languageDescription;

    /**
     * Primitive, so it reads false until setIsRtl is called.
     */
    private boolean rtl;

    /**
     * The write method is named setIsRtl and pairs with the reader isRtl; there is no setRtl.
     */
    public void setIsRtl(boolean rtl) {
        this.rtl = rtl;
    }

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

    public String getLanguageDescription() {
        return languageDescription;
    }

    public void setLanguageDescription(String languageDescription) {
        this.languageDescription = languageDescription;
    }

    public boolean isRtl() {
        return rtl;
    }
}
