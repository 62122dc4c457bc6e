/*
 * Describes a plugin by its name, PluginType, implementation type, implementation string and
 * parameter map.
 */
package com.raltarel.qp.api.plugin;

import java.util.Map;

public interface Plugin {

    String getName();

    PluginType getPluginType();

    PluginImplementationType getImplementationType();

    String getImplementation();

    Map<String, Object> getParameters();
}
