/*
 * Place carrying the identifier of the widget whose device mapping is edited; the mapper passes it
 * to the device-mapping activity.
 */
package com.raltarel.q.administration.client.mvp;

import com.google.gwt.place.shared.Place;

public class WidgetDeviceMappingPlace extends Place {
    private String widgetIdentifier;
    
    public WidgetDeviceMappingPlace(String widgetIdentifier) {
        this.widgetIdentifier = widgetIdentifier;
    }

    public String getWidgetIdentifier() {
        return widgetIdentifier;
    }

    public void setWidgetIdentifier(String widgetIdentifier) {
        this.widgetIdentifier = widgetIdentifier;
    }
    
}
