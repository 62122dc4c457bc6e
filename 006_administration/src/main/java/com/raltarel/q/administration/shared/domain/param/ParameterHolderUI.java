/*
 * Bundles parameter definitions with two key-to-value maps for the GWT client: the values of one
 * profile, and optionally the values of the default profile under the same keys.
 */
package com.raltarel.q.administration.shared.domain.param;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parameter definitions with the values of one profile (by parameter key) and, when editing an
 * agent profile, the values of the default profile.
 */
public class ParameterHolderUI implements IsSerializable {

    private List<ParameterDefinitionUI> definitions;
    /**
     * Set only by the two-argument constructor, so it must be given there before getValue is used.
     */
    private Map<String, String> values;
    /**
     * Starts as an empty map, so a holder with no default profile values returns an empty map
     * rather than null, unless it is set to null.
     */
    private Map<String, String> defaultProfileValues = new HashMap<String, String>();

    public ParameterHolderUI() {
    }

    public ParameterHolderUI(List<ParameterDefinitionUI> definitions, Map<String, String> values) {
        this.definitions = definitions;
        this.values = values;
    }

    public List<ParameterDefinitionUI> getDefinitions() {
        return definitions;
    }

    public Map<String, String> getValues() {
        return values;
    }

    /**
     * Returns null both for a key that is not in the map and for a key mapped to null.
     */
    public String getValue(String key) {
        return values.get(key);
    }

    public Map<String, String> getDefaultProfileValues() {
        return defaultProfileValues;
    }

    public void setDefaultProfileValues(Map<String, String> defaultProfileValues) {
        this.defaultProfileValues = defaultProfileValues;
    }
}
