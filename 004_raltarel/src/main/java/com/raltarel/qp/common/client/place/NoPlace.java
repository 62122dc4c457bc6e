package com.raltarel.qp.common.client.place;

import com.google.gwt.place.shared.Place;

/**
 * A place that carries no state.
 */
public class NoPlace extends Place {
}
