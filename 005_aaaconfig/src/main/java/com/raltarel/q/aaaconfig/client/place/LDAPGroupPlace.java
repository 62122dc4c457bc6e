/*
 * Place holding one action; its tokenizer writes the action name after the ldap prefix and reads
 * it back.
 */
package com.raltarel.q.aaaconfig.client.place;

import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceTokenizer;
import com.google.gwt.place.shared.Prefix;
import com.raltarel.qp.common.client.place.PlaceParser;

/**
 * The LDAP group mapping screen.
 */
public class LDAPGroupPlace extends Place {

	public enum Action {
		EDIT
	}

	private Action action;

	public LDAPGroupPlace(Action action) {
		this.action = action;
	}

	public Action getAction() {
		return action;
	}

	@Prefix("ldap")
	public static class Tokenizer implements PlaceTokenizer<LDAPGroupPlace> {

		@Override
		public LDAPGroupPlace getPlace(String token) {
			// The parsed action is upper-cased so "edit" and "EDIT" both work; a name that is not
			// an Action makes valueOf throw IllegalArgumentException.
			return new LDAPGroupPlace(Action.valueOf(PlaceParser.parseAction(token).toUpperCase()));
		}

		@Override
		public String getToken(LDAPGroupPlace place) {
			// Writes the enum name, so the full history token is "ldap:EDIT".
			return place.getAction().toString();
		}
	}
}
