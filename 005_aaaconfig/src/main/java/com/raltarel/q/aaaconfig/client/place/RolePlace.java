/*
 * Place for the role screens with an action and an optional role id. The tokenizer writes the
 * action and, when an id is set, a role parameter after it; getPlace reads both back through
 * PlaceParser.
 */
package com.raltarel.q.aaaconfig.client.place;

import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceTokenizer;
import com.google.gwt.place.shared.Prefix;
import com.raltarel.qp.common.client.place.PlaceParser;

import java.util.Map;

/**
 * The role list, or the edit form of one role (no id: a new role).
 */
public class RolePlace extends Place {

	public enum Action {
		LIST, EDIT
	}

	private Action action;
	/**
	 * Null when no role is chosen; getToken then writes the action alone.
	 */
	private Integer selectedRoleId;

	public RolePlace(Action action) {
		this(action, null);
	}

	public RolePlace(Action action, Integer selectedRoleId) {
		this.action = action;
		this.selectedRoleId = selectedRoleId;
	}

	public Action getAction() {
		return action;
	}

	public Integer getSelectedRoleId() {
		return selectedRoleId;
	}

	@Prefix("roles")
	public static class Tokenizer implements PlaceTokenizer<RolePlace> {

		private static final String PARAM_ID = "role";

		@Override
		public RolePlace getPlace(String token) {
			Action action = Action.valueOf(PlaceParser.parseAction(token).toUpperCase());
			Map<String, String> params = PlaceParser.parseQueryString(token);
			// A missing role parameter gives a null id; a non-numeric one makes Integer.valueOf
			// throw NumberFormatException.
			Integer roleId = params.containsKey(PARAM_ID) ? Integer.valueOf(params.get(PARAM_ID)) : null;
			return new RolePlace(action, roleId);
		}

		@Override
		public String getToken(RolePlace place) {
			String selected = "";
			if (place.getSelectedRoleId() != null) {
				// Example: EDIT with id 7 gives "EDIT:role=7", so the full history token is
				// "roles:EDIT:role=7"; with no id it is just "EDIT".
				selected = ":" + PARAM_ID + "=" + place.getSelectedRoleId();
			}
			return place.getAction().toString() + selected;
		}
	}
}
