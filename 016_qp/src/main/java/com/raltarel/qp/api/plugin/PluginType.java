/*
 * The four plugin categories a Plugin can report through getPluginType.
 */
package com.raltarel.qp.api.plugin;

public enum PluginType {
    CALLING_RULE,
    RULE_CONDITION,
    SEGMENTATION_RULE,
    DEVICE_CONTROLLER_SERVER
}
