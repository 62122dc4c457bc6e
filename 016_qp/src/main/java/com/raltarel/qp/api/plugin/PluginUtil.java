package com.raltarel.qp.api.plugin;

public class PluginUtil {
}
