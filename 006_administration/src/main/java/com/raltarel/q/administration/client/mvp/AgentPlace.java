/*
 * Place for the agent pages, carrying an action and an optional string id. Its tokenizer turns the
 * place into a token of the form ACTION:agent=id and back, using PlaceParser to split the action
 * from the parameters. Colons in the id are written as underscores and turned back into colons on
 * parsing, so for example EDIT with id "a:b" becomes "EDIT:agent=a_b".
 */
package com.raltarel.q.administration.client.mvp;

import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceTokenizer;
import com.google.gwt.place.shared.Prefix;
import com.raltarel.qp.common.client.place.PlaceParser;

import java.util.Map;

public class AgentPlace extends Place {
  
  public enum Action {
    LIST,  EDIT
  }
  
  private Action action;
  private String selectedId;
   
  public AgentPlace(Action action, String selectedId) {
    super();
    this.action = action;
    this.selectedId = selectedId;
  }

  public Action getAction() {
    return action;
  }  

  public String getSelectedId() {
    return selectedId;
  }

  
  /**
   * The prefix is put before the token in the URL fragment, giving for example "qagents:LIST".
   */
  @Prefix("qagents")
  public static class Tokenizer implements PlaceTokenizer<AgentPlace> {

    private String PARAM_ID = "agent";
    
    @Override
    public AgentPlace getPlace(String token) {
      String actionString = PlaceParser.parseAction(token);
      // The parsed action is upper-cased before Action.valueOf, so "edit" and "EDIT" both map to
      // EDIT; any other word throws IllegalArgumentException.
      Action action = Action.valueOf(actionString.toUpperCase());
      Map<String,String> params = PlaceParser.parseQueryString(token);
      String selectedId = null;
      if(params.containsKey(PARAM_ID)){
        selectedId = params.get(PARAM_ID).replaceAll("_", ":");
      }
      return new AgentPlace(action, selectedId);
    }

    @Override
    public String getToken(AgentPlace place) {
      String selected = "";
      if(place.getSelectedId()!=null) {
        // With no selected id, the token is the action name alone, such as "LIST".
        selected = ":" + PARAM_ID + "=" + place.getSelectedId().replaceAll(":", "_");
      }
      return place.getAction().toString() + selected;
    }
  }
}
