/*
 * Wraps a map of named Serializable values behind the com.raltarel.qp.api.Configuration interface,
 * whose simple name this class shares, hence the qualified clause. setConfig must run before get
 * or getParameterNames, since config starts null.
 */
package com.raltarel.qp.api.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Configuration implements com.raltarel.qp.api.Configuration {

    private static final long serialVersionUID = 1L;

    private Map<String, Serializable> config;

    /**
     * @return the config
     */
    public Map<String, Serializable> getConfig() {
        return config;
    }

    /**
     * @param map the config to set
     */
    public void setConfig(Map<String, Serializable> map) {
        this.config = map;
    }

    public Serializable get(String parameterName) {
        return config.get(parameterName);
    }

    public List<String> getParameterNames() {
        // Returns a new list, so callers can change it without touching the map.
        return new ArrayList<>(config.keySet());
    }
}
