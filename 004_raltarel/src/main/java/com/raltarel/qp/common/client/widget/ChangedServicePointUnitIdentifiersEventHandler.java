/*
 * Receiver for the identifier change event, called to fetch service points.
 */
package com.raltarel.qp.common.client.widget;

import com.google.gwt.event.shared.EventHandler;

public interface ChangedServicePointUnitIdentifiersEventHandler extends EventHandler {

    void requestServicePoints();

}
