package com.raltarel.qp.core.plugins.domain;

import com.raltarel.qp.api.plugin.Plugin;
import com.raltarel.qp.api.plugin.PluginType;
import com.raltarel.qp.core.domain.Dao;

import java.util.List;

/**
 * DAO for plugin entities.
 */
public interface PluginDao extends Dao<PluginJpa>{
	/**
	 * Find a plugin for a provided configuration checksum.
	 * @param checksum the checksum
	 * @return the plugin or null
	 */
	PluginJpa getPluginForChecksum(String checksum);
	
	/**
	 * Find all plugins for a certain plugin type
	 * @param pluginType the plugin type
	 * @return a list of plugins
	 */
	List<? extends Plugin> findPlugins(PluginType pluginType);
	/**
	 * List registered plugins for a certain type of plugins
	 * @param pluginType the plugin type
	 * @return a list of plugin names
	 */
	List<String> listPlugins(PluginType pluginType);
}
