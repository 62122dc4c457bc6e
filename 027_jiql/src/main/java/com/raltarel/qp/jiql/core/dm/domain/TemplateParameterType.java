package com.raltarel.qp.jiql.core.dm.domain;

import com.raltarel.qp.core.xml.template.ParameterType;

/**
 * A template parameter and its parameter type.
 *
 */
public interface TemplateParameterType {

    public String getTemplateName();

    /**
     * Null when the parameter belongs to the unit rather than a device.
     */
    public String getDeviceName();

    public String getParameterName();

    public ParameterType getParameterType();
}
