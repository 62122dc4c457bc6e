/*
 * Describes the service screen as a place with a list or edit action and an optional selected
 * service id. Under the "Services" prefix, the tokenizer writes the action word and, when an id is
 * present, a "service" parameter. It then rebuilds both from the token.
 */
package com.raltarel.q.system.client.place;

import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceTokenizer;
import com.google.gwt.place.shared.Prefix;
import com.raltarel.qp.common.client.place.PlaceParser;

import java.util.Map;

public class ServicePlace extends Place {

	public enum Action {
		LIST("list"),
		EDIT("edit");
		
		private final String fragment;
		private Action(String fragment) {
			this.fragment = fragment;
		}
		
		@Override
		public String toString() {
			return fragment;
		}
		
	}
	
	private Action action;
	/**
	 * This id is kept for any action, including LIST, and the tokenizer writes it whenever it is
	 * non-null.
	 */
	private Integer selectedId;
	
	public ServicePlace(Action action) {
		this.action = action;
	}
	public ServicePlace(Action action, Integer selectedId) {
		this.action = action;
		this.selectedId = selectedId;
	}
	
	public Action getAction() {
		return action;
	}
	public Integer getSelectedId() {
		return selectedId;
	}

	@Prefix("Services")
	public static class Tokenizer implements PlaceTokenizer<ServicePlace> {
		private static final String PARAM_SERVICE_ID = "service";
		
		@Override
		public ServicePlace getPlace(String token) {
			String actionString = PlaceParser.parseAction(token);
			// The lower-case word is upper-cased to match the constant. An unknown word makes
			// valueOf throw IllegalArgumentException.
			Action action = Action.valueOf(actionString.toUpperCase());
			Map<String, String> params = PlaceParser.parseQueryString(token);
			// The service id is read the same way for both actions. For example, "edit:service=12"
			// gives EDIT with 12, and "list" gives LIST with null.
			Integer selectedServiceId = null;
			if(params.containsKey(PARAM_SERVICE_ID)) {
				selectedServiceId = Integer.parseInt(params.get(PARAM_SERVICE_ID));
			}
			return new ServicePlace(action, selectedServiceId);
		}

		@Override
		public String getToken(ServicePlace place) {
			String selected = "";
			// Leaving out the parameter when the id is null keeps the token as just the action
			// word, so null survives the round trip.
			if(place.getSelectedId() != null) {
				selected = ":" + PARAM_SERVICE_ID + "=" + place.getSelectedId();
			} 
			return place.getAction().toString() + selected;
		}
		
	} 
}
