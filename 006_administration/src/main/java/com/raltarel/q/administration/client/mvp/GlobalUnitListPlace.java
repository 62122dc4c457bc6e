/*
 * Stateless place for the global unit list; its tokenizer ignores the incoming token and always
 * writes "list", giving the fragment "units:list".
 */
package com.raltarel.q.administration.client.mvp;

import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceTokenizer;
import com.google.gwt.place.shared.Prefix;

public class GlobalUnitListPlace extends Place {

    @Prefix("units")
    public static class Tokenizer implements PlaceTokenizer<GlobalUnitListPlace> {
        @Override
        public GlobalUnitListPlace getPlace(String token) {
            return new GlobalUnitListPlace();
        }

        @Override
        public String getToken(GlobalUnitListPlace place) {
            return "list";
        }
    }
}
