/*
 * Stateless place for the parameter page; its tokenizer ignores the token and always writes
 * "edit", giving "parameter:edit".
 */
package com.raltarel.q.administration.client.mvp;

import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceTokenizer;
import com.google.gwt.place.shared.Prefix;

public class ParameterPlace extends Place {
    @Prefix("parameter")
    public static class Tokenizer implements PlaceTokenizer<ParameterPlace> {
        @Override
        public ParameterPlace getPlace(String token) {
            return new ParameterPlace();
        }

        @Override
        public String getToken(ParameterPlace place) {
            return "edit";
        }
    }
}
