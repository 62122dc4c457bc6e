/*
 * Place for the user screens with an action and an optional user name. The tokenizer writes the
 * action and, when a name is set, a user parameter; getPlace reads both back through PlaceParser.
 */
package com.raltarel.q.aaaconfig.client.place;

import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceTokenizer;
import com.google.gwt.place.shared.Prefix;
import com.raltarel.qp.common.client.place.PlaceParser;

import java.util.Map;

/**
 * The user list, or the edit form of one user (no user name: a new user).
 */
public class UserPlace extends Place {

	public enum Action {
		LIST, EDIT
	}

	private Action action;
	/**
	 * Null when no user is chosen; getToken then writes the action alone.
	 */
	private String selectedUserName;

	public UserPlace(Action action) {
		this(action, null);
	}

	public UserPlace(Action action, String selectedUserName) {
		this.action = action;
		this.selectedUserName = selectedUserName;
	}

	public Action getAction() {
		return action;
	}

	public String getSelectedUserName() {
		return selectedUserName;
	}

	@Prefix("users")
	public static class Tokenizer implements PlaceTokenizer<UserPlace> {

		private static final String PARAM_USER = "user";

		@Override
		public UserPlace getPlace(String token) {
			Action action = Action.valueOf(PlaceParser.parseAction(token).toUpperCase());
			Map<String, String> params = PlaceParser.parseQueryString(token);
			// With no user parameter the map lookup yields null, so the place has no selected
			// user.
			return new UserPlace(action, params.get(PARAM_USER));
		}

		@Override
		public String getToken(UserPlace place) {
			String selected = "";
			if (place.getSelectedUserName() != null) {
				// Example: EDIT with user "admin" gives "EDIT:user=admin"; the name is appended as
				// it is.
				selected = ":" + PARAM_USER + "=" + place.getSelectedUserName();
			}
			return place.getAction().toString() + selected;
		}
	}
}
