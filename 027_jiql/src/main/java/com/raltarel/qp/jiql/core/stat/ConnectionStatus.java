/*
 * Lists the states of the stat manager's connection to the stat server, from stopped through
 * configuration to connected or disconnected. Each state carries a short display label and a
 * longer description.
 */
package com.raltarel.qp.jiql.core.stat;

public enum ConnectionStatus {
  STOPPED ("Stopped", "The stat manager is stopped."),
  STARTING ("Starting", "The stat manager is starting."),
  STARTED ("Started", "The stat manager has been started. No attempt to read parameters has been made"),
  ENABLED ("Enabled", "The stat manager has retreived a configuration from system parameters where stat messages are enabled."),
  DISABLED ("Disabled", "The stat manager has retreived a configuration from system parameters where stat messages are disabled."),
  UNCONFIGURED ("Unconfigured", "The stat manager has not retreived the current configuration from system parameters."),
  CONNECTED ("Connected", "The stat manager is connected to the stat server. The previous message was sent without errors."),
  DISCONNECTED ("Disconnected", "The stat manager is no longer connected to the stat server after a connection failure.");

  private String label;
  private String description;
  ConnectionStatus(String label, String description) {
    this.label = label;
    this.description = description;
  }
  
  public String getLabel() {
    return label;
  }
  /**
   * Enum constants are single shared instances, so these setters change the label or description
   * for every user in the JVM.
   */
  public void setLabel(String label) {
    this.label = label;
  }
  public String getDescription() {
    return description;
  }
  public void setDescription(String description) {
    this.description = description;
  }
};
