/*
 * Keeps which of the three main tabs is selected.
 */
package com.raltarel.qp.surfaceexplorer.web.mbean;

public class NavigationModelBean {
  
  public enum Tab {SCHEDULER, JOURNEY_CREATOR, PLAYLIST_EDITOR}
  
  /**
   * Scheduler is shown until another tab is chosen.
   */
  private Tab selectedTab = Tab.SCHEDULER;

  public Tab getSelectedTab() {
    return selectedTab;
  }
  
  public void setSelectedTab(Tab selectedTab) {
    this.selectedTab = selectedTab;
  }
}
