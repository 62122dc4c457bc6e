/*
 * Implements plugin management by handing each call to an injected PluginDao. Where the DAO throws
 * the checked QException, that exception is wrapped in an unchecked QRuntimeException, so callers
 * of this interface need no throws clause.
 */
package com.raltarel.qp.jiql.plugins;

import com.raltarel.qp.api.plugin.Plugin;
import com.raltarel.qp.api.plugin.PluginType;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QRuntimeException;
import com.raltarel.qp.jiql.plugins.domain.PluginDao;
import com.raltarel.qp.jiql.plugins.domain.PluginJpa;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class PluginManagerBean implements PluginManager {

    private static final Logger log = LoggerFactory.getLogger(PluginManager.class);

    PluginDao pluginDao;

    public Plugin getPlugin(String name) {
        Plugin plugin = null;
		try {
			// The plugin name is the entity id of PluginJpa, so this lookup is by primary key.
			plugin = pluginDao.findById(name);
		} catch (QException e) {			
			throw new QRuntimeException(e);
		}
        return plugin;

    }

    @Override
    public List<String> listPlugins(PluginType pluginType) {
        return pluginDao.listPlugins(pluginType);
    }

    @Override
    public List<? extends Plugin> getPlugins(PluginType pluginType) {
        return pluginDao.findPlugins(pluginType);
    }

    @Override
    public void add(Plugin plugin) {
        // Copies any Plugin implementation into the entity type that the DAO stores; the copy
        // computes its own checksum from the implementation and the parameters.
        PluginJpa pluginJpa = new PluginJpa(plugin);
        try {
			pluginDao.update(pluginJpa);
		} catch (QException e) {
			throw new QRuntimeException(e);
		}
    }

    @Override
    public void delete(String pluginName) {
		try {
			pluginDao.deleteById(pluginName);
		} catch (QException e) {		
			throw new QRuntimeException(e);
		}
    }

    /**
     * Spring injects the DAO here, and every other method needs it to be set first.
     */
    @Autowired
    public void setPluginDao(PluginDao pluginDao) {
        this.pluginDao = pluginDao;
    }

}
