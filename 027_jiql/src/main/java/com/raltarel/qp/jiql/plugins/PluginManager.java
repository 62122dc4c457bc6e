/*
 * Declares plugin lookup, listing by type, storing and deletion, with each plugin addressed by its
 * name string.
 */
package com.raltarel.qp.jiql.plugins;

import com.raltarel.qp.api.plugin.Plugin;
import com.raltarel.qp.api.plugin.PluginType;

import java.util.List;

public interface PluginManager {

	public List<String> listPlugins(PluginType pluginType);

	public Plugin getPlugin(String name);

	public List<? extends Plugin> getPlugins(PluginType pluginType);

	public void add(Plugin plugin);

	public void delete(String pluginName);


}
