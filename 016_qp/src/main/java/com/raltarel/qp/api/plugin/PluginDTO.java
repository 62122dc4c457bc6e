/*
 * A serializable, JAXB-mapped copy of a Plugin. The copy constructor reads each getter once into
 * its own fields and copies the parameter entries into a fresh HashMap, so later changes to the
 * source map do not show here; the map values themselves are shared, not cloned.
 */
package com.raltarel.qp.api.plugin;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class PluginDTO implements Plugin, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private PluginType pluginType;
    private PluginImplementationType implementationType;
    private String implementation;
    /**
     * Declared as HashMap rather than Map so getParameters can return the concrete type; it starts
     * empty, so it is not null after either constructor.
     */
    private HashMap<String, Object> parameters = new HashMap<String, Object>();

    public PluginDTO() {
    }

    public PluginDTO(Plugin plugin) {
        this.name = plugin.getName();
        this.pluginType = plugin.getPluginType();
        this.implementationType = plugin.getImplementationType();
        this.implementation = plugin.getImplementation();
        // A plugin whose parameters are null yields an empty map here, not null.
        if (plugin.getParameters() != null) {
            this.parameters.putAll(plugin.getParameters());
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public PluginType getPluginType() {
        return pluginType;
    }

    public void setPluginType(PluginType pluginType) {
        this.pluginType = pluginType;
    }

    @Override
    public PluginImplementationType getImplementationType() {
        return implementationType;
    }

    public void setImplementationType(PluginImplementationType implementationType) {
        this.implementationType = implementationType;
    }

    @Override
    public String getImplementation() {
        return implementation;
    }

    public void setImplementation(String implementation) {
        this.implementation = implementation;
    }

    @Override
    public HashMap<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        // Copies the entries into a new HashMap, so the caller's map is not kept; a null argument
        // throws NullPointerException from the HashMap constructor.
        this.parameters = new HashMap<String, Object>(parameters);
    }
}
