/*
 * Place for widget administration with an action string and an identifier. Nothing shown here
 * assigns either field after construction, so every instance holds "list" and a null identifier.
 * The tokenizer ignores the incoming token and writes the action, giving "widgets:list".
 */
package com.raltarel.q.administration.client.mvp;

import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceTokenizer;
import com.google.gwt.place.shared.Prefix;

public class WidgetAdministrationPlace extends Place {

    /**
     * The mapper compares this value with "edit" to choose between the device-mapping and list
     * activities.
     */
    private String action = "list";
    
    private String identifier;

    public String getAction() {
        return action;
    }

    @Prefix("widgets")
    public static class Tokenizer implements PlaceTokenizer<WidgetAdministrationPlace> {
        
        
        @Override
        public WidgetAdministrationPlace getPlace(String token) {
            return new WidgetAdministrationPlace();
        }

        @Override
        public String getToken(WidgetAdministrationPlace place) {
            return place.getAction();
        }
        
        
    }

    /**
     * @return the identifier
     */
    public String getIdentifier() {
        return identifier;
    }
    
    

}
