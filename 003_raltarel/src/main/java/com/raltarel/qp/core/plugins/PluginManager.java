/*
 * Local contract for plugin management: names or entities listed by plugin type, lookup by name,
 * add, delete, update, and conversion of a type's plugins into DTOs.
 */
package com.raltarel.qp.core.plugins;

import com.raltarel.qp.api.plugin.Plugin;
import com.raltarel.qp.api.plugin.PluginDTO;
import com.raltarel.qp.api.plugin.PluginType;
import com.raltarel.qp.exception.QException;

import java.util.List;

public interface PluginManager {

    List<String> listPlugins(PluginType pluginType);
    @SuppressWarnings("unchecked")
    Plugin getPlugin(String pluginName);
    List<? extends Plugin> getPlugins(PluginType pluginType);
    void add(Plugin plugin) throws QException;
    void delete(String plugin);
    Plugin update(Plugin plugin);
    List<PluginDTO> getPluginDTOList(PluginType pluginType);
}
