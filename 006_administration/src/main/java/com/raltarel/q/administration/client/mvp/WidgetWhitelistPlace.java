package com.raltarel.q.administration.client.mvp;

import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceTokenizer;
import com.google.gwt.place.shared.Prefix;

/**
 * Holds no state, so its history token is empty.
 */
public class WidgetWhitelistPlace extends Place {

    @Prefix("whitelist")
    public static class Tokenizer implements PlaceTokenizer<WidgetWhitelistPlace> {

        @Override
        public WidgetWhitelistPlace getPlace(String token) {
            return new WidgetWhitelistPlace();
        }

        @Override
        public String getToken(WidgetWhitelistPlace place) {
            return "";
        }
    }
}
