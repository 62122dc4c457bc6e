/*
 * Callback that receives the Place carried by a MenuSelectEvent through update.
 */
package com.raltarel.qp.common.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.place.shared.Place;

public interface MenuSelectEventHandler extends EventHandler {

    void update(Place place);
}
