/*
 * Stateless place for the mark-type page; its tokenizer ignores the token and always writes
 * "list", giving "marktypes:list".
 */
package com.raltarel.q.administration.client.mvp;

import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceTokenizer;
import com.google.gwt.place.shared.Prefix;

public class MarkTypePlace extends Place {
   

   @Prefix("marktypes")
   public static class Tokenizer implements PlaceTokenizer<MarkTypePlace> {
      @Override
      public MarkTypePlace getPlace(String token) {
         return new MarkTypePlace();
      }

      @Override
      public String getToken(MarkTypePlace place) {
         return "list";
      }
   }
}
