/*
 * Carries one selectable language between the GWT client and the server: a numeric id, a locale
 * code, a readable description and whether its text runs right to left. No constructor is
 * declared, so Java's default no-argument constructor is the one serialization uses.
 */
package com.raltarel.q.system.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A language the system offers for translated texts.
 */
public class SystemLanguageUI implements IsSerializable {

    private Integer id;
    private String localeCode;
    private String languageDescription;
    /**
     * A primitive, so it is false until setIsRtl is called.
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

    public String getLanguageDescription() {
        return languageDescription;
    }

    public void setLanguageDescription(String languageDescription) {
        this.languageDescription = languageDescription;
    }

    public boolean isRtl() {
        return rtl;
    }

    public void setIsRtl(boolean rtl) {
        this.rtl = rtl;
    }
}
