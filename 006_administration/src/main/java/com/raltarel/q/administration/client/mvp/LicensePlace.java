/*
 * Stateless place for the licensing page; its tokenizer ignores the incoming token and always
 * writes "edit", giving "licensing:edit".
 */
package com.raltarel.q.administration.client.mvp;

import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceTokenizer;
import com.google.gwt.place.shared.Prefix;

public class LicensePlace extends Place {
    @Prefix("licensing")
    public static class Tokenizer implements PlaceTokenizer<LicensePlace> {
        @Override
        public LicensePlace getPlace(String token) {
            return new LicensePlace();
        }

        @Override
        public String getToken(LicensePlace place) {
            return "edit";
        }
    }
    
}
