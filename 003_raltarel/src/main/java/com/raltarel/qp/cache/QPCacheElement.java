/*
 * Immutable key and value pair that keeps Ehcache's Element out of QPCache's public methods; the
 * package-private constructor and toElement convert in each direction.
 */
package com.raltarel.qp.cache;

import net.sf.ehcache.Element;

/**
 * A key and its value in a QPCache.
 */
public class QPCacheElement {

    private final Object key;

    private final Object value;

    public QPCacheElement(Object key, Object value) {
        this.key = key;
        this.value = value;
    }

    QPCacheElement(Element element) {
        this(element.getObjectKey(), element.getObjectValue());
    }

    public Object getObjectKey() {
        return key;
    }

    public Object getObjectValue() {
        return value;
    }

    /**
     * Builds a fresh Element on each call.
     */
    Element toElement() {
        return new Element(key, value);
    }
}
