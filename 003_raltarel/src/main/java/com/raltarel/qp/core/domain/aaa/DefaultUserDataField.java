/*
 * Two user data fields, email and phone, each with a message key, an optional validation regex and
 * a display position used to order them.
 */
package com.raltarel.qp.core.domain.aaa;

public enum DefaultUserDataField implements UserData {

    EMAIL("label.email", ".+@.+\\.[a-z]+", 1),
    PHONE("label.phone", null, 2);

    private String key;
    private String validationPattern;
    private Integer viewIndex;

    DefaultUserDataField(String key, String validationPattern, Integer viewIndex) {
        this.key = key;
        this.validationPattern = validationPattern;
        this.viewIndex = viewIndex;
    }

    @Override
    public String getParameterKey() {
        return key;
    }

    /**
     * Each enum constant is a single shared instance, so this setter and the two below change the
     * value seen by every user of that constant.
     */
    public void setParameterKey(String parameterKey) {
        this.key = parameterKey;
    }

    @Override
    public String getValidationPattern() {

        return validationPattern;
    }

    public void setValidationPattern(String regexp) {
        this.validationPattern = regexp;
    }

    @Override
    public Integer getViewIndex() {
        return viewIndex;
    }

    public void setViewIndex(Integer viewIndex) {
        this.viewIndex = viewIndex;
    }
}
