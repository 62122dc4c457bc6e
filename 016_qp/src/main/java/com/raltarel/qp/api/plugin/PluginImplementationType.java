/*
 * CLASS is the only implementation kind; PluginUtil treats every implementation string as a class
 * name.
 */
package com.raltarel.qp.api.plugin;

public enum PluginImplementationType {
    CLASS
}
