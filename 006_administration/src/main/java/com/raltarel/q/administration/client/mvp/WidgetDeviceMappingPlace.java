package com.raltarel.q.administration.client.mvp;

import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceTokenizer;
import com.google.gwt.place.shared.Prefix;

/**
 * Carries the widget identifier, which is also its history token.
 */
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

    @Prefix("widgetmapping")
    public static class Tokenizer implements PlaceTokenizer<WidgetDeviceMappingPlace> {

        @Override
        public WidgetDeviceMappingPlace getPlace(String token) {
            return new WidgetDeviceMappingPlace(token);
        }

        @Override
        public String getToken(WidgetDeviceMappingPlace place) {
            return place.getWidgetIdentifier();
        }
    }
}
