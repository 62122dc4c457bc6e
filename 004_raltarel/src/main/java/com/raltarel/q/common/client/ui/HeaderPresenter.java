/*
 * Contract between the header widget and its presenter. The presenter builds the view from a title
 * and menu items, and the view calls back goTo, goHome and logout; the view also takes the current
 * user name to display.
 */
package com.raltarel.q.common.client.ui;

import com.google.gwt.place.shared.Place;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.web.bindery.event.shared.EventBus;
import com.raltarel.q.common.gwt.language.QLanguage;

public interface HeaderPresenter {
  View createView(EventBus eventBus, QLanguage language, String applicationTitle, QMenuItem... items);

  void goTo(Place place);

  void goHome();

  void logout();

  public interface View extends IsWidget {
    void setCurrentUser(String username);
  }
}
