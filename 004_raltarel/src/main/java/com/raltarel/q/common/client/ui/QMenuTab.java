/*
 * An Anchor for one menu item that both navigates and tracks selection. A click fires
 * MenuSelectEvent with the item's place on the event bus, then asks the presenter to go to that
 * place. Every tab listens for that event and marks itself selected when the event's place has the
 * same class as its own item's place, and removes the mark otherwise. A sub-tab that matches also
 * marks its parent tab selected.
 */
package com.raltarel.q.common.client.ui;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.place.shared.Place;
import com.google.gwt.user.client.ui.Anchor;
import com.google.web.bindery.event.shared.EventBus;
import com.raltarel.qp.common.client.events.MenuSelectEvent;
import com.raltarel.qp.common.client.events.MenuSelectEventHandler;
import com.raltarel.qp.common.client.place.NoPlace;

/**
 * The widget to represent a QP menu tab in an application menu.
 *
 */
public class QMenuTab extends Anchor {
  public enum Position {
    FIRST,
    MIDDLE,
    LAST
  }

  public QMenuTab(final QMenuItem item, final QMenuTab parentTab, Position position, final HeaderPresenter presenter, final EventBus eventBus) {
    initView(item, position);
    initHandlers(item, parentTab, presenter, eventBus);
  }

  private void initView(QMenuItem item, Position position) {
    setHTML(item.getLabel());
    
    setStyleName("menu-item");
    if (position.equals(Position.FIRST)) {
      addStyleName("first-item");
      // The FIRST tab starts selected before any MenuSelectEvent arrives.
      addStyleName("selected");//default view
    } else if (position.equals(Position.LAST))
      addStyleName("last-item");
  }

  private void initHandlers(final QMenuItem item, final QMenuTab parentTab, final HeaderPresenter presenter, final EventBus eventBus) {

    // Items whose place is a NoPlace get no click handler, so clicking them does nothing, but they
    // still register the selection listener below.
    if (!(item.getPlace() instanceof NoPlace)) {
      addClickHandler(new ClickHandler() {
        @Override
        public void onClick(ClickEvent event) {
          eventBus.fireEvent(new MenuSelectEvent(item.getPlace()));
          presenter.goTo(item.getPlace());
        }
      });
    }

    eventBus.addHandler(MenuSelectEvent.TYPE, new MenuSelectEventHandler() {
      @Override
      public void update(Place place) {
        @SuppressWarnings("unchecked")
        Class<? extends Place> myClass = (Class<? extends Place>) item.getPlace().getClass();
        @SuppressWarnings("unchecked")
        Class<? extends Place> targetClass = (Class<? extends Place>) place.getClass();

        // Places are matched by class only, so two places of the same class with different data
        // both count as a match.
        if (targetClass.equals(myClass)) {
          addStyleName("selected");
          if (parentTab != null)
            parentTab.addStyleName("selected");
        } else
          removeStyleName("selected");
      }
    });
  }
}
