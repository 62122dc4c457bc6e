/*
 * Builds a menu tree: each item pairs a label with a GWT Place, and children are added by calling
 * add on the list from getSubItems, which is final and starts empty.
 */
package com.raltarel.q.common.client.ui;

import com.google.gwt.place.shared.Place;

import java.util.ArrayList;
import java.util.List;

/**
 * An entry of the application menu: a label, the place it leads to and its sub-items.
 */
public class QMenuItem {

  private final String label;
  private final Place place;
  private final List<QMenuItem> subItems = new ArrayList<QMenuItem>();

  public QMenuItem(String label, Place place) {
    this.label = label;
    this.place = place;
  }

  public String getLabel() {
    return label;
  }

  public Place getPlace() {
    return place;
  }

  public List<QMenuItem> getSubItems() {
    return subItems;
  }
}
