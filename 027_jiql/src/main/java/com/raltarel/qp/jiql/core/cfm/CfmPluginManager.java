/*
 * Declares a single operation, loadPlugins, for loading CFM plugins.
 */
package com.raltarel.qp.jiql.core.cfm;

public interface CfmPluginManager {

    public void loadPlugins();
  
}
