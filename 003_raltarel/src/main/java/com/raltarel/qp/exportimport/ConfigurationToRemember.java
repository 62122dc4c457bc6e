/*
 * Keeps arbitrary configuration items in a two-level map, keyed first by the owner class's fully
 * qualified name and then by a caller-chosen key. A second addItem with the same owner and key
 * replaces the earlier item.
 */
package com.raltarel.qp.exportimport;

import java.util.HashMap;
import java.util.Map;

/**
 * This is used to remember configuration items grouped by owner class
 */
public class ConfigurationToRemember {

    private Map<String, Map<String, Object>> configurationToKeep = new HashMap<>();


    public void addItem(Class owner, String key, Object item) {
        Map<String, Object> ownerMap = getOwnerMap(owner);
        ownerMap.put(key, item);
    }

    /**
     * The inner map is created on first access. A getItem for an owner never seen before therefore
     * also registers an empty map for it and returns null.
     */
    private Map<String, Object> getOwnerMap(Class owner) {
        String ownerName = owner.getName();
        if (!configurationToKeep.containsKey(ownerName)) {
            configurationToKeep.put(ownerName, new HashMap<>());
        }
        return configurationToKeep.get(ownerName);
    }

    public Object getItem(Class owner, String key) {
        return getOwnerMap(owner).get(key);
    }
}
