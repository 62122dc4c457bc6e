/*
 * Defines a fixed set of general configuration parameters as enum constants. Each one carries a
 * key, a current value, a default value, a value type, an optional validation pattern, read-only
 * and visibility flags, a display order and a group label key. The private constructor builds each
 * constant once, and getter and setter pairs expose every field. Because enum constants are
 * singletons, the setters change state that every user of a constant sees for as long as the class
 * stays loaded.
 */
package com.raltarel.qp.init;

import com.raltarel.qp.core.domain.aaa.ConfigurationParameter;
import com.raltarel.qp.core.domain.aaa.GeneralParameter;

public enum DefaultGeneralParameter implements GeneralParameter {

    /**
     * Arguments follow constructor order: id, value, defaultValue, valueType, validationRegExp,
     * readOnly, visible, viewOrder, groupHeader. A null validationRegExp means the constant gives
     * no pattern of its own.
     */
    SYSTEM_LOCALE("system.locale", "en", "en", ConfigurationParameter.ValueType.STRING, null, false, true, 0, "label.system"),
    AAA_MAX_LOGIN_RETRIES("aaa.user.maxLoginRetries", "3", "3", ConfigurationParameter.ValueType.INTEGER, null, false, true, 2, "label.user"),
    AAA_PIN_CODE_MIN("aaa.user.loginCodeMin", "1000", "1000", ConfigurationParameter.ValueType.INTEGER, null, false, true, 3, "label.user"),
    AAA_PIN_CODE_MAX("aaa.user.loginCodeMax", "9999", "9999", ConfigurationParameter.ValueType.INTEGER, null, false, true, 4, "label.user"),
    /**
     * The stored pattern requires the first character to be a lowercase letter, followed by
     * characters from the listed class.
     */
    AAA_USER_NAME_VALIDATION("aaa.user.usernameValidationPattern", "^[a-z]+[a-z,0-9]*$", "^[a-z]+[a-z,0-9]*$", ConfigurationParameter.ValueType.STRING, null, false, true, 5, "label.user"),
    /**
     * The lookaheads require at least 8 characters, at least one digit, one lowercase letter and
     * one uppercase letter, in any order.
     */
    AAA_PASSWORD_VALIDATION("aaa.user.passwordValidationPattern", "^.*(?=.{8,})(?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).*$", "^.*(?=.{8,})(?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).*$", ConfigurationParameter.ValueType.STRING, null, false, true, 6, "label.user"),
    CONNECTOR_DATE_TIME_FORMAT("connector.date.time.format", "HH:mm", "HH:mm", ConfigurationParameter.ValueType.STRING, null, false, true, 7, "label.connector"),
    /**
     * The current value and the default may differ. Here the value starts empty while defaultValue
     * is a fixed pattern. Visible is false for every license entry.
     */
    LICENSE_SERIAL("license.serial.number", "", "XXXX-XXXX-XXXX-XXXX", ConfigurationParameter.ValueType.STRING, null, false, false, 8, "label.dontShow"),
    LICENSE_NAME("license.product.name", "Orchestra", "Orchestra", ConfigurationParameter.ValueType.STRING, null, false, false, 9, "label.dontShow"),
    LICENSE_LICENSEE("license.licensee", "", "", ConfigurationParameter.ValueType.STRING, null, false, false, 10, "label.dontShow"),
    /**
     * Boolean-typed entries also carry an explicit pattern that accepts only the exact lowercase
     * strings true or false.
     */
    VISITAPP_ENABLED("visitapp.enabled", "false", "false", ConfigurationParameter.ValueType.BOOLEAN, "^(true|false)$", false, true, 11, "label.visitApp"),
    VISITAPP_MIDDLEWARE_URL("visitapp.middleware.url", "http://www.middleware.example/message", "http://www.middleware.example/message", ConfigurationParameter.ValueType.STRING, null, false, true, 12, "label.visitApp"),
    CONNECTOR_CUSTOMER_EXTERNAL_JNDI_NAME("connector.customer.external.jndi.name", "java:global/customCustomerDb/customerdbintegration/CustomerCentralManagerBean", "java:global/customCustomerDb/customerdbintegration/CustomerCentralManagerBean", ConfigurationParameter.ValueType.STRING, null, false, true, 13, "label.connector"),
    /**
     * View orders need not be unique or consecutive: this entry and the JNDI entry above both use
     * 13, and SSO jumps to 17.
     */
    WIDGETS_INSTALLED("widgets.installed", "false", "false", ConfigurationParameter.ValueType.BOOLEAN, "^(true|false)$", false, false, 13, "label.widgets"),
    SSO_ENABLED("sso.enabled", "false", "false", ConfigurationParameter.ValueType.BOOLEAN, "^(true|false)$", false, false, 17, "label.sso");

    private String id;
    private String value;
    private String defaultValue;
    private ConfigurationParameter.ValueType valueType;
    private String validationRegExp;
    private Boolean readOnly;
    private Boolean visible;
    private Integer viewOrder;
    private String groupHeader;

    private static final Integer GENERAL_PARAMETER_VERSION = 1;

    /**
     * Stores arguments as given, with no validation. A mismatch between value and valueType or
     * validationRegExp is not caught here.
     */
    private DefaultGeneralParameter(String id, String value, String defaultValue, ConfigurationParameter.ValueType valueType, String validationRegExp, Boolean readOnly, Boolean visible, Integer viewOrder, String groupHeader) {
        this.id = id;
        this.value = value;
        this.defaultValue = defaultValue;
        this.valueType = valueType;
        this.validationRegExp = validationRegExp;
        this.readOnly = readOnly;
        this.visible = visible;
        this.viewOrder = viewOrder;
        this.groupHeader = groupHeader;
    }

    /**
     * Replaces the key on the shared constant, so later lookups by the old key will not find it.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Takes effect for every holder of this constant. Nothing checks the new value against
     * validationRegExp or valueType.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setDefaultValue(String value) {
        this.defaultValue = value;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setReadOnly(Boolean value) {
        this.readOnly = value;
    }

    public Boolean isReadOnly() {
        return this.readOnly;
    }

    public void setValidationRegExp(String value) {
        this.validationRegExp = value;
    }

    public String getValidationRegExp() {
        return validationRegExp;
    }

    public Integer getViewOrder() {
        return viewOrder;
    }

    public void setViewOrder(Integer order) {
        this.viewOrder = order;
    }

    public ConfigurationParameter.ValueType getValueType() {
        return valueType;
    }

    public void setValueType(ConfigurationParameter.ValueType type) {
        this.valueType = type;
    }

    /**
     * Returns the boxed flag, which is null only if setVisible was called with null. Unboxing it
     * directly would then throw.
     */
    public Boolean isVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public String getGroupHeader() {
        return groupHeader;
    }

    public void setGroupHeader(String groupHeader) {
        this.groupHeader = groupHeader;
    }
}
