/*
 * Switches the page between the scheduler, journey editor and playlist editor tabs and supplies
 * the logged-in user's name and text direction. Before each switch it resets the playlist and
 * vertical message beans, records the tab in NavigationModelBean and prepares the target view,
 * then returns an outcome string for JSF navigation. The collaborating beans come in through
 * setters and must all be set before any navigation method runs.
 */
package com.raltarel.qp.surfaceexplorer.web.mbean;

import com.raltarel.qp.core.aaa.util.SecurityUtil;
import com.raltarel.qp.surfaceexplorer.web.mbean.scheduling.JourneyScheduleModelBean;
import com.raltarel.qp.surfaceexplorer.web.mbean.scheduling.PlaylistScheduleModelBean;

public class NavigationControllerBean {

  private VerticalMessagesBean verticalMessagesBean;
  private JourneyScheduleModelBean journeyScheduleModelBean;
  private PlaylistScheduleModelBean playlistScheduleModelBean;
  private PlaylistBean playlistBean;
  private NavigationModelBean navigationModelBean;
  private SurfaceExplorerBean surfaceExplorerBean;
  private PlaylistEditorBean playlistEditorBean;

  /**
   * Only this route also resets both schedule models, so the scheduler opens with no earlier
   * selection.
   */
  public String toScheduler() {
    playlistBean.resetBean();
    verticalMessagesBean.resetBean();
    journeyScheduleModelBean.reset();
    playlistScheduleModelBean.reset();
    navigationModelBean.setSelectedTab(NavigationModelBean.Tab.SCHEDULER);
    return "toScheduler";
  }

  /**
   * Starts a fresh vertical message after the resets, so the editor opens with a blank journey.
   */
  public String toEditor() {
    playlistBean.resetBean();
    verticalMessagesBean.resetBean();
    navigationModelBean.setSelectedTab(NavigationModelBean.Tab.JOURNEY_CREATOR);
    surfaceExplorerBean.startNewVerticalMessage();
    return "toEditor";
  }

  /**
   * Creates a new empty playlist after the resets, so the editor never shows the previous one.
   */
  public String toPlaylistEditor() {
    playlistBean.resetBean();
    verticalMessagesBean.resetBean();
    navigationModelBean.setSelectedTab(NavigationModelBean.Tab.PLAYLIST_EDITOR);
    playlistEditorBean.createNewPlaylist();
    return "toPlaylistEditor";
  }

  /**
   * Joins first and last name with one space; a missing part shows up as the text null.
   */
  public String getLoggedInUser() {
    String firstName = SecurityUtil.getFirstName();
    String lastName = SecurityUtil.getLastName();
    return firstName + " " + lastName;
  }

  /**
   * Defaults to left-to-right when the security context gives no direction.
   */
  public String getDirection() {
    String direction = SecurityUtil.getDirection();
    if (direction == null) {
      direction = "ltr";
    }
    return direction;
  }

  public void setVerticalMessagesBean(VerticalMessagesBean verticalMessagesBean) {
    this.verticalMessagesBean = verticalMessagesBean;
  }

  public void setJourneyScheduleModelBean(JourneyScheduleModelBean journeyScheduleModelBean) {
    this.journeyScheduleModelBean = journeyScheduleModelBean;
  }

  public void setPlaylistScheduleModelBean(PlaylistScheduleModelBean playlistScheduleModelBean) {
    this.playlistScheduleModelBean = playlistScheduleModelBean;
  }

  public void setPlaylistBean(PlaylistBean playlistBean) {
    this.playlistBean = playlistBean;
  }

  public void setNavigationModelBean(NavigationModelBean navigationModelBean) {
    this.navigationModelBean = navigationModelBean;
  }

  public void setSurfaceExplorerBean(SurfaceExplorerBean surfaceExplorerBean) {
    this.surfaceExplorerBean = surfaceExplorerBean;
  }

  public void setPlaylistEditorBean(PlaylistEditorBean playlistEditorBean) {
    this.playlistEditorBean = playlistEditorBean;
  }
}
