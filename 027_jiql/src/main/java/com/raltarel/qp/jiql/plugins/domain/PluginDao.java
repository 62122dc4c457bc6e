/*
 * Declares the persistence operations for plugin entities beyond the generic Dao: lookup by
 * checksum, and finding either whole plugins or only their names for a given type.
 */
package com.raltarel.qp.jiql.plugins.domain;

import com.raltarel.qp.api.plugin.Plugin;
import com.raltarel.qp.api.plugin.PluginType;
import com.raltarel.qp.core.domain.Dao;

import java.util.List;

public interface PluginDao extends Dao<PluginJpa> {

public PluginJpa getPluginForChecksum(String checksum);

public List<? extends Plugin> findPlugins(PluginType pluginType);

public List<String> listPlugins(PluginType pluginType);


}
