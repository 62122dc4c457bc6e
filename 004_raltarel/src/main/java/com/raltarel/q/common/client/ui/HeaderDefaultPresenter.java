/*
 * HeaderPresenter that builds a HeaderView and sends navigation to the PlaceController given at
 * construction. createView stores the new view in the view field, and a later call replaces that
 * reference. goTo hands the place unchanged to the PlaceController.
 */
package com.raltarel.q.common.client.ui;

import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceController;
import com.google.web.bindery.event.shared.EventBus;
import com.raltarel.q.common.gwt.language.QLanguage;

public class HeaderDefaultPresenter implements HeaderPresenter {
  private PlaceController placeController;
  private View view;

  public HeaderDefaultPresenter(PlaceController placeController) {
    this.placeController = placeController;
  }

  @Override
  public View createView(final EventBus eventBus, final QLanguage language, String applicationName, QMenuItem... items) {
    view = new HeaderView(this, eventBus, language, applicationName, items);
    return view;
  }

  @Override
  public void goTo(Place place) {
    placeController.goTo(place);
  }

  @Override
  public void goHome() {
  }

  @Override
  public void logout() {    
  }
}
