/*
 * Describes the mark screen as a place with a list or edit action. An edit place also holds an
 * optional mark type id and a flag for the code column. Under the "Marks" prefix, the tokenizer
 * writes these as colon-separated parameters and rebuilds the place from the action word and the
 * parameter map returned by PlaceParser.
 */
package com.raltarel.q.system.client.place;

import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceTokenizer;
import com.google.gwt.place.shared.Prefix;
import com.raltarel.qp.common.client.place.PlaceParser;

import java.util.Map;

public class MarkPlace extends Place {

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
	private Integer selectedMarkTypeId;
	/**
	 * This is null when the one-argument constructor is used. getToken unboxes it for EDIT places,
	 * so EDIT places must be built with the three-argument constructor.
	 */
	private Boolean useCodeColumn;
	
	public MarkPlace(Action action) {
		this.action = action;
	}
	public MarkPlace(Action action, Integer selectedMarkTypeId, Boolean useCodeColumn) {
		this.action = action;
		this.selectedMarkTypeId = selectedMarkTypeId;
		this.useCodeColumn = useCodeColumn;
	}
	
	public Integer getSelectedMarkTypeId() {
		return selectedMarkTypeId;
	}
	public Action getAction() {
		return action;
	}
	public Boolean getUseCodeColumn() {
		return useCodeColumn;
	}
	
	@Prefix("Marks")
	public static class Tokenizer implements PlaceTokenizer<MarkPlace> {
		private static final String PARAM_MARK_TYPE_ID = "marktype";
		private static final String PARAM_USE_CODE_COLUMN = "code";
		
		@Override
		public MarkPlace getPlace(String token) {
			MarkPlace place = null;
			String actionString = PlaceParser.parseAction(token);
			// An action word other than list or edit makes valueOf throw IllegalArgumentException.
			Action action = Action.valueOf(actionString.toUpperCase());
			Map<String, String> params = PlaceParser.parseQueryString(token);
			if(action.equals(Action.EDIT)) {
				Integer selectedMarkTypeId = null;
				if(params.containsKey(PARAM_MARK_TYPE_ID)) {
					selectedMarkTypeId = Integer.valueOf(params.get(PARAM_MARK_TYPE_ID));
				}
				// Only the presence of the "code" key counts and its value is ignored, so
				// "code=required" and "code=x" both give true. If the key is absent, the flag is
				// false rather than null.
				Boolean useCodeColumn = false;
				if(params.containsKey(PARAM_USE_CODE_COLUMN)) {
					useCodeColumn = true;
				}
				place = new MarkPlace(action, selectedMarkTypeId, useCodeColumn);
			} else if(action.equals(Action.LIST)) {
				// A LIST token ignores all parameters, and the place it creates has a null mark
				// type and a null flag.
				place = new MarkPlace(action);
			} 
			return place;
		}

		@Override
		public String getToken(MarkPlace place) {
			String selected = "";
			// Parameters are written only for EDIT. The code flag is appended after the mark type,
			// so EDIT with type 3 and the flag set gives "edit:marktype=3:code=required", and with
			// no type it gives "edit:code=required".
			if(place.getAction() == Action.EDIT) {
				if(place.getSelectedMarkTypeId() != null) {
					selected = ":" + PARAM_MARK_TYPE_ID + "=" + place.getSelectedMarkTypeId();
				}
				if(place.getUseCodeColumn()) {
					selected += ":" + PARAM_USE_CODE_COLUMN + "=required";
				}
				 
			} 
			return place.getAction().toString() + selected;
		}
		
	}	
}
