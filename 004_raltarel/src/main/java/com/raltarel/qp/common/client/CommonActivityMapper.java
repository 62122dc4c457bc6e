package com.raltarel.qp.common.client;

import com.google.gwt.activity.shared.Activity;
import com.google.gwt.activity.shared.ActivityMapper;
import com.google.gwt.place.shared.Place;
import com.raltarel.qp.common.client.layout.StatusMessageView;

/**
 * Maps the Places to Activities
 * Delegates to a findActivityByPlace(Place place) based on place type
 * 
 * 
 */
public abstract class CommonActivityMapper implements ActivityMapper {

  /**
   * Create an activitiy based on place class.
   * This implementation doesn't know anything about places.
   * All places related stuff is made in the sub classes
   * 
   * @see com.google.gwt.activity.shared.ActivityMapper#getActivity(com.google.gwt.place.shared.Place)
   */
  @Override
  public Activity getActivity(Place place) {
    // Reset status and toolbar
    resetCommon();
    
    // A null result leaves the content display with no activity, but the reset above has already
    // happened.
    return findActivityByPlace(place);
  }

  /**
   * Reset and hide everything that might have been drawn by previous activities.
   */
  public void resetCommon() {
    // Runs on every place change before the subclass mapping, so toolbar, status and breadcrumb
    // are cleared even when no activity is found.
    RootLayoutPresenterFactory.getPresenter().createToolbar("");
    RootLayoutPresenterFactory.getPresenter().showStatusMessage("", StatusMessageView.Status.CLEAR);
    RootLayoutPresenterFactory.getPresenter().updateBreadcrumb("");
  }
  
  /**
   * Method to be implemented by sub classes in order to map a place to an activity.
   * @param place
   * @return the activity to be started for the given place.
   */
  public abstract Activity findActivityByPlace(Place place);
}
