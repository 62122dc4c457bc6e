/*
 * Holds unit templates by name in one static concurrent map, so every instance shares the same
 * entries, and a clear from any instance empties it for all of them.
 */
package com.raltarel.qp.jiql.core.dm.domain;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UnitTemplateCache {
    static Map<String, UnitTemplate> unitTemplates = new ConcurrentHashMap<>(250);

    public UnitTemplate get(String templateName) {
        return unitTemplates.get(templateName);
    }

    public void put(String templateName, UnitTemplate template) {
        unitTemplates.put(templateName, template);
    }

    public void clear() {
        unitTemplates.clear();
    }
}
