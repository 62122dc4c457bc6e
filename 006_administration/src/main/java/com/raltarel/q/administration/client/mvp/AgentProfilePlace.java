/*
 * Place for the agent-profile pages, with an action and an optional numeric profile id. The
 * one-argument constructor leaves the id null. The tokenizer writes ACTION:profile=id, for example
 * "EDIT:profile=7", and reads it back through PlaceParser.
 */
package com.raltarel.q.administration.client.mvp;

import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceTokenizer;
import com.google.gwt.place.shared.Prefix;
import com.raltarel.qp.common.client.place.PlaceParser;

import java.util.Map;

public class AgentProfilePlace extends Place {
   
   public enum Action {
      LIST, EDIT
   }

   private Action action;
   private Integer selectedId;
   
   public AgentProfilePlace(Action action) {
      super();
      this.action = action;
   }

   public AgentProfilePlace(Action action, Integer selectedId) {
      super();
      this.action = action;
      this.selectedId = selectedId;
   }

   public Action getAction() {
      return action;
   }
   
   public Integer getSelectedId() {
      return selectedId;
   }
   
   @Prefix("agentProfile")
   public static class Tokenizer implements PlaceTokenizer<AgentProfilePlace> {
      private String PARAM_ID = "profile";
      
      @Override
      public AgentProfilePlace getPlace(String token) {
         String actionString = PlaceParser.parseAction(token);
         // The action text is upper-cased before the enum lookup, so any case of LIST or EDIT
         // works; other words throw IllegalArgumentException.
         Action action = Action.valueOf(actionString.toUpperCase());
         Map<String, String> params = PlaceParser.parseQueryString(token);
         Integer selectedId = null;
         if (params.containsKey(PARAM_ID)) {
            // Integer.parseInt throws NumberFormatException when the profile value is not a whole
            // number, so a hand-edited token such as "EDIT:profile=x" fails here.
            selectedId = Integer.parseInt(params.get(PARAM_ID));
         }
         return new AgentProfilePlace(action, selectedId);
      }

      @Override
      public String getToken(AgentProfilePlace place) {
         String selected = "";
         if (place.getSelectedId() != null) {
            selected = ":" + PARAM_ID + "=" + place.getSelectedId();
         }
         return place.getAction().toString() + selected;
      }
   }
   
   
}
