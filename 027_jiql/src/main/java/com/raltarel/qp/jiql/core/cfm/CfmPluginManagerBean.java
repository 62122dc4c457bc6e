/*
 * Loads CFM plugins through a PluginManager. init calls loadPlugins, which gathers plugins of the
 * segmentation-rule, rule-condition and calling-rule types and resolves each one's class with
 * PluginUtil, logging the outcome per plugin. setPluginManager has to be called before init,
 * because loadPlugins reads the field directly. A plugin that fails is logged and skipped, so the
 * rest still load.
 */
package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.api.plugin.Plugin;
import com.raltarel.qp.api.plugin.PluginType;
import com.raltarel.qp.api.plugin.PluginUtil;
import com.raltarel.qp.jiql.plugins.PluginManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CfmPluginManagerBean implements CfmPluginManager {
    private static final Logger log = LoggerFactory.getLogger(CfmPluginManagerBean.class);
    PluginManager pluginManager;
    
    public void init() {
        loadPlugins();
    }
    
    /**
     * Load all CFM plugins.
     */
    @Override
    public void loadPlugins() {

        List<Plugin> plugins = new ArrayList<Plugin>();
        plugins.addAll(pluginManager.getPlugins(PluginType.SEGMENTATION_RULE));
        plugins.addAll(pluginManager.getPlugins(PluginType.RULE_CONDITION));
        plugins.addAll(pluginManager.getPlugins(PluginType.CALLING_RULE));

        // Each plugin is tried on its own: an exception is logged with the plugin name and
        // message, and the loop carries on with the next plugin.
        for (Plugin plugin : plugins) {
            try {
                @SuppressWarnings("rawtypes")
                Class clazz = PluginUtil.getPluginClass(plugin);
                if (log.isInfoEnabled()) {
                    log.info("Successfully loaded custom CFM plugin class '" + clazz.getName() + "'");
                }
            } catch (Exception e) {
                log.error("An exception occured loading CFM plugin '" + plugin.getName() + "'. Message: " + e.getMessage());
            }
        }
    }
    
    public void setPluginManager(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }
}
