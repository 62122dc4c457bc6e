/*
 * Describes the branch screen as a place with one of three actions and an optional branch or
 * branch profile id. The nested Tokenizer writes the place into a history token such as
 * "list:branchProfile=7" under the "Branches" prefix, and rebuilds the place from that token
 * through PlaceParser. Which id is read from the token depends on the action.
 */
package com.raltarel.q.system.client.place;

import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceTokenizer;
import com.google.gwt.place.shared.Prefix;
import com.raltarel.qp.common.client.place.PlaceParser;

import java.util.Map;

public class BranchPlace extends Place {

	/**
	 * The fragment is the lower-case word used in tokens, and toString returns it. getPlace
	 * upper-cases that word to find the constant, so a fragment must stay equal to its constant's
	 * name when lower-cased.
	 */
	public enum Action {
		LIST("list"),
		EDIT("edit"),
		HIERARCHY("hierarchy");
		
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
	 * Only set by the two-argument constructor, which getPlace uses for EDIT tokens.
	 */
	private Integer selectedBranchId;
	/**
	 * Only set through the setter, which getPlace uses for LIST tokens. If it is non-null, it is
	 * the id that getToken writes.
	 */
	private Integer selectedBranchProfileId;
	
	public BranchPlace(Action action) {
		this.action = action;
	}
	public BranchPlace(Action action, Integer selectedBranchId) {
		this.action = action;
		this.selectedBranchId = selectedBranchId;
	}
	
	public Integer getSelectedBranchId() {
		return selectedBranchId;
	}
	public void setSelectedBranchProfileId(Integer selectedBranchProfileId) {
		this.selectedBranchProfileId = selectedBranchProfileId;
	}
	public Integer getSelectedBranchProfileId() {
		return selectedBranchProfileId;
	}
	public Action getAction() {
		return action;
	}

	@Prefix("Branches")
	public static class Tokenizer implements PlaceTokenizer<BranchPlace> {
		private static final String PARAM_BRANCH_ID = "branch";
		private static final String PARAM_BRANCH_PROFILE_ID = "branchProfile";
		
		@Override
		public BranchPlace getPlace(String token) {
			BranchPlace place = null;
			String actionString = PlaceParser.parseAction(token);
			// Action.valueOf throws IllegalArgumentException if the word is not list, edit or
			// hierarchy, so an unknown token never yields a place.
			Action action = Action.valueOf(actionString.toUpperCase());
			Map<String, String> params = PlaceParser.parseQueryString(token);
			// An EDIT token reads only "branch" and ignores "branchProfile", and a LIST token does
			// the reverse. For example, "edit:branch=5" gives EDIT with branch id 5, and a
			// non-numeric value makes parseInt throw NumberFormatException.
			if(action.equals(Action.EDIT)) {
				Integer selectedBranchId = null;
				if(params.containsKey(PARAM_BRANCH_ID)) {
					selectedBranchId = Integer.parseInt(params.get(PARAM_BRANCH_ID));
				}
				place = new BranchPlace(action, selectedBranchId);
			} else if(action.equals(Action.LIST)) {
				Integer selectedBranchProfileId = null;
				if(params.containsKey(PARAM_BRANCH_PROFILE_ID)) {
					selectedBranchProfileId = Integer.parseInt(params.get(PARAM_BRANCH_PROFILE_ID));
				}
				place = new BranchPlace(action);
				place.setSelectedBranchProfileId(selectedBranchProfileId);
			} else if(action.equals(Action.HIERARCHY)) {
				place = new BranchPlace(action);
			}
			return place ;
		}

		@Override
		public String getToken(BranchPlace place) {
			// If both ids are set, the branch profile id is written and the branch id is lost. For
			// example, LIST with profile 7 gives "list:branchProfile=7", EDIT with branch 5 gives
			// "edit:branch=5", and HIERARCHY gives "hierarchy".
			String selected = "";
			if(place.getSelectedBranchProfileId() != null) {
				selected = ":" + PARAM_BRANCH_PROFILE_ID + "=" + place.getSelectedBranchProfileId();
			} else if(place.getSelectedBranchId() != null) {
				selected = ":" + PARAM_BRANCH_ID + "=" + place.getSelectedBranchId();
			} 
			return place.getAction().toString() + selected;
		}
		
	}
}
