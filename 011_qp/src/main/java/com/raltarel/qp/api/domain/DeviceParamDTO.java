/*
 * Serializable holder for one device parameter: a name, a string value, a hidden flag, a
 * DeviceParamTypeDTO type and an optional ParamValidatorDTO.
 */
package com.raltarel.qp.api.domain;

import java.io.Serializable;

public class DeviceParamDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String value;
    private Boolean hidden;
    private DeviceParamTypeDTO type;
    /**
     * Neither constructor sets this; it stays null until setValidator.
     */
    private ParamValidatorDTO validator;

    public DeviceParamDTO() {
        super();
    }

    public DeviceParamDTO(String name, String value, Boolean hidden, DeviceParamTypeDTO type) {
        this();
        this.name = name;
        this.value = value;
        // A null hidden is stored as false here. The no-arg constructor and setHidden can still
        // leave it null, so isHidden may return null.
        this.hidden = hidden != null ? hidden : false;
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    public Boolean isHidden() {
        return this.hidden;
    }

    public void setType(DeviceParamTypeDTO type) {
        this.type = type;
    }

    public DeviceParamTypeDTO getType() {
        return this.type;
    }

    public void setValidator(ParamValidatorDTO validator) {
        this.validator = validator;
    }

    public ParamValidatorDTO getValidator() {
        return validator;
    }

}
