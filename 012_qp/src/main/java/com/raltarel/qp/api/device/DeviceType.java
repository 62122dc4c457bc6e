/*
 * Describes a device type: its id, its name and named parameters of any type.
 */
package com.raltarel.qp.api.device;

import java.util.Set;

public interface DeviceType {

    Integer getId();

    String getName();

    Object getParameter(String id);

    Set<String> getParameterNames();
}
