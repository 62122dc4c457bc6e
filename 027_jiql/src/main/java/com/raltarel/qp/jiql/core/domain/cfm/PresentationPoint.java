/*
 * Exposes a presentation point's ids, name and device types, plus a map of named Serializable
 * parameters that can be read, listed and extended.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public interface PresentationPoint {

    Long getId();

    String getName();

    Integer getOrigId();

    Integer getLogicId();

    Serializable getParameter(String parameterName);

    void addParameter(String name, Serializable value);

    Map<String, Serializable> getParameterMap();

    Set<String> getParameterNames();

    String getDeviceTypes();

}
