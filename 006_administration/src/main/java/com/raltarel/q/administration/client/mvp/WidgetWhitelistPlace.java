/*
 * Place with no state; the mapper opens the whitelist activity for it.
 */
package com.raltarel.q.administration.client.mvp;

import com.google.gwt.place.shared.Place;

public class WidgetWhitelistPlace extends Place {

}
